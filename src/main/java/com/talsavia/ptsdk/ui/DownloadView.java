/*
 * Shows download progress: a title, a coloured bar whose width follows the percentage, and a
 * percentage label at the right, all laid out in code. It takes all key input and calls the
 * listener's onConfirm when a confirm key is released. setLargeText replaces the layout with the
 * title alone.
 */
package com.talsavia.ptsdk.ui;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.util.Logger;

public class DownloadView extends RelativeLayout {
  private Context context;
  private TextView titleView;
  private TextView progressBar;
  private TextView percentText;
  private ActionListener listener;

  public DownloadView(Context context, Handler handler, ActionListener listener) {
    super(context);
    this.context = context;
    this.listener = listener;
    initViews();
  }

  public void initViews() {
    this.titleView = new TextView(this.context);
    // The ids 1, 2 and 4 let RelativeLayout rules refer to these views; only the title's id is
    // used as an anchor.
    this.titleView.setId(1);

    this.progressBar = new TextView(this.context);
    this.progressBar.setId(2);

    this.percentText = new TextView(this.context);
    this.percentText.setId(4);

    setBackgroundColor(-858993460);

    this.titleView.setText("正在下载...");
    this.titleView.setTextSize(26.0F);
    this.titleView.setTextColor(-16777216);

    this.progressBar.setBackgroundColor(-9694810);
    this.progressBar.setHeight(50);

    this.percentText.setText("0%");
    this.percentText.setHeight(50);
    this.percentText.setTextSize(20.0F);
    this.percentText.setGravity(16);
    this.percentText.setTextColor(-16777216);

    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams1.setMargins(30, 120, 30, 0);
    // In RelativeLayout, rule 14 is CENTER_HORIZONTAL and -1 is TRUE; rule 3 below is BELOW and
    // rule 11 is ALIGN_PARENT_RIGHT.
    localLayoutParams1.addRule(14, -1);
    addView(this.titleView, localLayoutParams1);

    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams2.addRule(3, this.titleView.getId());
    localLayoutParams2.setMargins(30, 30, 30, 20);
    addView(this.progressBar, localLayoutParams2);

    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(-2, 50);
    localLayoutParams3.addRule(3, this.titleView.getId());
    localLayoutParams3.addRule(11, -1);
    localLayoutParams3.setMargins(30, 30, 30, 20);
    addView(this.percentText, localLayoutParams3);
  }

  // Consumes every key event except system keys released; confirm keys notify the listener.
  private boolean handleNavigationEvent(KeyEvent event) {
    Logger.debug("StoreDownloadView", "dispatchKeyEvent: " + event.getKeyCode());

    if (event.getAction() == KeyEvent.ACTION_UP) {
      int i = event.getKeyCode();
      switch (i) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_ESCAPE:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
          return false;
      }
      // Confirm keys are Enter, D-pad centre and both gamepad button ranges; onConfirm runs once
      // per release, because key-downs reach return true without calling it.
      if ((i == KeyEvent.KEYCODE_ENTER) || (i == KeyEvent.KEYCODE_DPAD_CENTER) || ((i >= KeyEvent.KEYCODE_BUTTON_A) && (i <= KeyEvent.KEYCODE_BUTTON_MODE)) || ((i >= KeyEvent.KEYCODE_BUTTON_1) && (i <= KeyEvent.KEYCODE_BUTTON_16))) {
        if (this.listener != null) {
          this.listener.onConfirm();
        }
        return true;
      }
    }
    return true;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    return handleNavigationEvent(event);
  }

  public void setDownloadedSize(float percent) {
    this.percentText.setText(String.valueOf(percent) + "%");
    // The title changes only when percent is exactly 100.
    if (percent == 100.0F) {
      setMainInfo("下载完成");
    }
    // The bar spans the view width less its two 30-pixel side margins; for example, a width of
    // 1060 at 50 percent gives (1060 - 60) * 50 / 100 = 500 pixels.
    this.progressBar.setWidth((int) ((getWidth() - 60) * percent / 100.0F));
  }

  public void setLargeText(String text) {
    // The bar and percentage label are detached here and not added back, so later
    // setDownloadedSize calls change views that are no longer shown.
    removeAllViews();
    this.titleView.setText(text);
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
    this.titleView.setLayoutParams(localLayoutParams1);
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
    localLayoutParams2.setMargins(30, 180, 30, 0);
    localLayoutParams2.addRule(14, -1);
    addView(this.titleView, localLayoutParams2);
  }

  void setActionListener(ActionListener listener) {
    this.listener = listener;
  }

  public void setMainInfo(String text) {
    this.titleView.setText(text);
  }
}
