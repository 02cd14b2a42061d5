/*
 * Bridges Java input and app control to a native emulator core. Construction loads the native
 * library matching the current core id and sets the emulator type. After that, key and motion
 * events, the ROM path and the combined id list of gamepads and remote clients are passed to
 * native methods. Listeners registered by startListenDeviceStat call updateGamepadStat on each
 * connect or disconnect. quit shows a confirmation dialog that ends the process.
 */
package com.talsavia.ptsdk.emu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.input2.KeyMapper;
import com.talsavia.ptsdk.core.menu.MenuManager;
import com.talsavia.ptsdk.remote.RcManager;
import com.talsavia.ptsdk.util.Logger;

public class PEInterface {

	/**
	 * Each row pairs a core id with the native library name to load for it. The id is read from
	 * AppConfig.coreId when the class initialises.
	 */
	private static final String[][] libraries = { { String
			.valueOf(AppConfig.coreId), "main" } };

	private static final int EMU_TYPE_UNKNOWN = 0;
	private static final int EMU_TYPE_NEOEMU = 1;
	private static final int EMU_TYPE_NESEMU = 2;

	private static final String TAG = "PEInterface";

	private static PEInterface mPEInterface;
	AlertDialog mQuitDialog;

	private static KeyMapper mInputDeviceManager = KeyMapper.getInstance();
	private static RcManager mRCManager = RcManager.getInstance();

	private static native void peInjectKey(int deviceId, int keyCode, int action);
	
	private static native void peInjectMotion(int deviceId, int source, float x,
			float y);

	public static native void peSetCoreId(int id);

	private static native void peSetEmuType(int type);
	
	public static native void peSetGamepadStat(int[] ids);
	
	public static native void peSetRomFile(String file);

	public PEInterface() {
		// The native methods can only be called once their library is loaded, so peSetEmuType must
		// come after this loop. If no row matches AppConfig.currentCoreId, nothing is loaded.
		for (String[] lib : libraries) {
			if (lib[0].equals(String
					.valueOf(AppConfig.currentCoreId)))
				System.loadLibrary(lib[1]);
		}
		peSetEmuType(getEmuType());
	}

	private int getEmuType() {
		String pkg = AppConfig.packageName;
		// The trailing dot keeps "com.talsavia.emu2nes.x" from matching here, so the order of the
		// checks does not matter.
		if (pkg.startsWith("com.talsavia.emu2.")) {
			return EMU_TYPE_NEOEMU;
		} else if (pkg.startsWith("com.talsavia.emu2nes.")) {
			return EMU_TYPE_NESEMU;
		} else {
			return EMU_TYPE_UNKNOWN;
		}
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static PEInterface getInstance() {
		if (mPEInterface == null) {
			mPEInterface = new PEInterface();
		}
		return mPEInterface;
	}

	final void buildQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CoreConstants.activity);
		builder.setMessage("确定退出?").setCancelable(false)
				.setPositiveButton("是", new QuitConfirmListener(this))
				.setNegativeButton("否", new CancelDialogListener(this));
		mQuitDialog = builder.create();
	}

	public void forceScanGamepad() {
		mInputDeviceManager.scanDevices();
	}

	public void injectEmuKey(KeyEvent event) {
		Logger.log(TAG,
				String.format("Inject Emu Key: keycode=%d, action=%d",
						event.getKeyCode(), event.getAction()));
		peInjectKey(event.getDeviceId(), event.getKeyCode(), event.getAction());
	}

	@SuppressLint("NewApi")
	public void injectEmuMotion(MotionEvent motionEvent) {
		peInjectMotion(
				motionEvent.getDeviceId(),
				241,
				motionEvent.getX(),
				motionEvent.getY());
	}

	public boolean isSupportedGamepad(int deviceId) {
		return mInputDeviceManager.isSupportedGamepad(deviceId);
	}

	public int mapKey(int deviceId, int keyCode, int action) {
		return mInputDeviceManager.mapKey(deviceId, keyCode, action);
	}

	public void onFuncKeyPressed(int keyCode, int action) {
		Logger.log(TAG, "onFuncKeyPressed: " + keyCode + ", action=" + action);
		// Only START opens the menu and BACK asks to quit; any other key code does nothing.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_START:
			showMenu(action);
			break;
		case KeyEvent.KEYCODE_BACK:
			quit(action);
			break;
		}
	}

	public void quit(int action) {
		// Only key-down starts the dialog, so one press and release shows it once.
		if (action != KeyEvent.ACTION_DOWN)
			return;

		// Posting runs the build and show on the shared handler's thread.
		CoreConstants.handler.post(new QuitDialogTask(this));
	}

	public void setCoreId(int id) {
		
	}

	public void setRomFile(String file) {
		peSetRomFile(file);
	}

	public void showMenu(int action) {
		MenuManager.getInstance().open(action);
	}
	
	public void startListenDeviceStat() {
		mInputDeviceManager.addListener(new GamepadStateListener(this));
		mRCManager.setListener(new RemoteControlStateListener(this));
	}

	public void stopListenDeviceStat() {
		// 2995 is the priority GamepadStateListener reports.
		mInputDeviceManager.removeListener(2995);
		mRCManager.clearListener();
	}

	public void updateGamepadStat() {
		// Gamepad ids come first, then remote client ids, and a null array counts as empty. For
		// example, ids1 {3, 5} and ids2 {7} give {3, 5, 7}.
		int[] ids1 = mInputDeviceManager.getGamepadStates();
		int[] ids2 = mRCManager.getClientIds();
		int count1 = ids1 != null ? ids1.length : 0;
		int count2 = ids2 != null ? ids2.length : 0;
		int[] ids = new int[count1 + count2];
		int index = 0;

		if (ids1 != null) {
			for (int i = 0; i < count1; i++)
				ids[index++] = ids1[i];
		}
		if (ids2 != null) {
			for (int i = 0; i < count2; i++)
				ids[index++] = ids2[i];
		}

		StringBuffer buf = new StringBuffer();
		buf.append(String.format(
				"Device updated: GamepadCount=%d, RcCount=%d, ids=", count1,
				count2));
		for (int id : ids) {
			buf.append(id + ", ");
		}
		Logger.log(TAG, buf.toString());

		// With no devices at all, native code is given an empty list, so it drops the last one.
		peSetGamepadStat(ids);
	}
}
