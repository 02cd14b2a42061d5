package com.talsavia.ptsdk.core.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.talsavia.ptsdk.core.ActivityBinding;
import com.talsavia.ptsdk.core.input.EventInjector;
import com.talsavia.ptsdk.stats.Analytics;

/**
 * State shared by the SDK's parts: the current activity, the main-thread handler (what=1 shows
 * msg.obj as a toast), the stats reporter, the injector, the in-game menu and the screen size.
 */
public class CoreConstants {
	public static Activity activity;
	public static ActivityBinding binding;
	public static Handler handler;
	public static Analytics statsReporter;
	public static int infoType;
	public static int infoCode;
	public static EventInjector injector;
	public static View menu;
	public static int screenWidth;
	public static int screenHeight;

	public static void init(Activity act) {
		activity = act;
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		if (handler == null) {
			handler = new ToastHandler();
		}
		if (statsReporter == null) {
			statsReporter = new Analytics();
		}
	}

	static class ToastHandler extends Handler {
		ToastHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && activity != null) {
				Toast.makeText(activity, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
