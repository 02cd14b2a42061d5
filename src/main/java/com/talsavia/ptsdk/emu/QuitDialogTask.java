/*
 * Builds a fresh quit dialog on each run, then shows it.
 */
package com.talsavia.ptsdk.emu;

class QuitDialogTask implements Runnable {
	final PEInterface owner;

	QuitDialogTask(final PEInterface pe) {
		owner = pe;
	}

	@Override
	public void run() {
		owner.buildQuitDialog();
		owner.mQuitDialog.show();
	}
}
