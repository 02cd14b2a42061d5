package com.talsavia.ptsdk.remote;

import java.nio.channels.SocketChannel;

class AcceptTask implements Runnable {
	final RcServer server;
	private final SocketChannel channel;

	AcceptTask(RcServer paramRCServer,
			   SocketChannel paramSocketChannel) {

		this.server = paramRCServer;
		this.channel = paramSocketChannel;
	}

	@Override
	public void run() {
		server.tcpServer.closeChannel(this.channel);
		server.listener.onEvent(3, this.channel);
	}
}
