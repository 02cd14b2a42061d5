package com.talsavia.ptsdk.core.event;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * What a translator hands to redispatchEvent: type 1 a key event, 2 a touch, 4 a generic motion
 * event, 12 and 13 a touch sequence.
 */
public class TranslatedEvent {
	public int type;
	public KeyEvent keyEvent;
	public MotionEvent motionEvent;
	public MotionEvent[] motionEvents;

	/** motion is a MotionEvent, a MotionEvent[] (types 12, 13) or null. */
	public TranslatedEvent(int type, Object motion, KeyEvent keyEvent) {
		this.type = type;
		this.keyEvent = keyEvent;
		if (motion instanceof MotionEvent[]) {
			this.motionEvents = (MotionEvent[]) motion;
		} else {
			this.motionEvent = (MotionEvent) motion;
		}
	}
}
