/*
 * Opens a TCP connection from this device back to the requesting address on RcManager.phonePort,
 * then passes the connected channel to RcManager.addClient. RcManager queues this task on a
 * single-thread TaskQueue when a connect command arrives. If the connect fails, the task only logs
 * it and adds no client.
 */
package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.Logger;
import com.talsavia.ptsdk.util.Task;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

class HandshakeTask implements Task {
	final RcManager manager;
	private final InetAddress address;

	HandshakeTask(RcManager manager, InetAddress address) {
		this.manager = manager;
		this.address = address;
	}

	// Connects back to the phone and registers it as a client.
	@Override
	public void run() {
		try {
			// SocketChannel.open with an address is a blocking connect, so this line waits until
			// the connection is made or fails.
			SocketChannel channel = SocketChannel.open(new InetSocketAddress(this.address, RcManager.phonePort));
			this.manager.addClient(this.address, channel);
		} catch (IOException e) {
			Logger.warn("HandshakeTask", "Cannot connect back to " + this.address + ": " + e);
		}
	}
}
