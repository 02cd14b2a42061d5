package com.talsavia.ptsdk.core.event;

/**
 * An entry of the input profile: a gamepad code and what happened to it.
 */
public class ProfileEvent {
	public int code;
	public int action;
	public long time;
}
