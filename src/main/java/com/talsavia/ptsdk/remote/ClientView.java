/*
 * Plain holder, with no behaviour of its own, that pairs an ImageView with its window layout
 * parameters, a position and a visibility flag, and keeps its owning TouchOverlay.
 */
package com.talsavia.ptsdk.remote;

import android.view.WindowManager;
import android.widget.ImageView;

class ClientView {
    public ImageView imageView;
    public WindowManager.LayoutParams layoutParams;
    public int position;
    public boolean visible;
    final TouchOverlay owner;

    ClientView(TouchOverlay owner) {
        this.owner = owner;
    }
}
