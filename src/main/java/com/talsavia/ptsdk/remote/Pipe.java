/*
 * Wraps a connection endpoint tagged by transport: for TCP the target must be a SocketChannel and
 * for UDP an InetSocketAddress, since the casts fail otherwise. A Pipe from the no-argument
 * constructor has type 0, so getRemoteAddress returns null and toString the unknown text.
 */
package com.talsavia.ptsdk.remote;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

public class Pipe {
    public static final int TCP = 1;
    public static final int UDP = 2;
    public int type = 0;
    public Object target = null;

    public Pipe() {

    }

    private Pipe(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public static Pipe create(int type, Object target) {
        return new Pipe(type, target);
    }

    public InetAddress getRemoteAddress() {
        if (this.type == TCP) {
            return ((SocketChannel) this.target).socket().getInetAddress();
        } else if (this.type == UDP) {
            return ((InetSocketAddress) this.target).getAddress();
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        if (this.type == TCP) {
            SocketAddress socketAddr = ((SocketChannel) this.target).socket().getRemoteSocketAddress();
            // An unconnected TCP channel has no remote address and falls through to the unknown
            // text.
            if (socketAddr != null) {
                return "TCP@" + socketAddr;
            }
        } else if (this.type == UDP) {
            return "UDP@" + this.target;
        }
        return "UnKnown Pipe Type!!";
    }
}
