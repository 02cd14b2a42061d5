package com.talsavia.ptsdk.core.event;

/**
 * A gamepad input after mapping: a button (code, action, time) or a stick position (action,
 * down time, x, y in -1..1).
 */
public class GpEvent {
	public int code;
	public int action;
	public long time;
	public float x;
	public float y;

	public static GpEvent create(int code, int action, long time) {
		GpEvent event = new GpEvent();
		event.code = code;
		event.action = action;
		event.time = time;
		return event;
	}

	public static GpEvent create(int action, long downTime, float x, float y) {
		GpEvent event = new GpEvent();
		event.action = action;
		event.time = downTime;
		event.x = x;
		event.y = y;
		return event;
	}
}
