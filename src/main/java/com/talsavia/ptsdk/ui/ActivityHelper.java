package com.talsavia.ptsdk.ui;

import android.app.Activity;

import com.talsavia.ptsdk.core.common.CoreConstants;

/**
 * Registers the activity in front, which the SDK's dialogs and overlays use.
 */
public class ActivityHelper {
	public static void register(Activity activity) {
		CoreConstants.activity = activity;
	}
}
