package com.talsavia.ptsdk.util;

/**
 * Receives the events of an {@link ApkDownloader}, on its background thread.
 */
public interface DownloadListener {
	/** The download's progress, 0 to 100. */
	void onProgress(float percent);

	/** The info or the download failed: 1 network or file error, 2 MD5 mismatch. */
	void onFailed(int errorCode);

	/** The download info was fetched. */
	void onInfoReady(DownloadInfo info);

	/**
	 * Despite its name, called on SUCCESS: message is the path of the downloaded, verified file.
	 */
	void onError(String message);
}
