/*
 * Thin static wrappers over android.util.Log that prefix every tag with "PTSDK.". Several methods
 * are aliases: log, i and info log at info level, d and debug at debug level, plus warn and e. Two
 * helpers turn byte and int arrays into text.
 */
package com.talsavia.ptsdk.util;

import android.util.Log;
import android.view.InputEvent;

import java.util.Arrays;

/**
 * The SDK's log, over android.util.Log.
 */
public class Logger {
	private static final String PREFIX = "PTSDK.";

	public static void init() {
		Log.i(PREFIX + "Logger", "log started");
	}

	public static void log(String tag, String msg) {
		Log.i(PREFIX + tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(PREFIX + tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(PREFIX + tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(PREFIX + tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(PREFIX + tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(PREFIX + tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(PREFIX + tag, msg);
	}

	public static void logEvent(String tag, InputEvent event, String extra) {
		Log.d(PREFIX + tag, event + (extra != null ? " " + extra : ""));
	}

	public static String bytesToString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// A Byte argument to %x prints as unsigned two-digit hex, so {1, -1} becomes "01 ff"
			// once the trailing space is trimmed.
			sb.append(String.format("%02x ", b));
		}
		return sb.toString().trim();
	}

	public static String format(int[] values) {
		return Arrays.toString(values);
	}
}
