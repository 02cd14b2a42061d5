/*
 * Full-screen base activity that forwards lifecycle events to the shared GrapeManager but routes
 * keys differently from GrapeBaseActivity. Only keys that KeyMapper maps to Back or Start go to
 * the manager; every other first press goes to the activity's own onKeyDown or onKeyUp, and events
 * with the DEVICE_SYNTHESIZED id take normal dispatch. onCreate must run first, since it sets up
 * CoreConstants, AppConfig and the manager the other callbacks use.
 */
package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.control.BindingEvent;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.ui.ActivityHelper;

public class GrapeBaseOriginalActivity extends Activity {

	private GrapeManager manager;

	public void resumeActivity() {
		onResume();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getDeviceId() == BindingEvent.DEVICE_SYNTHESIZED) {
			return super.dispatchKeyEvent(event);
		}
		// 长按忽略处理
		boolean result = true;
		if (event.getRepeatCount() == 0) {
			// The mapped code picks the route, yet onKeyDown and onKeyUp still receive the raw key
			// code from the event.
			int code = KeyMapper.getInstance().mapKeyCode(event);

			if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_BUTTON_START) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					result = onKeyDown(event.getKeyCode(), event);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					result = onKeyUp(event.getKeyCode(), event);
				} 
			} else {
				result = manager.handleKeyEvent(event);
			}
		}
		return result;
	}

	public void pauseActivity() {
		onPause();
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
		manager.onActivityStopped(this);
		super.onStop();
	}
}
