/*
 * Reads length-prefixed frames from TCP peers through one selector and hands them out one at a
 * time via nextPacket. A nonzero port makes a non-blocking listening server; port 0 instead opens
 * a blocking SocketChannel that serves as the default send target. Each accepted peer has a
 * ClientBuffer whose bytes between offset and limit are received but not yet consumed. nextPacket
 * first tries to cut a complete frame from any buffer and selects and reads only when none is
 * ready, so a call returns a ready frame, a packet for a new connection, or null, including after
 * it has read bytes.
 */
package com.talsavia.ptsdk.remote;

import android.util.Log;

import com.talsavia.ptsdk.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TCPServer
  implements MessageSource
{
  private final String tag = "TCPServer";
  private final int bufferSize = 20480;
  private Selector selector;
  private ServerSocketChannel serverChannel;
  private SocketChannel clientChannel;
  private ByteBuffer writeBuffer;
  /**
   * Holds the same channels as the keys of clientBuffers; closeChannel removes a channel from
   * both.
   */
  private ArrayList clientChannels = new ArrayList();

  private HashMap clientBuffers = new HashMap();

  /**
   * One Packet object is reused for every frame; its data and target are replaced on each call, so
   * a caller must finish with a frame before asking for the next.
   */
  private Packet pendingPacket = null;

  public TCPServer(int port) {
    this.writeBuffer = ByteBuffer.allocate(bufferSize);
    if (port != 0)
    {
      bindServer(port);
    }
    else {
      connectClient();
    }

    this.pendingPacket = new Packet();
    this.pendingPacket.header.type = Pipe.TCP;
  }

  private boolean bindServer(int serverPort)
  {
    boolean success = true;
    try {
      this.selector = Selector.open();
      this.serverChannel = ServerSocketChannel.open();
      this.serverChannel.configureBlocking(false);
      ServerSocket tcpServer = this.serverChannel.socket();

      tcpServer.bind(new InetSocketAddress(serverPort));
      tcpServer.setReuseAddress(true);
      this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
    } catch (IOException e) {
      e.printStackTrace();
      this.serverChannel = null;
      success = false;
    }

    return success;
  }

  private boolean connectClient() {
    boolean success = true;
    try {
      this.selector = Selector.open();
      this.clientChannel = SocketChannel.open();
      this.clientChannel.configureBlocking(true);
    } catch (IOException e) {
      e.printStackTrace();
      this.clientChannel = null;
      success = false;
    }

    return success;
  }

  private Packet readPendingPacket()
  {
    Iterator it = this.clientBuffers.entrySet().iterator();
    ClientBuffer clientBuffer = null;
    byte[] header = new byte[4];
    Packet pkt = null;

    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      clientBuffer = (ClientBuffer)entry.getValue();
      int pendingData = clientBuffer.buffer.limit() - clientBuffer.offset;

      // Position 0 means the buffer was cleared and nothing has been read into it since, so its
      // limit still equals capacity and pendingData means nothing.
      if (clientBuffer.buffer.position() == 0) {
        continue;
      }
      Logger.debug("TCPServer", entry.getKey() + ": Pendding data length:" + pendingData);

      // At least one byte beyond the 4-byte prefix is needed; a fully consumed buffer is reset so
      // it is skipped until more data arrives.
      if (pendingData <= 4) {
        if (pendingData == 0) {
          clientBuffer.offset = 0;
          clientBuffer.buffer.clear();
        }
        continue;
      }

      clientBuffer.buffer.position(clientBuffer.offset);

      clientBuffer.buffer.get(header, 0, 4);

      // Stepping back leaves the prefix in place, so the copied frame includes it.
      clientBuffer.buffer.position(clientBuffer.buffer.position() - 4);

      int nextPayloadLength = PacketCodec.readPayloadLength(header, 0);

      Logger.debug("TCPServer", entry.getKey() + ": NextEventLength:" + nextPayloadLength);

      // A prefix that is negative, or that would need more than the 20480-byte buffer, can never
      // be met, so all pending bytes for this peer are dropped.
      if ((nextPayloadLength < 4) || (nextPayloadLength > clientBuffer.buffer.capacity())) {
        Logger.warn("TCPServer", entry.getKey() + ": Invalid event length, discarding pending data");
        clientBuffer.offset = 0;
        clientBuffer.buffer.clear();
        continue;
      }

      if (pendingData < nextPayloadLength)
      {
        continue;
      }

      // Example: prefix 6 gives length 10; with 25 bytes pending, 10 are copied, offset moves on
      // by 10 and 15 remain for the next call.
      this.pendingPacket.data = new byte[nextPayloadLength];

      clientBuffer.buffer.get(this.pendingPacket.data, 0, nextPayloadLength);

      this.pendingPacket.header.target = entry.getKey();

      clientBuffer.offset = clientBuffer.buffer.position();

      pkt = this.pendingPacket;

      break;
    }

    return pkt;
  }

  @Override
  public Packet nextPacket()
  {
    Packet packet = readPendingPacket();
    if (packet == null) {
      try {
        // Blocks until a channel is ready or wakeup is called; a zero result returns null.
        int selectKeys = this.selector.select();
        if (selectKeys != 0) {

          Log.e("TCPServer", "Select = " + selectKeys);

          ClientBuffer clientBuffer = null;
          SocketChannel channel = null;

          Set selectedKeys = this.selector.selectedKeys();
          Iterator it = selectedKeys.iterator();

          while (it.hasNext()) {
            SelectionKey key = (SelectionKey)it.next();
            it.remove();
            if (!key.isReadable()) {
              if (key.isAcceptable())
              {
                SocketChannel socketChannel = ((ServerSocketChannel)key.channel()).accept();

                socketChannel.configureBlocking(false);
                socketChannel.register(this.selector, SelectionKey.OP_READ);

                this.clientChannels.add(socketChannel);
                this.clientBuffers.put(socketChannel, new ClientBuffer(this));
                Logger.debug("TCPServer", "A new TCP client connected!!");

                // A new connection is returned as a packet with no data, before any bytes are read
                // from it.
                return Packet.create(Pipe.TCP, socketChannel, null);
              }

              continue;
            }

            channel = (SocketChannel)key.channel();
            clientBuffer = (ClientBuffer)this.clientBuffers.get(channel);

            if (clientBuffer == null) {
              Log.e("TCPServer", "PenddingData = null !!!");
            } else
            {

              if (channel.socket().isClosed()) {
                Logger.warn("TCPServer", "Peer closed");
              }
              key.interestOps(SelectionKey.OP_READ);

              // Move the pending bytes (offset to limit) to the front and append after them.
              if (clientBuffer.buffer.limit() != clientBuffer.buffer.capacity()) {
                clientBuffer.buffer.position(clientBuffer.offset);
                clientBuffer.buffer.compact();
                clientBuffer.offset = 0;
              }
              int numBytesRead;
              try {
                numBytesRead = channel.read(clientBuffer.buffer);
              } catch (IOException e) {
                // A reset connection is closed as at its end, so that it is not selected again.
                numBytesRead = -1;
              }
              Logger.debug("TCPServer", channel + ":Read Len======" + numBytesRead);
              if (numBytesRead == 0) {

                break;
              }
              if (numBytesRead < 0) {
                // Cancelling the key and closing the channel drop the peer from the selector and
                // from both collections.
                key.cancel();
                closeChannel(channel);

                break;
              }

              // Setting limit to the end of the data restores the rule that offset to limit holds
              // the unconsumed bytes; frames are cut from them by readPendingPacket on a later
              // call, so this pass returns null.
              clientBuffer.buffer.limit(clientBuffer.buffer.position());
            }
          }
        } } catch (Exception e) { e.printStackTrace(); }

    }

    return packet;
  }

  public void sendPacket(Packet packet) {
    SocketChannel target = null;
    // A packet without a target goes to the channel opened in client mode; in server mode that
    // channel is null and nothing is sent.
    if (packet.header.target == null)
      target = this.clientChannel;
    else {
      target = (SocketChannel)packet.header.target;
    }
    if (target != null)
      writeBytes(target, packet.data);
  }

  public void closeChannel(SocketChannel channel)
  {
    try {
      channel.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.clientChannels.remove(channel);
    this.clientBuffers.remove(channel);
  }

  public void writeBytes(SocketChannel channel, byte[] data) {
    // All writes share one 20480-byte buffer, so calls must not overlap, and data longer than that
    // makes put throw BufferOverflowException.
    this.writeBuffer.clear();
    this.writeBuffer.put(data);
    this.writeBuffer.flip();
    try {
      channel.write(this.writeBuffer);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void closeAll()
  {
    // closeChannel removes from clientChannels, so iterate over a copy
    Iterator it = new ArrayList(this.clientChannels).iterator();
    while (it.hasNext()) {
      closeChannel((SocketChannel)it.next());
    }
    if (this.serverChannel != null)
    {
      // Only the server's key is cancelled here, and the selector is closed only in server mode
      // because this block needs serverChannel.
      it = this.selector.keys().iterator();
      while (it.hasNext()) {
        SelectionKey key = (SelectionKey)it.next();
        if (this.serverChannel != key.channel())
          continue;
        key.cancel();

        try {
          this.serverChannel.close();
          // Closing the selector completes the channels' close, which frees the port.
          this.selector.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        break;
      }
    }
    Logger.debug("TCPServer", "TCP Server Socket Channel is closed");
  }

  public void wakeup()
  {
    // Makes a select blocked in nextPacket return at once, so that call yields null.
    this.selector.wakeup();
  }
}
