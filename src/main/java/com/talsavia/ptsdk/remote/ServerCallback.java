/*
 * Receives what the receiver threads read: packets with data through onPacket, and numbered events
 * with a target through onEvent.
 */
package com.talsavia.ptsdk.remote;

public interface ServerCallback {
	void onPacket(Packet packet);

	void onEvent(int event, Object target);
}
