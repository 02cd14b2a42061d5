/*
 * Shows a prompt text over a DownloadView and maps its two answers onto DownloadCallback: the
 * confirm action reports onDownloadComplete, and releasing BACK reports onDownloadFailed.
 */
package com.talsavia.ptsdk.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * The "new version" prompt: confirming starts the upgrade, BACK skips it.
 */
public class DownloadTask extends DownloadView implements ActionListener {
	private final DownloadCallback callback;

	public DownloadTask(Activity activity, Handler handler, DownloadCallback callback) {
		super(activity, handler, null);
		this.callback = callback;
		setActionListener(this);
		setLargeText("发现新版本，按确定键更新，按返回键跳过");
	}

	@Override
	public void onConfirm() {
		callback.onDownloadComplete();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release is taken here; the BACK press and every other key go on to
		// DownloadView's own handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			callback.onDownloadFailed();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
