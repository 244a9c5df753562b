/*
 * Fills a folder path field with a default path built from the first known folder and the app
 * name.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

class FolderPathClickListener implements View.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	
	FolderPathClickListener(
			RecordingsPrefsActivity activity,
			EditText pathView, ArrayList <String> folders) {
		this.activity = activity;
		 this.pathView = pathView;
		 this.folders = folders;
	}
    private final EditText pathView;
    private final ArrayList <String> folders;
	
	@Override
	public void onClick(final View v) {
		// For example, if folders[0] is "/sdcard", this gives "/sdcard/<app_name>". An empty
		// folders list throws from get(0).
		pathView.setText(folders.get(0)
				+ "/" + activity.getString(R.string.app_name));
	}
}
