/*
 * Pairs a payload with a Pipe header that records the transport type and the target or remote
 * address.
 */
package com.talsavia.ptsdk.remote;

public class Packet {
	public byte[] data;
	public Pipe header = new Pipe();

	public static Packet create(int type, Object target, byte[] data) {
		Packet packet = new Packet();
		packet.header = Pipe.create(type, target);
		packet.data = data;
		return packet;
	}
}
