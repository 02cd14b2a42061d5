/*
 * Refreshes the native device list through PEInterface.updateGamepadStat whenever a remote client
 * connects or disconnects.
 */
package com.talsavia.ptsdk.emu;

import com.talsavia.ptsdk.remote.ConnectionCallback;

public class RemoteControlStateListener implements ConnectionCallback {
	final PEInterface owner;

	public RemoteControlStateListener(PEInterface pe) {
		this.owner = pe;
	}

	@Override
	public void onClientConnected() {
		owner.updateGamepadStat();
	}

	@Override
	public void onClientDisconnected() {
		owner.updateGamepadStat();
	}
}
