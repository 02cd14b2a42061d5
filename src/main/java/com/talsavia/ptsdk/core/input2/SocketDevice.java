/*
 * Records a socket-connected input device as type 2, with a timeout of 10000 and the peer address.
 */
package com.talsavia.ptsdk.core.input2;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketDevice extends DeviceInfo {
	public SocketChannel channel;
	public InetSocketAddress address;
	public long timeout;

	public SocketDevice(int id, SocketChannel channel) {
		type = 2;
		deviceId = id;
		timeout = 10000;
		this.channel = channel;
		// The address is read once, at construction; for a socket that is not yet connected it is
		// null.
		address = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
	}
}
