/*
 * Queues stats GET requests on one lazily created background thread that every call shares, so
 * reports go out one after another in the order they were made. Each URL is built from AppConfig
 * fields and URL-encoded text. The reply body is read to its end and dropped, and an I/O failure
 * is only logged.
 */
package com.talsavia.ptsdk.stats;

import android.content.Context;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.net.HttpClientFactory;
import com.talsavia.ptsdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stats reporter: sends launches and events to the server's /stats URLs, one at a time on a
 * single background thread; failures are only logged.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	private static ExecutorService executor;

	/** Starts the reporting thread. */
	public static void init(Context ctx) {
		// Creates the shared executor now rather than at the first send; the context is not used.
		getExecutor();
	}

	public static void reportLaunch(Context ctx, String from, int state) {
		send(AppConfig.server + "/stats/launch?pkg=" + encode(AppConfig.packageName) + "&version="
				+ AppConfig.versionCode + "&from=" + encode(from) + "&state=" + state);
	}

	public void report(int event, int value) {
		send(AppConfig.server + "/stats/event?pkg=" + encode(AppConfig.packageName) + "&event=" + event
				+ "&value=" + value);
	}

	/**
	 * A null value becomes an empty parameter, so a null from is sent as "from=".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Synchronized on the class so that concurrent first calls create a single executor.
	 */
	private static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}

	private static void send(final String url) {
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				get(url);
			}
		});
	}

	private static void get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = HttpClientFactory.open(url);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[1024];
			while (in.read(buf) != -1) {
				// discarded
			}
			in.close();
		} catch (IOException e) {
			Logger.warn(TAG, "Report " + url + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
