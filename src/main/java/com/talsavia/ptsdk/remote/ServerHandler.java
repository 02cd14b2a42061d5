package com.talsavia.ptsdk.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServerHandler extends Handler {
	final RcServer server;

	public ServerHandler(RcServer paramRCServer, Looper paramLooper) {

		super(paramLooper);
		this.server = paramRCServer;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		default:
			break;
		case 1:
			server.routePacket((Packet) paramMessage.obj);
		}
	}
}
