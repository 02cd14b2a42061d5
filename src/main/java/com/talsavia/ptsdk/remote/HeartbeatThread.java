package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.core.input2.SocketDevice;
import com.talsavia.ptsdk.util.Logger;

import java.util.Iterator;

class HeartbeatThread extends Thread
{
  private volatile boolean running = true;
  final RcManager manager;

  public HeartbeatThread(RcManager paramRcManager)
  {
    super("PTHB");
    this.manager = paramRcManager;
  }

  public void stopHeartbeat()
  {
    this.running = false;
  }

  @Override
  public void run()
  {
    while (this.running) {
      try {
        Thread.sleep(2000L);
      } catch (InterruptedException localInterruptedException) {
        localInterruptedException.printStackTrace();
      }
      if ((!this.manager.enabled) && (this.manager.clients.size() == 0)) break;
      Iterator localIterator = this.manager.clients.iterator();
      while (localIterator.hasNext()) {
        SocketDevice localSocketDevice = (SocketDevice)localIterator.next();
        localSocketDevice.timeout -= 2000L;
        if (localSocketDevice.timeout < 0L) {
          this.manager.removeClient(localSocketDevice.address.getAddress());
          Logger.debug("HeartbeatThread", String.format("Client[%s] no response long time, remove it. Connected(%d)", new Object[] { localSocketDevice.address.getAddress(), Integer.valueOf(this.manager.clients.size()) }));
          break;
        }
      }
    }
    Logger.debug("HeartbeatThread", "HeartbeatThread die");
    this.manager.heartbeat = null;
    this.manager.stopServer();
  }
}
