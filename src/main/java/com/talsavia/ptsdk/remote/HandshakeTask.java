package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.Task;

import java.net.InetAddress;

class HandshakeTask implements Task {
	final RcManager manager;
	private final InetAddress address;

	HandshakeTask(RcManager manager, InetAddress paramInetAddress) {

		this.manager = manager;
		this.address = paramInetAddress;
	}
}
