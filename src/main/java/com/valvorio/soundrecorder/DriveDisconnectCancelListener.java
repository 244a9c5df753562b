/*
 * Cancel button of a Drive disconnect dialog in RecordingsPrefsActivity. Pressing it only closes
 * the dialog, so the Drive connection is left as it was.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

/**
 * Dialog button handler that only closes the dialog it belongs to.
 */
class DriveDisconnectCancelListener implements DialogInterface.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	
	DriveDisconnectCancelListener(RecordingsPrefsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
