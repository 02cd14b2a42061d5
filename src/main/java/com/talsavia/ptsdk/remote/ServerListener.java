/*
 * Forwards server callbacks to RcManager: event 2 starts the heartbeat and passes the
 * SocketChannel target with its remote address to addClient, event 3 only logs, and each packet
 * goes to dispatchPacket.
 */
package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.Logger;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

class ServerListener implements ServerCallback
{
  final RcManager manager;

  ServerListener(RcManager manager)
  {
    this.manager = manager;
  }

  @Override
  public void onEvent(int event, Object target)
  {
    // Events other than 2 and 3 are ignored.
    if (event == 2) {
      this.manager.startHeartbeat();
      InetAddress address = ((SocketChannel)target).socket().getInetAddress();

      this.manager.addClient(address, (SocketChannel)target);
    }
    else if (event == 3)
    {
      Logger.debug("RCManager", "Client disconnected: " + ((SocketChannel)target).socket().getInetAddress());
    }
  }

  @Override
  public void onPacket(Packet packet)
  {
    Logger.debug("RCManager", "Received data from " + packet.header.toString());
    this.manager.dispatchPacket(packet);
  }
}
