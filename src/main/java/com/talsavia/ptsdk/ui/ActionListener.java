package com.talsavia.ptsdk.ui;

/**
 * Told when the player confirms (OK, Enter or a gamepad button) on an overlay.
 */
public interface ActionListener {
	void onConfirm();
}
