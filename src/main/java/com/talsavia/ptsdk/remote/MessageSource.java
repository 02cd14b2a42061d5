package com.talsavia.ptsdk.remote;

public abstract interface MessageSource
{
  public abstract Packet nextPacket();
}
