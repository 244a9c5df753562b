/*
 * Handles a button in a preferences dialog; a click only dismisses the dialog it was pressed in.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class PrefsDismissListener implements DialogInterface.OnClickListener {

	final RecordingsPrefsActivity activity;

	PrefsDismissListener(
			RecordingsPrefsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
