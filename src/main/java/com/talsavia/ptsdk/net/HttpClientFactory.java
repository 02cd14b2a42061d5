package com.talsavia.ptsdk.net;

import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the one AsyncHttpClient the SDK shares, created when first asked for, and opens the SDK's
 * plain HTTP connections.
 */
public class HttpClientFactory {
	private static final int TIMEOUT = 5000;
	private static AsyncHttpClient client;

	public static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		return client;
	}

	/** A GET connection to url with the SDK's timeouts; an HTTP error status is an IOException. */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		int code = conn.getResponseCode();
		if (code >= 400) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		return conn;
	}
}
