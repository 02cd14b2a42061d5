package com.talsavia.ptsdk.remote;

import android.os.Handler;
import android.os.Message;

class OverlayHandler extends Handler
{
  final TouchOverlay overlay;

  OverlayHandler(TouchOverlay paramTouchOverlay)
  {
    this.overlay = paramTouchOverlay;
  }

  @Override
  public void handleMessage(Message paramMessage)
  {
    switch (paramMessage.what) {
    case 1:
      ClientView[] arrayOfClientView;
      int j = (arrayOfClientView = this.overlay.indicators).length; for (int i = 0; i < j; i++) { ClientView ind = arrayOfClientView[i];
        ind.imageView.setVisibility(ind.visible ? 0 : 4);
        if (ind.visible)
          this.overlay.windowManager.updateViewLayout(ind.imageView, ind.layoutParams);
      }
    }
  }
}
