package com.talsavia.ptsdk.remote;

import java.nio.ByteBuffer;

class ClientBuffer
{
  ByteBuffer buffer;
  public int offset;
  final TCPServer owner;

  public ClientBuffer(TCPServer paramTCPServer)
  {
    this.owner = paramTCPServer;
    this.buffer = null;
    this.offset = 0;
    this.buffer = ByteBuffer.allocate(20480);
  }
}
