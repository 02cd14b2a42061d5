/*
 * Receive loop for one transport. It pulls packets from the MessageSource until running is
 * cleared. Packets with data go to onPacket. Packets without data are reported as event 2 with the
 * header's target.
 */
package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.Logger;

class ReceiverThread extends Thread {
	final RcServer server;
	/**
	 * Volatile so that a false written by stopThreads on another thread is seen here.
	 */
	volatile boolean running = true;
	private MessageSource transport = null;

	public ReceiverThread(RcServer server, String name, MessageSource transport) {
		super(name);
		this.server = server;
		this.transport = transport;
	}

	@Override
	public void run() {
		Logger.info("RCServer", getName() + ": Receiver thread started!!");
		while (this.running) {
			Packet packet = this.transport.nextPacket();
			// A null packet, such as after a wakeup or a receive error, just repeats the loop,
			// which rechecks running.
			if (packet == null)
				continue;
			if (this.server.listener == null) {
				continue;
			}
			if (packet.data != null) {
				this.server.listener.onPacket(packet);
			} else {
				this.server.listener.onEvent(2, packet.header.target);
			}
		}
		Logger.info("RCServer", getName() + ": Receiver thread exited!!");
	}
}
