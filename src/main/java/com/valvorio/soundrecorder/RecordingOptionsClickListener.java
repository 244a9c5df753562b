/*
 * Routes a choice in the local file options dialog to the matching RecordingListManager action. An
 * index outside 0 to 2 does nothing.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class RecordingOptionsClickListener implements DialogInterface.OnClickListener {

	final RecordingListManager owner;

	RecordingOptionsClickListener(RecordingListManager owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Indices follow the options array in showFileOptions: rename, play, delete.
		switch (which) {
		case 0:
			owner.showRenameDialog();
			break;
		case 1:
			owner.playSelectedFile();
			break;
		case 2:
			owner.showDeleteDialog();
			break;
		}
	}

}
