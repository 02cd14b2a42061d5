/*
 * Dialog button handler that only cancels the dialog it belongs to; it is the quit dialog's
 * negative button.
 */
package com.talsavia.ptsdk.emu;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final PEInterface owner;

	CancelDialogListener(final PEInterface pe) {
		owner = pe;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.cancel();
	}
}
