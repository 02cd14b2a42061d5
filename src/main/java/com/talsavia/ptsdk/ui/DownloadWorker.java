package com.talsavia.ptsdk.ui;

import android.app.Activity;
import android.os.Handler;

/**
 * The upgrade's progress view; on a failure it shows the error and the button to go on.
 */
public class DownloadWorker extends ErrorView {

	public DownloadWorker(Activity activity, Handler handler, CompletionListener listener) {
		super(activity, handler, listener);
	}

	public void setProgress(long done, long total) {
		setDownloadedSize(Math.round(done * 1000F / total) / 10F);
	}
}
