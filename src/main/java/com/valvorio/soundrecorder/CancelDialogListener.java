/*
 * Dialog button handler that just dismisses the dialog it belongs to, whichever button was
 * pressed.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	
	CancelDialogListener(RecordingsPrefsActivity a) {
		this.activity = a;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		dlg.dismiss();
	}
}
