package com.talsavia.ptsdk.remote;

public abstract interface ServerCallback {
	public abstract void onPacket(Packet paramPacket);

	public abstract void onEvent(int paramInt, Object paramObject);
}
