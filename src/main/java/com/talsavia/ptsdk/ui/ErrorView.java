/*
 * Routes a DownloadView's confirm action to itself. Once setButtonInfo has added a focused button,
 * clicking or confirming it tells the CompletionListener; confirming before that does nothing.
 */
package com.talsavia.ptsdk.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A DownloadView that can turn into an error message with one button; confirming the button
 * tells the CompletionListener.
 */
public class ErrorView extends DownloadView implements ActionListener {
	private final CompletionListener completionListener;
	private TextView button;

	public ErrorView(Context context, Handler handler, CompletionListener listener) {
		super(context, handler, null);
		this.completionListener = listener;
		setActionListener(this);
	}

	public void setButtonInfo(String text) {
		button = new TextView(getContext());
		button.setText(text);
		button.setTextSize(24.0F);
		// -1 is opaque white as an ARGB int.
		button.setTextColor(-1);
		button.setBackgroundColor(-1739917);
		button.setPadding(40, 10, 40, 10);
		button.setFocusable(true);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
		// -2 is WRAP_CONTENT, and rules 14 and 12 are CENTER_HORIZONTAL and ALIGN_PARENT_BOTTOM,
		// with -1 meaning true, so the button sits centred 60 px above the bottom edge.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
		lp.addRule(14, -1);
		lp.addRule(12, -1);
		lp.setMargins(0, 0, 0, 60);
		addView(button, lp);
		button.requestFocus();
	}

	@Override
	public void onConfirm() {
		if (button != null && completionListener != null) {
			completionListener.onFinished();
		}
	}
}
