/*
 * Shows up to five floating markers at remote touch points. Each marker is an ImageView added once
 * as its own system-alert window that takes no focus or touches, and position -1 marks it free.
 * updatePositions claims or frees a marker and sets coordinates on the calling thread, then sends
 * message 1 so OverlayHandler applies them on its looper's thread.
 */
package com.talsavia.ptsdk.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.util.AssetLoader;

public class TouchOverlay
{
  WindowManager windowManager;
  private OverlayHandler handler;
  ClientView[] indicators = new ClientView[5];

  /**
   * Built on the first getInstance from CoreConstants.activity, which must be set by then; the
   * handler is created in that call and binds to that thread's Looper, so the first call needs a
   * Looper thread.
   */
  private static TouchOverlay instance = null;

  public static TouchOverlay getInstance()
  {
    if (instance == null)
      instance = new TouchOverlay();
    return instance;
  }

  // Returns the indicator for the given pointer id, or else the first hidden one.
  private ClientView findIndicator(int id)
  {
    ClientView idle = null;
    for (ClientView v : this.indicators) {
      if (v.position == id)
        return v;
      if ((idle == null) && (!v.visible)) {
        idle = v;
      }
    }
    return idle;
  }

  private TouchOverlay() {
     initIndicators(CoreConstants.activity);
  }

  private void initIndicators(Activity activity) {
    for (int i = 0; i < this.indicators.length; i++) {
      this.indicators[i] = new ClientView(this);
    }
    this.handler = new OverlayHandler(this);
    this.windowManager = ((WindowManager)activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    for (int i = 0; i < 5; i++) {
      this.indicators[i].position = -1;

      this.indicators[i].imageView = new ImageView(activity);
      this.indicators[i].imageView.setImageBitmap(
        AssetLoader.loadBitmap(activity, "o/touch_pos.p"));
      this.indicators[i].imageView.setFocusable(false);
      this.indicators[i].imageView.setFocusableInTouchMode(false);

      // Markers start GONE; OverlayHandler later switches them between VISIBLE and INVISIBLE.
      this.indicators[i].imageView.setVisibility(View.GONE);
      this.indicators[i].visible = false;
      this.indicators[i].layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.RGBA_8888);

      this.indicators[i].layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

      this.windowManager.addView(this.indicators[i].imageView, this.indicators[i].layoutParams);
    }
  }

  public void updatePositions(int[] ids, int[] xs, int[] ys, int code) {
    // Example: code 0 with ids {7}, when no marker holds 7, takes the first hidden marker, gives
    // it position 7 and makes it visible; code 1 frees the marker holding ids[0].
    if (code == 0) {
      ClientView idleIndicator = findIndicator(ids[0]);
      if (idleIndicator == null) {
        return;
      }
      idleIndicator.position = ids[0];
      idleIndicator.visible = true;
    } else if (code == 1) {
      ClientView idleIndicator = findIndicator(ids[0]);
      if (idleIndicator == null) {
        return;
      }
      idleIndicator.position = -1;
      idleIndicator.visible = false;
    }

    // xs and ys need at least as many entries as ids, up to five; ids beyond the fifth are
    // ignored.
    int num = ids.length <= 5 ? ids.length : 5;

    for (int i = 0; i < num; i++) {
      ClientView indicator = findIndicator(ids[i]);
      if (indicator != null) {
        indicator.layoutParams.x = xs[i];
        indicator.layoutParams.y = ys[i];
      }
    }
    this.handler.sendEmptyMessage(1);
  }
}
