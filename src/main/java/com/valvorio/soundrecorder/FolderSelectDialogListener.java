/*
 * Dialog click handler that reopens the folder dialog with the chosen folder plus "/" and the app
 * name appended, then dismisses this dialog.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class FolderSelectDialogListener implements DialogInterface.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	private final String folderName;
	
	FolderSelectDialogListener(RecordingsPrefsActivity a, String f) {
		this.activity = a;
		this.folderName = f;
	}

	@Override
	public void onClick(final DialogInterface dlg, final int which) {
		activity.showFolderDialog(new StringBuilder(String.valueOf(folderName)).append("/").append(activity.getString(R.string.app_name)).toString());
		dlg.dismiss();
	}
}
