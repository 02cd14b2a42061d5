package com.talsavia.ptsdk.net;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Holds the one AsyncHttpClient the SDK shares, created when first asked for.
 */
public class HttpClientFactory {
	private static AsyncHttpClient client;

	public static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		return client;
	}
}
