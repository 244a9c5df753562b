/*
 * Click handler that fills the folder input with the third suggestion (index 2), followed by a
 * slash and the app name.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

class SecondFolderSuggestionListener implements View.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	private final EditText folderInput;
	private final ArrayList suggestions;
	
	SecondFolderSuggestionListener(RecordingsPrefsActivity a, EditText folderInput, ArrayList suggestions) {
		this.activity = a;
		this.folderInput = folderInput;
		this.suggestions = suggestions;
	}

	@Override
	public void onClick(final View view) {
		// The list needs at least three entries or get(2) throws; a suggestion "/mnt/usb" becomes
		// "/mnt/usb/" plus the app name.
		folderInput.setText(new StringBuilder(String.valueOf(suggestions.get(2))).append("/").append(activity.getString(R.string.app_name)).toString());
	}
}
