/*
 * Describes a gamepad as type 1, with its key, axis and button tables and its flags. Static checks
 * classify a device id through Android's InputDevice lookup.
 */
package com.talsavia.ptsdk.core.input2;

import android.annotation.SuppressLint;
import android.view.InputDevice;

import java.util.HashMap;

public class GamepadDevice extends DeviceInfo {
	public String productName;
	public HashMap keyMap, axisMap, buttonMap;
	public int flags;

	/** Bit index in flags: the device reports its right stick with both axes inverted. */
	public static final int INVERT_RIGHT_STICK = 0;

	public static int count = 0;

	public GamepadDevice(String name, int id, String productName,
			HashMap keyMap, HashMap axisMap, HashMap buttonMap, int flags) {
		type = 1;
		this.name = name;
		deviceId = id;
		this.productName = productName;
		this.keyMap = keyMap;
		this.axisMap = axisMap;
		this.buttonMap = buttonMap;
		this.flags = flags;
	}

	@SuppressLint("NewApi")
	public static boolean isGamepad(int id) {
		InputDevice dev = InputDevice.getDevice(id);
		// The masked value can never exceed SOURCE_GAMEPAD, so this holds only when every bit of
		// SOURCE_GAMEPAD is set in the device's sources. An unknown id gives a null device and
		// false.
		if (dev != null
				&& (dev.getSources() & InputDevice.SOURCE_GAMEPAD) >= InputDevice.SOURCE_GAMEPAD) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public static boolean isXbox(int id) {
		InputDevice dev = InputDevice.getDevice(id);
		// Lowercasing lets either substring below match whatever its case. A null device yields an
		// empty name and false.
		String name = dev != null ? dev.getName().toLowerCase() : "";
		if (dev != null && isGamepad(id)
				&& (name.indexOf("xbox") != -1 || name.indexOf("x-box") != -1)) {
			return true;
		} else {
			return false;
		}
	}
}
