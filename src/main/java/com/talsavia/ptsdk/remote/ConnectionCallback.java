package com.talsavia.ptsdk.remote;

public abstract interface ConnectionCallback {
	public abstract void onClientConnected();

	public abstract void onClientDisconnected();
}
