/*
 * Runs after the user confirms deleting the file kept in RecordingListManager.selectedPath, then
 * refreshes the list and the storage figures. Failures are swallowed, and the dialog is already
 * closed by then.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

import java.io.File;

/**
 * Yes button of the local delete question: deletes the file and reloads the list.
 */
class RecordingDeleteListener implements DialogInterface.OnClickListener {

	final RecordingListManager owner;

	RecordingDeleteListener(RecordingListManager owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			new File(owner.selectedPath).delete();
			owner.loadFiles();
			RecorderUtils.updateStorageInfo(owner.activity);
		} catch (Exception e) {
		}
	}

}
