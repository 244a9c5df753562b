/*
 * Dismisses the storage folder dialog on its cancel button and leaves the saved folder preference
 * and recording state as they were.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class FolderDialogCancelListener implements DialogInterface.OnClickListener {
	final RecorderController owner;

	FolderDialogCancelListener(RecorderController owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}

}
