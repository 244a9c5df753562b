/*
 * Dismisses the KitKat storage info dialog without opening the folder dialog, so the folder choice
 * is left unchanged.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class KitkatInfoCancelListener implements DialogInterface.OnClickListener {
	final RecorderController owner;

	KitkatInfoCancelListener(RecorderController owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}
