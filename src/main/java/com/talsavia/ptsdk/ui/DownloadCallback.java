package com.talsavia.ptsdk.ui;

/**
 * The answer to the "new version" prompt: update (onDownloadComplete) or skip (onDownloadFailed).
 */
public interface DownloadCallback {
	void onDownloadComplete();

	void onDownloadFailed();
}
