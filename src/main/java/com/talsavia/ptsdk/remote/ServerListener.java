package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.Logger;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

class ServerListener implements ServerCallback
{
  final RcManager manager;

  ServerListener(RcManager paramRcManager)
  {
    this.manager = paramRcManager;
  }

  @Override
  public void onEvent(int paramInt, Object paramObject)
  {
    if (paramInt == 2) {
      this.manager.startHeartbeat();
      InetAddress localInetAddress = ((SocketChannel)paramObject).socket().getInetAddress();

      this.manager.addClient(localInetAddress, (SocketChannel)paramObject);
    }
    else if (paramInt == 3)
    {
      Logger.debug("RCManager", "Client disconnected: " + ((SocketChannel)paramObject).socket().getInetAddress());
    }
  }

  @Override
  public void onPacket(Packet paramPacket)
  {
    Logger.debug("RCManager", "Received data from " + paramPacket.header.toString());
    this.manager.dispatchPacket(paramPacket);
  }
}
