package com.talsavia.ptsdk.remote;

import com.talsavia.ptsdk.util.ByteUtil;
import com.talsavia.ptsdk.util.Logger;

import java.lang.reflect.Array;

public class PacketCodec
{
  public static final int readPayloadLength(byte[] data, int start) { return ByteUtil.readInt(data, start) + 4; }

  public static final boolean isHeaderType1(byte[] data) { return data[4] == 1; }

  public static final byte[] buildHeartbeat() { byte[] header = new byte[10];
    ByteUtil.writeInt(6, header, 0);
    header[4] = 3;
    header[9] = 3;
    return header;
  }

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

  public static final boolean isHeaderType3(byte[] data) { return data[4] == 3; }

  public static final boolean isSubType4(byte[] data) { return data[9] == 4; }

  public static final boolean isDetailType1(byte[] data) { return data[10] == 1; }

  public static final boolean isDetailType2(byte[] data) { return data[10] == 2; }

  public static final boolean isSubType1(byte[] data) { return data[9] == 1; }

  public static final boolean isDetailType1Alt(byte[] data) { return data[10] == 1; }

  public static final boolean isDetailType2Alt(byte[] data) { return data[10] == 2; }

  public static final boolean isDetailType1Alt2(byte[] data) { return data[10] == 1; }

  public static final boolean isSubType2(byte[] data) { return data[9] == 2; }

  public static final boolean isDetailType2Alt2(byte[] data) { return data[10] == 2; }

  public static final boolean isSubType1Alt(byte[] data) { return data[9] == 1; }

  public static final boolean isSubType2Alt(byte[] data) { return data[9] == 2; }

  public static final boolean isHeaderType2(byte[] data) { return data[4] == 2; }

  // Null when the point count is not positive or the data holds fewer points.
  public static final int[][] parseMultiTouchPoints(byte[] data, int value2) { Logger.debug("MessageHelper", "getCtlTouchMultiPoint:data=" + Logger.bytesToString(data));
    byte count = data[12];
    if (count <= 0 || 13 + count * 12 > data.length)
      return null;
    int[][] points = (int[][])Array.newInstance(Integer.TYPE, new int[] { 4, count });
    points[0][0] = data[11];

    for (int j = 1; j < 4; j++)
      for (int k = 0; k < count; k++) {
        if (j == 1)
          points[j][k] = (value2 + ByteUtil.readInt(data, 13 + k * 12 + (j - 1) * 4));
        else {
          points[j][k] = ByteUtil.readInt(data, 13 + k * 12 + (j - 1) * 4);
        }
      }

    return points; }

  public static final boolean isSubType3(byte[] data) { return data[9] == 3; }

  public static final boolean isSubType3Alt(byte[] data) { return data[9] == 3; }

  public static final boolean isSubType4Alt(byte[] data) { return data[9] == 4; }

  public static final int readIntAt11(byte[] data) { return ByteUtil.readInt(data, 11); }

  public static final boolean isSubType2Alt2(byte[] data) { return data[9] == 2; }

  public static final int readIntAt15(byte[] data) { return ByteUtil.readInt(data, 15); }

  public static final float[] readFloatPair(byte[] data) { return new float[] { ByteUtil.readFloat(data, 15), ByteUtil.readFloat(data, 19) }; }

  // Only the first three entries of the returned array are filled.
  public static final int[] readIntTriple(byte[] data) { int[] values = new int[23];
    values[0] = ByteUtil.readInt(data, 11);
    values[1] = ByteUtil.readInt(data, 15);
    values[2] = ByteUtil.readInt(data, 19);
    return values; }

  public static final boolean isSubType3Alt2(byte[] data) { return data[9] == 3; }

  public static final int[] readIntPairAt11(byte[] data) { return new int[] { ByteUtil.readInt(data, 11),
      ByteUtil.readInt(data, 15) }; }

  public static final int[] readIntPairAt11Copy(byte[] data) { return new int[] { ByteUtil.readInt(data, 11),
      ByteUtil.readInt(data, 15) }; }
}
