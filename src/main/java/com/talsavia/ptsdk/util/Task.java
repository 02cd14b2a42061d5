package com.talsavia.ptsdk.util;

/**
 * A piece of work run by the {@link TaskQueue}.
 */
public interface Task {
	void run();
}
