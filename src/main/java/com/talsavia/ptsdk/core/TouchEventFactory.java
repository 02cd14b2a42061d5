/*
 * Builds one-finger touchscreen MotionEvents at integer screen coordinates, timed at the current
 * uptime. The public form uses device id 0; the package-private form lets EventFactory pass its
 * own id.
 */
package com.talsavia.ptsdk.core;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Builds single-pointer touch events at screen coordinates.
 */
public class TouchEventFactory {

	public static MotionEvent createEvent(int x, int y, int action) {
		return createEvent(0, x, y, action);
	}

	static MotionEvent createEvent(int deviceId, int x, int y, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		// Pointer id 0 on every event lets separate DOWN, MOVE and UP calls form one gesture.
		props[0].id = 0;
		props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].x = x;
		coords[0].y = y;
		coords[0].pressure = 1;
		coords[0].size = 1;
		return MotionEvent.obtain(now, now, action, 1, props, coords, 0, 0, 1, 1, deviceId, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
