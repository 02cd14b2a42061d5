/*
 * Singleton that owns the server lifecycle and the list of connected phone clients. start() builds
 * an RcServer on port 18899 and starts the heartbeat thread. Each incoming packet is sorted in
 * dispatchPacket: input packets go to RcProcessor for a known client, link packets get info or
 * heartbeat replies, and command packets trigger a connect-back, a resource send, a disconnect or
 * an app exit. Clients are added by HandshakeTask after a connect command and removed on a
 * disconnect command or by stopServer. Any path that uses server needs start() to have run first,
 * because server stays null until then.
 */
package com.talsavia.ptsdk.remote;

import android.os.Environment;
import android.os.Message;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.CoreConstants;
import com.talsavia.ptsdk.core.input2.SocketDevice;
import com.talsavia.ptsdk.util.Logger;
import com.talsavia.ptsdk.util.ResourceSender;
import com.talsavia.ptsdk.util.TaskQueue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public class RcManager {
	/** The port phones listen on for the TV's connections (the server's own port). */
	public static int phonePort = 18899;
	private static RcManager instance;
	/**
	 * Connected phones as SocketDevice objects, in connection order. findClient searches this list
	 * linearly, and getClientIds reports ids in the same order.
	 */
	ArrayList clients;
	private RcServer server;
	private ConnectionCallback listener;
	private RcProcessor processor;
	/**
	 * Gates link packets only. While it is false, info requests and heartbeats are ignored, but
	 * input and command packets are still handled.
	 */
	boolean enabled;
	HeartbeatThread heartbeat;

	private RcManager() {
		this.clients = new ArrayList();
		this.processor = RcProcessor.getInstance();
	}

	public static RcManager getInstance() {
		if (instance == null)
			instance = new RcManager();
		return instance;
	}

	private void setAllTimeouts(int timeout) {
		Iterator it = this.clients.iterator();
		while (it.hasNext())
			((SocketDevice) it.next()).timeout = timeout;
	}

	/**
	 * A reply reuses the incoming packet, whose header keeps the sender's address and transport,
	 * so enqueueing it sends the answer back to the sender. Input packets and heartbeats from an
	 * address not in the client list are dropped; commands need no known client.
	 */
	void dispatchPacket(Packet packet) {
		SocketDevice client = findClient(packet.header.getRemoteAddress());
		byte[] data = packet.data;
		Logger.info("RCManager", "Translate bytes len: " + data.length);

		if (PacketCodec.isInputPacket(data)) {
			if (client != null)
				this.processor.dispatch(client, data);
		} else if (PacketCodec.isLinkPacket(data)) {
			if (!this.enabled)
				return;
			if (PacketCodec.isInfoRequest(data)) {
				if (AppConfig.infoEnabled) {
					packet.data = PacketCodec.buildInfoPacket(
							CoreConstants.infoType, CoreConstants.infoCode,
							"TestHostName", AppConfig.appName,
							AppConfig.packageName);
					this.server.enqueue(packet);
				}
			} else if (PacketCodec.isHeartbeat(data)) {
				if (client != null) {
					// A heartbeat resets that client's timeout to 10000 and is echoed back
					// unchanged.
					client.timeout = 10000L;
					this.server.enqueue(packet);
				}
			}
		} else if (PacketCodec.isCommandPacket(data)) {
			if (PacketCodec.isConnectCommand(data))
				scheduleHandshake(packet.header.getRemoteAddress());
			else if (PacketCodec.isResourceRequest(data)) {
				Logger.info("RCManager", "CMD: Request Resource");
				sendResource(packet.header.getRemoteAddress());
			} else if (PacketCodec.isDisconnectCommand(data))
				removeClient(packet.header.getRemoteAddress());
			else if (PacketCodec.isExitCommand(data))
				GrapeManager.getInstance().exit();
		}
	}

	private void notifyUi(String text) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = text;
		CoreConstants.handler.sendMessage(msg);
	}

	/**
	 * An unknown address does nothing, so a repeated disconnect has no effect. The channel close
	 * is posted to the server's handler thread and happens after this method returns, so server
	 * must be non-null here.
	 */
	void removeClient(InetAddress addr) {
		SocketDevice client = findClient(addr);
		if (client == null)
			return;
		this.server.acceptConnection(client.channel);
		this.clients.remove(client);
		if (this.listener != null)
			this.listener.onClientDisconnected();
		String infoString = String.format("客户端 [%s] 已断开", addr);
		Logger.info("RCManager", "Rc is removed [" + addr
				+ "], connected: " + this.clients.size());
		notifyUi(infoString);
	}

	final void addClient(InetAddress addr, SocketChannel channel) {
		SocketDevice client = new SocketDevice(
				-addr.getAddress()[3], channel);
		this.clients.add(client);
		if (this.listener != null)
			this.listener.onClientConnected();
		String infoString = String.format("新客户端(%s) 已连接", channel.socket()
				.getInetAddress());
		notifyUi(infoString);
		Logger.info("RCManager", String.format(
				"New Client connected [%s]. Connected(%d)", addr,
				this.clients.size()));
	}

	/**
	 * The connect-back blocks, so it runs on the queue's single worker instead of the thread that
	 * is dispatching packets.
	 */
	private void scheduleHandshake(InetAddress addr) {
		TaskQueue queue = TaskQueue.getInstance();
		queue.setThreadCount(1);
		queue.add(new HandshakeTask(this, addr));
		queue.start();
	}

	/**
	 * disconnectAll must run before server is cleared, because removeClient calls server. Once
	 * server is null, start() can build a fresh one.
	 */
	final void stopServer() {
		if (this.server != null) {
			disconnectAll();
			this.server.stop();
			this.server = null;
			Logger.info("RCManager", "Network service stopped");
			if (this.heartbeat != null)
				this.heartbeat.stopHeartbeat();
		}
	}

	/**
	 * Looks for <data directory>/data/<package name>/ptsdk/m.z. If that file is absent, the sender
	 * is still called, with a null path.
	 */
	private void sendResource(InetAddress addr) {
		File file = new File(Environment.getDataDirectory() + "/data/"
				+ AppConfig.packageName + "/ptsdk/m.z");
		ResourceSender sender = new ResourceSender(2);
		if (file.exists())
			sender.send(addr, file.getAbsolutePath());
		else {
			Logger.warn("RCManager", "Mobile Resource "
					+ file.getAbsolutePath() + " not found");
			sender.send(addr, null);
		}
	}

	/**
	 * Returns null when no client matches; dispatchPacket and removeClient treat that as an
	 * unknown sender.
	 */
	private SocketDevice findClient(InetAddress addr) {
		Iterator it = this.clients.iterator();
		while (it.hasNext()) {
			SocketDevice client = (SocketDevice) it.next();
			if (client.address.getAddress().equals(addr))
				return client;
		}
		return null;
	}

	private void disconnectAll() {
		// removeClient modifies the client list, so walk over a copy
		Iterator it = new ArrayList(this.clients).iterator();
		while (it.hasNext()) {
			SocketDevice client = (SocketDevice) it.next();
			removeClient(client.address.getAddress());
		}
	}

	/**
	 * Creates and starts the thread at most once, because later calls do nothing while the field
	 * is set, and stopServer does not clear it.
	 */
	final void startHeartbeat() {
		if (this.heartbeat == null) {
			this.heartbeat = new HeartbeatThread(this);
			this.heartbeat.start();
		}
	}

	public void setListener(ConnectionCallback listener) {
		this.listener = listener;
	}

	/**
	 * Besides setting the flag, this resets every connected client's timeout to 20000.
	 */
	public void setEnabled(boolean enable) {
		this.enabled = enable;
		if (enable)
			setAllTimeouts(20000);
		else
			setAllTimeouts(20000);
	}

	/**
	 * Returns null, not an empty array, when no client is connected.
	 */
	public int[] getClientIds() {
		if (this.clients.size() != 0) {
			int[] ids = new int[this.clients.size()];
			for (int i = 0; i < this.clients.size(); i++) {
				ids[i] = ((SocketDevice) this.clients.get(i)).deviceId;
			}
			return ids;
		}
		return null;
	}

	/**
	 * Repeat calls only log, because the server is built once. startHandlerThread must run before
	 * anything calls enqueue or acceptConnection, since both use the handler it creates.
	 */
	public void start() {
		startHeartbeat();
		if (this.server != null)
			Logger.info("RCManager", "Network service has started");
		else {
			Logger.info("RCManager", "start Network service");
			this.server = new RcServer(18899, new ServerListener(this));
			this.server.start();
			this.server.startHandlerThread();
		}
	}

	/**
	 * Sends a new heartbeat by UDP to port 18899 on each client's address, queued on the server's
	 * handler thread; start() must have run.
	 */
	public void broadcast() {
		Iterator it = this.clients.iterator();
		while (it.hasNext()) {
			SocketDevice client = (SocketDevice) it.next();
			Packet packet = Packet.create(Pipe.UDP,
					new InetSocketAddress(client.address.getAddress(), 18899),
					PacketCodec.buildHeartbeat());

			this.server.enqueue(packet);
		}
	}

	public void clearListener() {
		this.listener = null;
	}
	
	/**
	 * The heartbeat thread must already exist; start() creates it through startHeartbeat.
	 */
	public void stopHeartbeat() {
		this.heartbeat.stopHeartbeat();
	}
}
