/*
 * Positive button of the quit dialog: it kills the app's own process at once, so nothing after
 * this call runs.
 */
package com.talsavia.ptsdk.emu;

import android.content.DialogInterface;
import android.os.Process;

class QuitConfirmListener implements DialogInterface.OnClickListener {
	final PEInterface owner;

	QuitConfirmListener(final PEInterface pe) {
		owner = pe;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Process.killProcess(Process.myPid()); // 被迫退出
	}
}
