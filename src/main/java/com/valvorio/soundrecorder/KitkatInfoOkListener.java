/*
 * Handles OK in the KitKat info dialog. It reopens the folder dialog prefilled with the folder
 * shown in that message plus "/" and the app name, then closes the info dialog.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class KitkatInfoOkListener implements DialogInterface.OnClickListener {
	final RecorderController owner;
	private final String folderPath;

	KitkatInfoOkListener(RecorderController owner, String folderPath) {
		this.owner = owner;
		this.folderPath = folderPath;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		owner.showFolderDialog(folderPath + "/"
				+ owner.activity.getString(R.string.app_name));
		dialog.dismiss();
	}
}
