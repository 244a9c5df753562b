/*
 * Applies the name typed in the rename dialog to the file in RecordingListManager.selectedPath.
 * The file stays in the same folder, and the list is reloaded only after a rename has been
 * attempted.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * OK button of the local rename dialog. The name keeps the file's extension; a name already used
 * in the folder is refused with a toast.
 */
class RecordingRenameListener implements DialogInterface.OnClickListener {

	final RecordingListManager owner;
	private final EditText input;
	private final String suffix;

	RecordingRenameListener(RecordingListManager owner, EditText input, String suffix) {
		this.owner = owner;
		this.input = input;
		this.suffix = suffix;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			String newName = input.getText().toString();
			// Blank input leaves the file unchanged.
			if (!newName.trim().contentEquals("")) {
				File file = new File(owner.selectedPath);
				// For example, the input "memo2" with the suffix ".wav" gives memo2.wav next to
				// the original file.
				File renamed = new File(file.getParentFile(), newName + suffix);
				if (renamed.exists()) {
					Toast.makeText(owner.activity, owner.activity.getString(R.string.file_exists), Toast.LENGTH_LONG).show();
				} else {
					// The list is reloaded after the attempt, so it shows the file under whichever
					// name it now has.
					file.renameTo(renamed);
					owner.loadFiles();
				}
			}
		} catch (Exception e) {
		}
	}

}
