/*
 * Lights one of three equal-width dots at a time; between start and stop, the view reposts itself
 * on its own message queue every 300 ms.
 */
package com.talsavia.ptsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one lit at a time, that moves while the launcher loads.
 */
public class LoadingView extends LinearLayout implements Runnable {
	private static final int DOTS = 3;
	private final Bitmap dotOn;
	private final Bitmap dotOff;
	private final ImageView[] dots = new ImageView[DOTS];
	private int lit;
	private boolean running;

	public LoadingView(Context context, Bitmap dotOn, Bitmap dotOff) {
		super(context);
		this.dotOn = dotOn;
		this.dotOff = dotOff;
		for (int i = 0; i < DOTS; i++) {
			dots[i] = new ImageView(context);
			dots[i].setImageBitmap(dotOff);
			// A width of 0 with weight 1 gives each dot a third of the row.
			addView(dots[i], new LinearLayout.LayoutParams(0, -1, 1));
		}
	}

	public void start() {
		// The guard keeps a second start from queuing a second loop, which would step twice as
		// fast.
		if (!running) {
			running = true;
			post(this);
		}
	}

	public void stop() {
		running = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		// Checked again because stop may come after this run was already dispatched; returning
		// without a repost ends the loop.
		if (!running) {
			return;
		}
		for (int i = 0; i < DOTS; i++) {
			dots[i].setImageBitmap(i == lit ? dotOn : dotOff);
		}
		// Starting from lit 0, the lit dot goes 0, 1, 2, then 0 again.
		lit = (lit + 1) % DOTS;
		postDelayed(this, 300);
	}
}
