package com.talsavia.ptsdk.util;

import java.util.LinkedList;

/**
 * A queue of {@link Task}s run by up to n "PTTask" worker threads, which end when the queue is
 * empty; {@link #start()} starts the missing workers again.
 */
public class TaskQueue {
	private static final String TAG = "TaskQueue";
	private static TaskQueue instance;

	private final LinkedList<Task> queue = new LinkedList<Task>();
	private int threadCount = 1;
	private int running;

	public static synchronized TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}

	public synchronized void setThreadCount(int n) {
		threadCount = n < 1 ? 1 : n;
	}

	public synchronized void add(Task t) {
		queue.add(t);
	}

	/** Starts workers until n are running. */
	public synchronized void start() {
		while (running < threadCount) {
			running++;
			new Worker().start();
		}
	}

	/** Takes the next task, or, when there is none, counts the calling worker as ended. */
	private synchronized Task next() {
		Task t = queue.poll();
		if (t == null) {
			running--;
		}
		return t;
	}

	private class Worker extends Thread {
		Worker() {
			super("PTTask");
		}

		@Override
		public void run() {
			Task t;
			while ((t = next()) != null) {
				try {
					t.run();
				} catch (Throwable e) {
					Logger.warn(TAG, "Task " + t + " failed: " + e);
				}
			}
		}
	}
}
