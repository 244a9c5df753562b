/*
 * Dialog confirm handler that saves a trimmed, non-empty folder path as a preference and shows it
 * as the folder preference's summary. Mode 0 saves to "rec_folder_sdcard" after a writability
 * check; mode 1 saves to "rec_folder_drive" and removes the stored "drive_folder_id". Failures
 * reopen the folder dialog and show a toast.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class FolderSaveDialogListener implements DialogInterface.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	private final EditText folderInput;
	private final int mode;
	
	FolderSaveDialogListener(RecordingsPrefsActivity a, EditText folderInput, int mode) {
		this.activity = a;
		this.folderInput = folderInput;
		this.mode = mode;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		final String folder = folderInput.getText().toString().trim();
		
		try {
			// An empty or whitespace-only entry is ignored: nothing is stored and the summary is
			// left as it was.
			if(!folder.contentEquals("")) {
				if (this.mode == 0) {
					try {
						// A false result returns quietly, while an exception reopens the dialog
						// filled with the typed folder.
						if (!activity.isFolderWritable(folder)) {
							return;
						}
					} catch (Exception e) {
						activity.showFolderDialog(folder);
						Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
						return;
					}
					RecorderUtils.putStringPref(activity,"rec_folder_sdcard", folder);
				}
				if (this.mode == 1) {
					RecorderUtils.putStringPref(activity,"rec_folder_drive", folder);
					RecorderUtils.removeDefaultPrefKeys(activity, new String[] { "drive_folder_id" });
				}
				// Reached for every mode, so a mode other than 0 or 1 updates the summary without
				// storing anything.
				activity.folderPref.setSummary(folder);
			}
		} catch (Exception e) {
			// Any other failure reopens the dialog with null instead of the typed folder.
			activity.showFolderDialog(null);
			Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
		}
	}
}
