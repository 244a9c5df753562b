/*
 * Click handler that fills the folder input with the second suggestion (index 1), followed by a
 * slash and the app name.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

class FirstFolderSuggestionListener implements View.OnClickListener {
	
	final RecordingsPrefsActivity activity;
	private final EditText folderInput;
	private final ArrayList suggestions;
	
	FirstFolderSuggestionListener(RecordingsPrefsActivity a, EditText folderInput, ArrayList suggestions) {
		this.activity = a;
		this.folderInput = folderInput;
		this.suggestions = suggestions;
	}

	@Override
	public void onClick(final View view) {
		// The list needs at least two entries or get(1) throws; a suggestion "/storage/sd" becomes
		// "/storage/sd/" plus the app name, and a null entry becomes the text "null".
		folderInput.setText(new StringBuilder(String.valueOf(suggestions.get(1))).append("/").append(activity.getString(R.string.app_name)).toString());
	}
}
