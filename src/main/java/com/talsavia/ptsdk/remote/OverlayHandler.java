/*
 * Applies the touch markers' visibility and positions to their windows when message 1 arrives, on
 * the thread of the handler's looper; other messages are ignored.
 */
package com.talsavia.ptsdk.remote;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class OverlayHandler extends Handler
{
  final TouchOverlay overlay;

  OverlayHandler(TouchOverlay overlay)
  {
    this.overlay = overlay;
  }

  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what) {
    case 1:
      for (ClientView ind : this.overlay.indicators) {
        // Hidden markers become INVISIBLE rather than GONE, and only visible ones get a layout
        // update.
        ind.imageView.setVisibility(ind.visible ? View.VISIBLE : View.INVISIBLE);
        if (ind.visible)
          this.overlay.windowManager.updateViewLayout(ind.imageView, ind.layoutParams);
      }
    }
  }
}
