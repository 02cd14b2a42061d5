package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.core.control.BindingEvent;

/**
 * One entry of the game's key map: the event it builds and its target (a key code, a point, or a
 * stick's centre and radius).
 */
public class KeyBinding {
	public BindingEvent event;
	public int[] target;

	public KeyBinding(BindingEvent event, int[] target) {
		this.event = event;
		this.target = target;
	}
}
