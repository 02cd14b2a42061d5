/*
 * Static helpers that build synthesized input events, using the current uptime as both down time
 * and event time. They make gamepad key events, single-pointer joystick moves carrying X and Y
 * axes, and touch arrays delegated to TouchEventFactory.
 */
package com.talsavia.ptsdk.core;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Builds the synthesized key, stick and touch events of the remote controls.
 */
public class EventFactory {

	public static KeyEvent createKey(int dev, int code, int action) {
		long now = SystemClock.uptimeMillis();
		// Repeat, meta state and scan code are 0, and dev becomes the event's device id.
		return new KeyEvent(now, now, action, code, 0, 0, dev, 0, 0, InputDevice.SOURCE_GAMEPAD);
	}

	public static MotionEvent createStick(int id, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
		// Always ACTION_MOVE with one pointer; id is used as the device id and the source is the
		// joystick.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, id,
				0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	/** One touch of the given touch stream (id) at x,y. */
	public static MotionEvent[] createTouch(int id, int x, int y, int action) {
		// Wrapped in a one-element array, so callers that dispatch sequences also take single
		// touches.
		return new MotionEvent[] { TouchEventFactory.createEvent(id, x, y, action) };
	}
}
