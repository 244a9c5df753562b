/*
 * Handles OK in the storage folder dialog. The trimmed text is checked for write access, saved as
 * the rec_folder_sdcard preference, and recording then starts. If the check throws, the dialog
 * reopens with the typed text. An exception anywhere else reopens it with the saved or default
 * folder, and both cases show a cannot-write toast.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class FolderDialogOkListener implements DialogInterface.OnClickListener {
	final RecorderController owner;
	private final EditText folderField;

	FolderDialogOkListener(RecorderController owner, EditText folderField) {
		this.owner = owner;
		this.folderField = folderField;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		String folder = folderField.getText().toString().trim();

		try {

			// A field holding only spaces trims to "" and skips everything, so the dialog just
			// closes.
			if (!folder.contentEquals("")) {

				try {

					// A failed check returns without saving. The check itself may have shown a
					// toast or the info dialog.
					if (!RecorderController.checkFolderWritable(owner, folder)) {
						return;
					}
				} catch (Exception e) {
					owner.showFolderDialog(folder);
					Toast.makeText(owner.activity,
							owner.activity.getString(R.string.cannot_write_to_folder),
							Toast.LENGTH_LONG).show();
					return;

				}
				// The preference is written before startRecording, which reads it; if it were
				// still null, the folder dialog would open again.
				RecorderUtils.putStringPref(owner.activity,
						"rec_folder_sdcard", folder);
				// Passing null keeps the recording name view the controller already holds.
				owner.startRecording(null);
			}

		} catch (Exception e) {
			owner.showFolderDialog(null);
			Toast.makeText(owner.activity,
					owner.activity.getString(R.string.cannot_write_to_folder),
					Toast.LENGTH_LONG).show();
		}

	}
}
