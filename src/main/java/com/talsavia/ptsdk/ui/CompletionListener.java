package com.talsavia.ptsdk.ui;

/**
 * Told when the player leaves the upgrade's progress or error view to go on.
 */
public interface CompletionListener {
	void onFinished();
}
