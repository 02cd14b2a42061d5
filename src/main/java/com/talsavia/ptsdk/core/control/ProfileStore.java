/*
 * Holds a process-wide singleton queue that translators add ProfileEvent objects to. The
 * concurrent queue lets any thread enqueue without locking.
 */
package com.talsavia.ptsdk.core.control;

import com.talsavia.ptsdk.core.event.ProfileEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects the profile events that the translators queue.
 */
public class ProfileStore {
	private static ProfileStore instance;
	private final ConcurrentLinkedQueue<ProfileEvent> events = new ConcurrentLinkedQueue<ProfileEvent>();

	public static synchronized ProfileStore getInstance() {
		if (instance == null) {
			instance = new ProfileStore();
		}
		return instance;
	}

	public void enqueue(ProfileEvent event) {
		events.add(event);
	}
}
