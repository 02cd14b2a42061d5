/*
 * Runs a UDP server and a TCP server on one port. Each transport has its own ReceiverThread that
 * passes what it reads to the ServerCallback. Outgoing packets and channel closes are queued on a
 * single HandlerThread, so sends are handled one at a time, in order, by ServerHandler calling
 * routePacket. Callers must run start() and startHandlerThread() before enqueue or
 * acceptConnection, because handler is null until then.
 */
package com.talsavia.ptsdk.remote;

import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.talsavia.ptsdk.util.Logger;

import java.nio.channels.SocketChannel;

public class RcServer {
	private UdpServer udpServer = null;
	private ReceiverThread udpThread = null;

	TCPServer tcpServer = null;
	private ReceiverThread tcpThread = null;

	ServerCallback listener = null;

	private HandlerThread handlerThread = null;
	private ServerHandler handler = null;

	public RcServer(int port, ServerCallback cb) {
		this.udpServer = new UdpServer(port);
		this.tcpServer = new TCPServer(port);
		this.listener = cb;
	}

	/**
	 * Runs on the handler thread. A packet whose type is neither UDP nor TCP, or whose transport
	 * is null, is dropped without a log.
	 */
	final void routePacket(Packet packet) {
		if (packet == null) {
			Logger.warn("RCServer", "No available connection");
			return;
		}
		if ((packet.header.type == Pipe.UDP) && (this.udpServer != null)) {
			this.udpServer.send(packet);
		} else if ((packet.header.type == Pipe.TCP) && (this.tcpServer != null))
			this.tcpServer.sendPacket(packet);
	}

	/**
	 * The receiver threads are signalled and the handler thread quit before the sockets close. The
	 * one-second sleep gives the threads time to leave their loops.
	 */
	public void stop() {
		stopThreads();
		stopHandlerThread();
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.udpServer.close();
		this.tcpServer.closeAll();
	}

	/**
	 * Code 1 is the only message ServerHandler routes to routePacket.
	 */
	public void enqueue(Packet packet) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = packet;
		this.handler.sendMessage(msg);
	}

	/**
	 * Because the handler runs posted work in FIFO order, the close runs after any sends already
	 * queued.
	 */
	public void acceptConnection(SocketChannel channel) {
		this.handler.post(new AcceptTask(this, channel));
	}

	public void stopHandlerThread() {
		if (this.handlerThread != null) {
			this.handlerThread.quit();
			this.handlerThread = null;
		}
	}

	public void start() {
		if (this.udpThread == null) {
			this.udpThread = new ReceiverThread(this, "PTURT", this.udpServer);
			this.tcpThread = new ReceiverThread(this, "PTTRT", this.tcpServer);
			this.udpThread.start();
			this.tcpThread.start();
		}
	}

	/**
	 * Clearing running alone would not free a thread blocked waiting for data; wakeup makes the
	 * UDP select return, nextPacket returns null, and the loop rechecks the flag.
	 */
	public void stopThreads() {
		if (this.udpThread != null) {
			this.udpThread.running = false;
			this.udpThread = null;
			this.udpServer.wakeup();
		}
		if (this.tcpThread != null) {
			this.tcpThread.running = false;
			this.tcpThread = null;
			this.tcpServer.wakeup();
		}
	}

	/**
	 * Runs at audio-level thread priority, so queued sends are scheduled ahead of normal work.
	 */
	public void startHandlerThread() {
		if (this.handlerThread == null) {
			this.handlerThread = new HandlerThread("PTST",
					Process.THREAD_PRIORITY_URGENT_AUDIO);
			this.handlerThread.start();
			this.handler = new ServerHandler(this,
					this.handlerThread.getLooper());
		}
	}
}
