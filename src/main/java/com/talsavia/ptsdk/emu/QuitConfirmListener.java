package com.talsavia.ptsdk.emu;

import android.content.DialogInterface;
import android.os.Process;

class QuitConfirmListener implements DialogInterface.OnClickListener {
	final PEInterface owner;

	QuitConfirmListener(final PEInterface pe) {
		owner = pe;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// This ends the process at once; no finish or lifecycle callbacks run.
		Process.killProcess(Process.myPid()); // 被迫退出
	}
}
