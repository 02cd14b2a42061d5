/*
 * Non-blocking UDP transport. It binds a DatagramChannel to the given port and registers it with a
 * Selector for reads. nextPacket blocks in select until a datagram arrives or wakeup is called,
 * then wraps the datagram in a Packet with the sender's address. send writes a packet's data to
 * the address in its header. close shuts the channel and the selector.
 */
package com.talsavia.ptsdk.remote;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class UdpServer implements MessageSource {
	private final String tag = "UDPServer";
	/**
	 * Sets the size limit for both buffers: 256 bytes each way.
	 */
	private final int bufferSize = 256;
	private DatagramSocket socket;
	private DatagramChannel channel;

	private Selector selector = null;
	private ByteBuffer receiveBuffer = ByteBuffer.allocate(bufferSize);
	private ByteBuffer sendBuffer = ByteBuffer.allocate(bufferSize);

	public UdpServer(int port) {
		bindPort(port);
	}

	/**
	 * clear, put and flip make the buffer hold exactly data. Data longer than 256 bytes throws
	 * BufferOverflowException, which this catch does not handle.
	 */
	private void sendBytes(SocketAddress dest, byte[] data) {
		((Buffer) this.sendBuffer).clear();
		this.sendBuffer.put(data);
		((Buffer) this.sendBuffer).flip();
		try {
			this.channel.send(this.sendBuffer, dest);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If binding fails, channel is set to null and the constructor ignores the returned false, so
	 * close later skips the channel.
	 */
	private boolean bindPort(int port) {
		try {
			this.selector = Selector.open();
			this.channel = DatagramChannel.open();
			this.channel.configureBlocking(false);
			this.socket = this.channel.socket();
			this.socket.bind(new InetSocketAddress(port));
			this.socket.setReuseAddress(true);
			this.channel.register(this.selector, SelectionKey.OP_READ);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			this.channel = null;
		}
		return false;
	}

	@Override
	public Packet nextPacket() {
		try {
			// Blocks until a key is ready or wakeup is called. A return of 0, as after a wakeup,
			// falls through to null.
			if (this.selector.select() != 0) {
				Set<?> selectedKeys = this.selector.selectedKeys();
				Iterator<?> it = selectedKeys.iterator();
				while (it.hasNext()) {
					SelectionKey key = (SelectionKey) it.next();
					// The selector never removes keys from the selected set itself. Without this
					// line, the same key would show as ready again on the next select.
					selectedKeys.remove(key);
					if (key.isReadable()) {
						DatagramChannel chan = (DatagramChannel) key.channel();
						((Buffer) this.receiveBuffer).clear();
						InetSocketAddress addr = (InetSocketAddress) chan
								.receive(this.receiveBuffer);
						key.interestOps(SelectionKey.OP_READ);
						// data is the receive buffer's backing array itself: always 256 bytes,
						// whatever the datagram's length, and overwritten by the next receive.
						return Packet.create(Pipe.UDP, addr,
								this.receiveBuffer.array());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void send(Packet packet) {
		sendBytes((SocketAddress) packet.header.target, packet.data);
	}

	public void close() {
		if (this.channel != null)
			try {
				this.channel.close();
				// Closing the selector completes the channel's close, which frees the port.
				this.selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Makes a select that is blocked in nextPacket return at once; RcServer.stopThreads uses this
	 * to end the receiver loop.
	 */
	public void wakeup() {
		this.selector.wakeup();
	}
}
