/*
 * RcManager calls this after a phone client is added to or removed from its client list.
 */
package com.talsavia.ptsdk.remote;

public interface ConnectionCallback {
	void onClientConnected();

	void onClientDisconnected();
}
