/*
 * Runs on RcServer's handler thread and turns code-1 messages into routePacket calls.
 */
package com.talsavia.ptsdk.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServerHandler extends Handler {
	final RcServer server;

	public ServerHandler(RcServer server, Looper looper) {
		super(looper);
		this.server = server;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Unknown codes are ignored. Posted Runnables such as AcceptTask run directly and never
		// reach this switch.
		default:
			break;
		case 1:
			server.routePacket((Packet) msg.obj);
		}
	}
}
