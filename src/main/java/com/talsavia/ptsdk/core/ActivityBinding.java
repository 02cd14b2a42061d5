package com.talsavia.ptsdk.core;

import android.app.Activity;

/**
 * Holds the activity the SDK is bound to.
 */
public class ActivityBinding {
	public final Activity activity;

	public ActivityBinding(Activity activity) {
		this.activity = activity;
	}
}
