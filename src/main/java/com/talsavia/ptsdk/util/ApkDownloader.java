/*
 * Runs each request on a new thread of its own. fetchInfo reads and parses a small JSON reply;
 * download streams a file to disk with percent progress and then checks its MD5 through
 * FileVerifier. Every listener callback is made under lock after checking cancelled, and cancel()
 * sets that flag under the same lock, so no callback can start after cancel() returns. A cancelled
 * transfer also deletes its file.
 */
package com.talsavia.ptsdk.util;

import android.content.Context;

import com.talsavia.ptsdk.net.HttpClientFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Fetches an APK's download info, then downloads and verifies the APK, on background threads,
 * telling a {@link DownloadListener}. After {@link #cancel()} it makes no more callbacks.
 */
public class ApkDownloader {
	private static final String TAG = "ApkDownloader";

	private final DownloadListener listener;
	private final Object lock = new Object();
	private volatile boolean cancelled;
	private String savePath;

	public ApkDownloader(Context ctx, DownloadListener listener) {
		this.listener = listener;
	}

	public void setSavePath(String path) {
		this.savePath = path;
	}

	/** Gets the JSON {"url": ..., "md5": ...} at url, then calls onInfoReady, or onFailed(1). */
	public void fetchInfo(final String url) {
		new Thread("PTDownloadInfo") {
			@Override
			public void run() {
				DownloadInfo info;
				try {
					JSONObject json = new JSONObject(readString(url));
					// Both keys are required; a missing key, bad JSON or a network error all end
					// in onFailed(1).
					info = new DownloadInfo(json.getString("url"), json.getString("md5"));
				} catch (Exception e) {
					Logger.warn(TAG, "Cannot fetch info from " + url + ": " + e);
					notifyFailed(1);
					return;
				}
				synchronized (lock) {
					if (!cancelled) {
						listener.onInfoReady(info);
					}
				}
			}
		}.start();
	}

	/**
	 * Downloads url into path (the save path when null) and checks its MD5; on success calls
	 * onError(path), on a mismatch onFailed(2), on a network or file error onFailed(1).
	 */
	public void download(final String url, String path, final String md5) {
		// The save path is read now, so a later setSavePath does not change a transfer already
		// started; if both paths are null, transfer reports onFailed(1).
		final String target = path != null ? path : savePath;
		new Thread("PTDownload") {
			@Override
			public void run() {
				transfer(url, target, md5);
			}
		}.start();
	}

	/** Stops the transfer; no listener callback is made afterwards. */
	public void cancel() {
		synchronized (lock) {
			cancelled = true;
		}
	}

	private void transfer(String url, String path, String md5) {
		if (path == null) {
			Logger.warn(TAG, "No path to save " + url);
			notifyFailed(1);
			return;
		}
		File file = new File(path);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = HttpClientFactory.open(url);
			// This is -1 when the server sends no length, and then no progress is reported until
			// the final 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			int n;
			while (!cancelled && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0) {
					// Computed in long so that done * 100 cannot overflow for large files; 4,096
					// of 10,000 bytes gives 40.
					int percent = (int) (done * 100 / total);
					// Each percent is sent at most once, and 100 is held back until the whole body
					// has been read.
					if (percent > lastPercent && percent < 100) {
						lastPercent = percent;
						notifyProgress(percent);
					}
				}
			}
		} catch (IOException e) {
			Logger.warn(TAG, "Download of " + url + " failed: " + e);
			// Closed and cleared before the delete, so the file is closed when it is removed and
			// the finally block skips it.
			close(out);
			out = null;
			file.delete();
			notifyFailed(1);
			return;
		} finally {
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// The loop also exits on cancel; the partial file is then removed without a callback.
		if (cancelled) {
			file.delete();
			return;
		}
		// 100 is reported before the MD5 check, so a mismatch still comes after a progress of 100.
		notifyProgress(100);
		if (FileVerifier.verify(md5, path)) {
			synchronized (lock) {
				if (!cancelled) {
					listener.onError(path);
				}
			}
		} else {
			Logger.warn(TAG, "MD5 mismatch for " + path);
			file.delete();
			notifyFailed(2);
		}
	}

	/**
	 * The connection is opened outside the try, so a failed open has nothing to close and throws
	 * straight back to fetchInfo.
	 */
	private String readString(String url) throws IOException {
		HttpURLConnection conn = HttpClientFactory.open(url);
		InputStream in = null;
		try {
			in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			close(in);
			conn.disconnect();
		}
	}

	private void notifyProgress(float percent) {
		synchronized (lock) {
			if (!cancelled) {
				listener.onProgress(percent);
			}
		}
	}

	private void notifyFailed(int code) {
		synchronized (lock) {
			if (!cancelled) {
				listener.onFailed(code);
			}
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
