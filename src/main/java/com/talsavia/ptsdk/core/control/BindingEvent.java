package com.talsavia.ptsdk.core.control;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.TouchEventFactory;
import com.talsavia.ptsdk.core.event.GpEvent;
import com.talsavia.ptsdk.core.event.TranslatedEvent;

/**
 * Builds what a bound gamepad input becomes: a key (target {keyCode}), a tap (target {x, y}) or a
 * touch dragged round a stick's centre (target {x, y, radius}). One object per binding, reused.
 */
public class BindingEvent {
	public static final int KIND_KEY = 0;
	public static final int KIND_TAP = 1;
	public static final int KIND_STICK = 2;

	/** Device id of synthesized events, which the base activities pass on unchanged. */
	public static final int DEVICE_SYNTHESIZED = -2;

	private static final float STICK_DEAD_ZONE = 0.2f;

	public final int kind;
	public int[] target;
	public GpEvent gpEvent;

	private boolean stickDown;
	private int lastX;
	private int lastY;

	public BindingEvent(int kind) {
		this.kind = kind;
	}

	public TranslatedEvent build() {
		switch (kind) {
		case KIND_KEY:
			return new TranslatedEvent(1, null, new KeyEvent(gpEvent.time, gpEvent.time, gpEvent.action,
					target[0], 0, 0, DEVICE_SYNTHESIZED, 0));
		case KIND_TAP:
			int action = gpEvent.action == KeyEvent.ACTION_DOWN ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_UP;
			return new TranslatedEvent(2, TouchEventFactory.createEvent(target[0], target[1], action), null);
		default:
			return buildStick();
		}
	}

	private TranslatedEvent buildStick() {
		boolean centred = Math.abs(gpEvent.x) < STICK_DEAD_ZONE && Math.abs(gpEvent.y) < STICK_DEAD_ZONE;
		if (centred) {
			if (!stickDown) {
				return null;
			}
			stickDown = false;
			return new TranslatedEvent(2, TouchEventFactory.createEvent(lastX, lastY, MotionEvent.ACTION_UP), null);
		}
		lastX = target[0] + (int) (gpEvent.x * target[2]);
		lastY = target[1] + (int) (gpEvent.y * target[2]);
		MotionEvent move = TouchEventFactory.createEvent(lastX, lastY, MotionEvent.ACTION_MOVE);
		if (stickDown) {
			return new TranslatedEvent(2, move, null);
		}
		stickDown = true;
		return new TranslatedEvent(12, new MotionEvent[] {
				TouchEventFactory.createEvent(target[0], target[1], MotionEvent.ACTION_DOWN), move }, null);
	}
}
