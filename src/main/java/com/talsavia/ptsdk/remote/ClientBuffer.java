/*
 * Holds one TCP client's received bytes; offset marks where unconsumed data starts.
 */
package com.talsavia.ptsdk.remote;

import java.nio.ByteBuffer;

class ClientBuffer
{
  ByteBuffer buffer;
  public int offset;
  final TCPServer owner;

  public ClientBuffer(TCPServer owner)
  {
    this.owner = owner;
    this.buffer = ByteBuffer.allocate(20480);
  }
}
