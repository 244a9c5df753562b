package com.valvorio.soundrecorder;

import android.content.DialogInterface;

/**
 * Dialog button handler that only closes the dialog it belongs to.
 */
class CancelDialogListener2 implements DialogInterface.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	
	CancelDialogListener2(RecordingsPrefsActivity recordingsPrefsActivityMy) {
		activity = recordingsPrefsActivityMy;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
