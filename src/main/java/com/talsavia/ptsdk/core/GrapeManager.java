package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.input.KeyEventTranslator;
import com.talsavia.ptsdk.core.input.MotionEventTranslator;
import com.talsavia.ptsdk.core.input2.DeviceConnectionListener;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.core.menu.MenuManager;
import com.talsavia.ptsdk.remote.RcManager;
import com.talsavia.ptsdk.remote.RcProcessor;
import com.talsavia.ptsdk.util.Logger;

/**
 * Takes a game activity's lifecycle and input: gamepad keys and motion go through the game's
 * bindings, other keys through the remote-key path, MENU to the menu; the remote-control server
 * runs while the game is in front.
 */
public class GrapeManager {
	private static GrapeManager instance;

	private final KeyMapper keyMapper = KeyMapper.getInstance();
	private final KeyEventTranslator keyTranslator = new KeyEventTranslator();
	private final MotionEventTranslator motionTranslator = new MotionEventTranslator();
	private final DeviceConnectionListener deviceListener = new DeviceConnectionListener();

	public static synchronized GrapeManager getInstance() {
		if (instance == null) {
			instance = new GrapeManager();
		}
		return instance;
	}

	public void onActivityCreated(Activity activity) {
		Logger.info("GrapeManager", "created: " + activity);
		keyTranslator.setActivity(activity);
		motionTranslator.setActivity(activity);
		MenuManager.getInstance().setActivity(activity);
		RcProcessor.getInstance().setActivity(activity);
		keyMapper.scanDevices();
		keyMapper.addListener(deviceListener);
	}

	public void onActivityStarted(Activity activity) {
		Logger.info("GrapeManager", "started: " + activity);
	}

	public void onActivityResumed(Activity activity) {
		RcManager rc = RcManager.getInstance();
		rc.start();
		rc.setEnabled(true);
	}

	public void onActivityPaused(Activity activity) {
		RcManager.getInstance().setEnabled(false);
	}

	public void onActivityStopped(Activity activity) {
		Logger.info("GrapeManager", "stopped: " + activity);
	}

	/** True when the key was taken; volume keys are left to the system. */
	public boolean handleKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyTranslator.isVolumeKey(event)) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return keyTranslator.handleMenuKey(event);
		}
		if (CoreConstants.menu.isShown() && keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				MenuManager.getInstance().setVisible(View.GONE);
			}
			return true;
		}
		if (keyMapper.isSupportedGamepad(event.getDeviceId())) {
			return keyTranslator.translateKeyEvent(keyMapper.getDevice(event.getDeviceId()), event);
		}
		return keyTranslator.translateRemoteKey(event);
	}

	/** True when the motion came from a gamepad and was taken. */
	public boolean handleMotionEvent(MotionEvent event) {
		if (!keyMapper.isSupportedGamepad(event.getDeviceId())) {
			return false;
		}
		return motionTranslator.translateMotionEvent(keyMapper.getDevice(event.getDeviceId()), event);
	}

	/** Command 1 (the remote's menu key) opens the menu. */
	public void handleCommand(int command) {
		if (command == 1) {
			MenuManager.getInstance().open(KeyEvent.ACTION_DOWN);
		}
	}

	/** Ends the game: finishes the current activity. */
	public void exit() {
		CoreConstants.handler.post(new Runnable() {
			@Override
			public void run() {
				CoreConstants.activity.finish();
			}
		});
	}
}
