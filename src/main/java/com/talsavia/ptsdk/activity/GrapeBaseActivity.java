/*
 * Base activity that hands input and lifecycle events to the shared GrapeManager. onCreate sets up
 * the window, initializes CoreConstants and AppConfig and fetches the manager, so every other
 * override depends on it having run. Key and generic motion events from real devices are offered
 * to the manager first, and anything it does not consume goes on to normal Activity dispatch.
 * pauseActivity and resumeActivity let outside code invoke onPause and onResume directly.
 */
package com.talsavia.ptsdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.util.Logger;
import com.talsavia.ptsdk.ui.ActivityHelper;

public class GrapeBaseActivity extends Activity {
	
	private GrapeManager manager;

	public void pauseActivity() {
		onPause();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		Logger.debug(
				"GrapeBaseActivity",
				"----- event deviceid " + event.getDeviceId()
						+ "----- event source:" + event.getSource());
		Logger.logEvent("GrapeBaseActivity", event, null);
		// Events carrying the DEVICE_SYNTHESIZED id bypass the manager entirely.
		if (event.getDeviceId() == BindingEvent.DEVICE_SYNTHESIZED) {
			return super.dispatchGenericMotionEvent(event);
		} else if(manager.handleMotionEvent(event)){
			// 吞噬按键
			return true;
		}else {
			return super.dispatchGenericMotionEvent(event);
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.logEvent("GrapeBaseActivity", event, null);
		// Key code 2014 runs manager command 1 on key down only; its down and up events both fall
		// to the final return true and are consumed.
		if(event.getKeyCode() == 2014) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				manager.handleCommand(1);
			}
		} else if (event.getDeviceId() == BindingEvent.DEVICE_SYNTHESIZED) {
			return super.dispatchKeyEvent(event);
		} else if (event.getRepeatCount() == 0) {
			// 长按忽略处理
			if (manager.handleKeyEvent(event)) {
				// 吞噬按键
				return true;
			}
			return super.dispatchKeyEvent(event);
		}

		// Reached for key 2014 and for auto-repeated keys (repeat count above 0), which are
		// consumed without reaching the manager or the window.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Logger.debug("dispatchTouchEvent---->", "----- event deviceid "
				+ event.getDeviceId() + "----- event source:" + event.getSource());
		Logger.logEvent("GrapeBaseActivity", event, null);
		return super.dispatchTouchEvent(event);
	}

	public void resumeActivity() {
		onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		CoreConstants.init(this);
		AppConfig.load(this, "config");
		manager = GrapeManager.getInstance();
		manager.onActivityCreated(this);
		ActivityHelper.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		manager.onActivityPaused(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		manager.onActivityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		manager.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		// The manager hears of the stop before the superclass runs, the reverse of the other
		// lifecycle hooks.
		manager.onActivityStopped(this);
		super.onStop();
	}
}
