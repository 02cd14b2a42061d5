/*
 * Runs on RcServer's handler thread: it closes one client's TCP channel, then reports event 3 with
 * that channel to the server's callback.
 */
package com.talsavia.ptsdk.remote;

import java.nio.channels.SocketChannel;

class AcceptTask implements Runnable {
	final RcServer server;
	private final SocketChannel channel;

	AcceptTask(RcServer server, SocketChannel channel) {
		this.server = server;
		this.channel = channel;
	}

	@Override
	public void run() {
		server.tcpServer.closeChannel(this.channel);
		server.listener.onEvent(3, this.channel);
	}
}
