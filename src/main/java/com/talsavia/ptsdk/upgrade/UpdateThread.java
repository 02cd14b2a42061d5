/*
 * Each start() downloads on a new thread, writes the body to a file while reporting progress
 * through Handler messages, and then checks the file's MD5 against sign. A failure sets an error
 * code and returns early; the finally block then closes the streams, deletes the partial file and
 * sends 3001 with that code. stop() and send() share one lock, so once stop() returns no further
 * message reaches the handler, and a stopped download deletes its file without a message.
 */
package com.talsavia.ptsdk.upgrade;

import android.os.Handler;
import android.os.Message;

import com.talsavia.ptsdk.net.HttpClientFactory;
import com.talsavia.ptsdk.util.FileVerifier;
import com.talsavia.ptsdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the SDK's update to dir + fileName on a background thread and checks its MD5, telling
 * a handler: 2003 started (arg1 size or -1), 2002 progress (arg1 done, arg2 size or 0), 2004 done
 * and verified, 3001 failed (arg1: 1 MD5 mismatch, 2 network error, 3 file error).
 */
public class UpdateThread {
	private static final String TAG = "UpdateThread";
	/**
	 * The progress interval when the length is unknown: one 2002 message about every 65,536 bytes.
	 */
	private static final int STEP_UNKNOWN = 64 * 1024;

	private final String url;
	private final String dir;
	private final String fileName;
	private final String sign;
	private final Handler handler;
	private final Object lock = new Object();
	private volatile boolean stopped;

	public UpdateThread(String url, String dir, String fileName, String sign, Handler handler) {
		this.url = url;
		this.dir = dir;
		this.fileName = fileName;
		this.sign = sign;
		this.handler = handler;
	}

	public void start() {
		new Thread("PTUpdate") {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	/** Ends the download; no message is sent afterwards. */
	public void stop() {
		synchronized (lock) {
			stopped = true;
		}
	}

	private void download() {
		// The file path is dir + fileName with no separator added, so dir must end with one.
		new File(dir).mkdirs();
		File file = new File(dir + fileName);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		int error = 0;
		try {
			try {
				conn = HttpClientFactory.open(url);
				in = conn.getInputStream();
			} catch (IOException e) {
				Logger.warn(TAG, "Cannot connect to " + url + ": " + e);
				error = 2;
				return;
			}
			// getContentLength gives -1 when the server sends no length; the size then goes out as
			// -1 in 2003 and as 0 in 2002.
			int total = conn.getContentLength();
			send(2003, total > 0 ? total : -1, 0);
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				Logger.warn(TAG, "Cannot create " + file + ": " + e);
				error = 3;
				return;
			}
			// This gives about one message per percent. A 1,000,000-byte file gives a step of
			// 10,000, so with 8,192-byte reads a message goes out at 16,384 bytes, then at 32,768,
			// and so on.
			int step = total > 0 ? Math.max(total / 100, 1) : STEP_UNKNOWN;
			byte[] buf = new byte[8192];
			int done = 0;
			int lastSent = 0;
			while (!stopped) {
				int n;
				try {
					n = in.read(buf);
				} catch (IOException e) {
					Logger.warn(TAG, "Download of " + url + " failed: " + e);
					error = 2;
					return;
				}
				if (n == -1) {
					break;
				}
				try {
					out.write(buf, 0, n);
				} catch (IOException e) {
					Logger.warn(TAG, "Cannot write " + file + ": " + e);
					error = 3;
					return;
				}
				done += n;
				if (done - lastSent >= step) {
					lastSent = done;
					send(2002, done, total > 0 ? total : 0);
				}
			}
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				Logger.warn(TAG, "Cannot write " + file + ": " + e);
				error = 3;
				return;
			}
			// Set by stop() during the loop: the partial file is removed and nothing is sent.
			if (stopped) {
				file.delete();
				return;
			}
			// Reports the final count when the last chunks did not reach a full step.
			if (done != lastSent) {
				send(2002, done, total > 0 ? total : 0);
			}
			if (FileVerifier.verify(sign, file.getPath())) {
				send(2004, 0, 0);
			} else {
				Logger.warn(TAG, "MD5 mismatch for " + file);
				file.delete();
				send(3001, 1, 0);
			}
		} finally {
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
			if (error != 0) {
				file.delete();
				send(3001, error, 0);
			}
		}
	}

	private void send(int what, int arg1, int arg2) {
		synchronized (lock) {
			if (!stopped) {
				handler.sendMessage(Message.obtain(handler, what, arg1, arg2));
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
