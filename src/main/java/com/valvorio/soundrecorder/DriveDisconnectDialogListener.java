/*
 * Handles the disconnect confirmation dialog. Any click starts a DriveDisconnectTask, which shows
 * its own progress dialog, and then closes this dialog.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class DriveDisconnectDialogListener implements DialogInterface.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	
	DriveDisconnectDialogListener(
			RecordingsPrefsActivity recordingsPrefsActivity) {
		activity = recordingsPrefsActivity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		new DriveDisconnectTask(activity).execute();
		dialog.dismiss();
	}
}
