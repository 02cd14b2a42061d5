/*
 * Tracks connected gamepads by device id and maps their key codes and axes through each device's
 * maps. The singleton scans when created; once an activity exists, it also registers with
 * InputManager so that every device add, remove or change triggers a rescan. Each rescan rebuilds
 * the set and calls every listener once per new device and once per departed device. Queries and
 * mapping take the same lock as scanning, so they see a consistent set.
 */
package com.talsavia.ptsdk.core.input2;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of connected gamepads: scans the input devices, tells its listeners (by priority)
 * of each connect and disconnect, and maps a gamepad's keys and axes to gamepad codes.
 */
public class KeyMapper implements InputManager.InputDeviceListener {
	private static KeyMapper instance;

	/**
	 * Kept ordered by id, so getGamepadStates returns ids in ascending order.
	 */
	private final TreeMap<Integer, GamepadDevice> devices = new TreeMap<Integer, GamepadDevice>();
	/**
	 * Keyed by priority: a second listener with the same priority replaces the first, and
	 * callbacks run in ascending priority.
	 */
	private final TreeMap<Integer, DeviceStateListener> listeners = new TreeMap<Integer, DeviceStateListener>();

	public static synchronized KeyMapper getInstance() {
		if (instance == null) {
			instance = new KeyMapper();
			instance.scanDevices();
			// Without an activity, no system listener is registered, so the set changes only when
			// scanDevices is called directly, as GrapeManager does.
			if (CoreConstants.activity != null) {
				InputManager im = (InputManager) CoreConstants.activity.getApplicationContext()
						.getSystemService(Context.INPUT_SERVICE);
				im.registerInputDeviceListener(instance, CoreConstants.handler);
			}
		}
		return instance;
	}

	/** Finds the connected gamepads and tells the listeners of each one that came or went. */
	public synchronized void scanDevices() {
		TreeMap<Integer, GamepadDevice> found = new TreeMap<Integer, GamepadDevice>();
		for (int id : InputDevice.getDeviceIds()) {
			if (!GamepadDevice.isGamepad(id)) {
				continue;
			}
			// Reuses the GamepadDevice for a known id, so its key and axis maps survive the
			// rescan; new devices start with empty maps.
			GamepadDevice dev = devices.get(id);
			if (dev == null) {
				InputDevice input = InputDevice.getDevice(id);
				dev = new GamepadDevice(input.getName(), id, input.getName(), new HashMap(), new HashMap(),
						new HashMap(), 0);
			}
			found.put(id, dev);
		}
		// Compares the old and new id sets. For example, old {3,5} and new {5,7} give one connect
		// and one disconnect.
		int connected = 0;
		int disconnected = 0;
		for (Integer id : found.keySet()) {
			if (!devices.containsKey(id)) {
				connected++;
			}
		}
		for (Integer id : devices.keySet()) {
			if (!found.containsKey(id)) {
				disconnected++;
			}
		}
		devices.clear();
		devices.putAll(found);
		Logger.info("KeyMapper", "Gamepads: " + devices.keySet());
		// Iterates over a copy, so a listener can add or remove listeners inside its callback.
		for (DeviceStateListener listener : new ArrayList<DeviceStateListener>(listeners.values())) {
			// Listeners learn only how many devices came or went, not which ids.
			for (int i = 0; i < connected; i++) {
				listener.onConnected();
			}
			for (int i = 0; i < disconnected; i++) {
				listener.onDisconnected();
			}
		}
	}

	public synchronized void addListener(DeviceStateListener listener) {
		listeners.put(listener.getPriority(), listener);
	}

	public synchronized void removeListener(int id) {
		listeners.remove(id);
	}

	/** The number of connected gamepads. */
	public synchronized int getState() {
		return devices.size();
	}

	/** The connected gamepads' ids, or null when there are none. */
	public synchronized int[] getGamepadStates() {
		if (devices.isEmpty()) {
			// Returns null rather than an empty array when no gamepad is connected.
			return null;
		}
		int[] ids = new int[devices.size()];
		int i = 0;
		for (Integer id : devices.keySet()) {
			ids[i++] = id;
		}
		return ids;
	}

	public synchronized boolean isSupportedGamepad(int deviceId) {
		return devices.containsKey(deviceId);
	}

	public synchronized GamepadDevice getDevice(int deviceId) {
		return devices.get(deviceId);
	}

	public int mapKey(KeyEvent event) {
		return mapKey(event.getDeviceId(), event.getKeyCode(), event.getAction());
	}

	/** The gamepad code of a key: its key code after the device's key map, -1 for other keys. */
	public synchronized int mapKey(int deviceId, int keyCode, int action) {
		GamepadDevice dev = devices.get(deviceId);
		if (dev == null) {
			// -1 means the event did not come from a known gamepad.
			return -1;
		}
		int code = mapCode(dev, keyCode);
		boolean dpad = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER;
		// For example, if the device's keyMap sends 99 to 96 (BUTTON_A), the result is 96. An
		// unmapped KEYCODE_A (29) stays 29, which is neither a gamepad button, a dpad code nor
		// BACK, so it returns -1.
		if (KeyEvent.isGamepadButton(code) || dpad || code == KeyEvent.KEYCODE_BACK) {
			return code;
		}
		return -1;
	}

	/** The key code after the device's key map. */
	public synchronized int mapKeyCode(KeyEvent event) {
		GamepadDevice dev = devices.get(event.getDeviceId());
		// Unlike mapKey, an unknown device falls back to the raw key code instead of -1.
		return dev == null ? event.getKeyCode() : mapCode(dev, event.getKeyCode());
	}

	public synchronized int getAxisIndex(int deviceId, int axis) {
		GamepadDevice dev = devices.get(deviceId);
		Object mapped = dev == null ? null : dev.axisMap.get(axis);
		// An axis with no mapping passes through unchanged.
		return mapped == null ? axis : (Integer) mapped;
	}

	private static int mapCode(GamepadDevice dev, int keyCode) {
		Object mapped = dev.keyMap.get(keyCode);
		// The maps are raw types, so mapped values are cast to Integer.
		return mapped == null ? keyCode : (Integer) mapped;
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		// Every device callback rescans all devices instead of acting on deviceId alone.
		scanDevices();
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		scanDevices();
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		scanDevices();
	}
}
