/*
 * Static helpers that pack and unpack 32-bit values at a given offset, highest byte first;
 * readFloat reuses readInt and reinterprets its bits.
 */
package com.talsavia.ptsdk.util;

/**
 * Reads and writes the remote-control wire format's numbers, all big-endian.
 */
public class ByteUtil {

	public static int readInt(byte[] data, int offset) {
		// Each byte is masked with 0xff so a negative byte does not sign-extend; the bytes 0, 0,
		// 0, 15 give 15.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static void writeInt(int value, byte[] buf, int offset) {
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	public static void putBytes(byte[] dst, byte[] src, int offset, int length) {
		System.arraycopy(src, 0, dst, offset, length);
	}

	public static float readFloat(byte[] data, int offset) {
		return Float.intBitsToFloat(readInt(data, offset));
	}
}
