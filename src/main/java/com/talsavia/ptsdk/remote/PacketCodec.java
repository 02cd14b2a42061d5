/*
 * Builds and parses the byte frames exchanged with remote peers. Each frame starts with a 4-byte
 * length counting the bytes after it; byte 4 is tested by isLinkPacket (1), isInputPacket (2) and
 * isCommandPacket (3), byte 9 holds a subtype and byte 10 a further kind. Several predicates test
 * the same byte for the same value, for example isGamepadKey, isTouchTap and isMouseMove, so a
 * predicate's answer only means something once the class and subtype bytes have been checked.
 */
package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.ByteUtil;
import com.talsavia.ptsdk.util.Logger;

public class PacketCodec
{
  /**
   * The stored length leaves out its own 4 bytes, so a prefix of 6 gives a whole-frame length of
   * 10, as buildHeartbeat produces.
   */
  public static final int readPayloadLength(byte[] data, int start) { return ByteUtil.readInt(data, start) + 4; }

  public static final boolean isLinkPacket(byte[] data) { return data[4] == 1; }

  /**
   * Makes a 10-byte frame: prefix 6 (10 minus 4), byte 4 set to 3 and byte 9 set to 3; every other
   * byte stays zero.
   */
  public static final byte[] buildHeartbeat() { byte[] header = new byte[10];
    ByteUtil.writeInt(6, header, 0);
    header[4] = 3;
    header[9] = 3;
    return header;
  }

  /**
   * Lays out a 210-byte frame: prefix 206, appId at 10, platform at 14, then ip, serverAddr and
   * port at 18, 82 and 146, each in a 64-byte slot whose unused bytes stay zero; each string's
   * default-charset bytes must fit its slot.
   */
  public static final byte[] buildInfoPacket(int appId, int platform, String ip, String serverAddr, String port) { byte[] packet = new byte[210];
    ByteUtil.writeInt(206, packet, 0);
    packet[4] = 1;
    packet[9] = 3;

    ByteUtil.writeInt(appId, packet, 10);
    ByteUtil.writeInt(platform, packet, 14);

    ByteUtil.putBytes(packet, ip.getBytes(), 18, ip.getBytes().length);
    ByteUtil.putBytes(packet, serverAddr.getBytes(), 82, serverAddr.getBytes().length);
    ByteUtil.putBytes(packet, port.getBytes(), 146, port.getBytes().length);

    return packet; }

  public static final boolean isCommandPacket(byte[] data) { return data[4] == 3; }

  public static final boolean isMouseInput(byte[] data) { return data[9] == 4; }

  public static final boolean isGamepadKey(byte[] data) { return data[10] == 1; }

  public static final boolean isGamepadStick(byte[] data) { return data[10] == 2; }

  public static final boolean isInfoRequest(byte[] data) { return data[9] == 1; }

  public static final boolean isTouchTap(byte[] data) { return data[10] == 1; }

  public static final boolean isMultiTouch(byte[] data) { return data[10] == 2; }

  public static final boolean isMouseMove(byte[] data) { return data[10] == 1; }

  public static final boolean isHeartbeat(byte[] data) { return data[9] == 2; }

  public static final boolean isMouseClick(byte[] data) { return data[10] == 2; }

  public static final boolean isConnectCommand(byte[] data) { return data[9] == 1; }

  public static final boolean isResourceRequest(byte[] data) { return data[9] == 2; }

  public static final boolean isInputPacket(byte[] data) { return data[4] == 2; }

  // Null when the point count is not positive or the data holds fewer points.
  public static final int[][] parseMultiTouchPoints(byte[] data, int deviceId) { Logger.debug("MessageHelper", "getCtlTouchMultiPoint:data=" + Logger.bytesToString(data));
    byte count = data[12];
    // count is a signed byte, so stored values above 127 read as negative and give null; with
    // count 2 the data must hold at least 13 + 2 * 12 = 37 bytes.
    if (count <= 0 || 13 + count * 12 > data.length)
      return null;
    // Row 0 holds only the byte at offset 11, in its first slot; rows 1 to 3 hold the three ints
    // of each 12-byte point, with deviceId added to row 1.
    int[][] points = new int[4][count];
    points[0][0] = data[11];

    for (int j = 1; j < 4; j++)
      for (int k = 0; k < count; k++) {
        if (j == 1)
          points[j][k] = (deviceId + ByteUtil.readInt(data, 13 + k * 12 + (j - 1) * 4));
        else {
          points[j][k] = ByteUtil.readInt(data, 13 + k * 12 + (j - 1) * 4);
        }
      }

    return points; }

  public static final boolean isDisconnectCommand(byte[] data) { return data[9] == 3; }

  public static final boolean isExitCommand(byte[] data) { return data[9] == 4; }

  public static final int readGamepadCode(byte[] data) { return ByteUtil.readInt(data, 11); }

  public static final boolean isGamepadInput(byte[] data) { return data[9] == 2; }

  public static final int readGamepadAction(byte[] data) { return ByteUtil.readInt(data, 15); }

  public static final float[] readStickOffsets(byte[] data) { return new float[] { ByteUtil.readFloat(data, 15), ByteUtil.readFloat(data, 19) }; }

  // Only the first three entries of the returned array are filled.
  public static final int[] readTouchTap(byte[] data) { int[] values = new int[23];
    values[0] = ByteUtil.readInt(data, 11);
    values[1] = ByteUtil.readInt(data, 15);
    values[2] = ByteUtil.readInt(data, 19);
    return values; }

  public static final boolean isTouchInput(byte[] data) { return data[9] == 3; }

  public static final int[] readMouseOffsets(byte[] data) { return new int[] { ByteUtil.readInt(data, 11),
      ByteUtil.readInt(data, 15) }; }

  public static final int[] readMouseClick(byte[] data) { return new int[] { ByteUtil.readInt(data, 11),
      ByteUtil.readInt(data, 15) }; }
}
