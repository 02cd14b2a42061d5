/*
 * Supplies packets to a reader one call at a time; TCPServer implements it.
 */
package com.talsavia.ptsdk.remote;

public interface MessageSource
{
  Packet nextPacket();
}
