/*
 * Every two seconds, lowers each client's timeout by 2000 and removes the first client whose
 * timeout drops below zero, ending that tick's scan, so at most one client goes per tick. The loop
 * ends when stopHeartbeat is called or the manager is disabled with no clients; the thread then
 * clears manager.heartbeat and stops the server.
 */
package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.core.input2.SocketDevice;
import com.talsavia.ptsdk.util.Logger;

import java.util.Iterator;

class HeartbeatThread extends Thread
{
  private volatile boolean running = true;
  final RcManager manager;

  public HeartbeatThread(RcManager manager)
  {
    super("PTHB");
    this.manager = manager;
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
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if ((!this.manager.enabled) && (this.manager.clients.size() == 0)) break;
      Iterator it = this.manager.clients.iterator();
      while (it.hasNext()) {
        SocketDevice client = (SocketDevice)it.next();
        // Example: a timeout of 5000 becomes 3000, then 1000, then -1000 on the third tick, so
        // that client is removed after about six seconds.
        client.timeout -= 2000L;
        if (client.timeout < 0L) {
          this.manager.removeClient(client.address.getAddress());
          Logger.debug("HeartbeatThread", String.format("Client[%s] no response long time, remove it. Connected(%d)", client.address.getAddress(), this.manager.clients.size()));
          break;
        }
      }
    }
    Logger.debug("HeartbeatThread", "HeartbeatThread die");
    this.manager.heartbeat = null;
    this.manager.stopServer();
  }
}
