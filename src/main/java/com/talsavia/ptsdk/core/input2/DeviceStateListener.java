package com.talsavia.ptsdk.core.input2;

/**
 * Told when a gamepad connects or goes; registered with KeyMapper under its priority, which is
 * also its id.
 */
public interface DeviceStateListener {
	int getPriority();

	void onConnected();

	void onDisconnected();
}
