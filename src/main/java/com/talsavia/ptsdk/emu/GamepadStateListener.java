/*
 * Forwards both gamepad connects and disconnects to PEInterface.updateGamepadStat. Its priority
 * 2995 is also the value PEInterface passes when removing it.
 */
package com.talsavia.ptsdk.emu;

import com.talsavia.ptsdk.core.input2.DeviceStateListener;

public class GamepadStateListener implements DeviceStateListener {
	final PEInterface owner;

	public GamepadStateListener(PEInterface pe) {
		this.owner = pe;
	}

	@Override
	public int getPriority() {
		return 2995;
	}

	@Override
	public void onConnected() {
		owner.updateGamepadStat();
	}

	@Override
	public void onDisconnected() {
		owner.updateGamepadStat();
	}
}
