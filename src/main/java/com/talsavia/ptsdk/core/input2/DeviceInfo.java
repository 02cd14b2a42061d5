/*
 * Base device record; type defaults to 0, GamepadDevice sets 1, SocketDevice sets 2.
 */
package com.talsavia.ptsdk.core.input2;

public class DeviceInfo {
	public int deviceId;
	public int type = 0;
	public String name;
}
