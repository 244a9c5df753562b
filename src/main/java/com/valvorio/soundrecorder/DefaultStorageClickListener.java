/*
 * Handles a click on the default-storage radio button in the folder dialog. It replaces the folder
 * field's text with the first storage volume's path, a slash and the app name.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

class DefaultStorageClickListener implements View.OnClickListener {
	final RecorderController owner;
	private final EditText folderField;
	private final ArrayList storageList;

	DefaultStorageClickListener(RecorderController owner, EditText folderField, ArrayList storageList) {
		this.owner = owner;
		this.folderField = folderField;
		this.storageList = storageList;
	}

	@Override
	public void onClick(View v) {
		
		// RecorderController.showFolderDialog attaches this listener only at loop index 0, which
		// needs a list with at least one entry, so get(0) is in range.
		folderField.setText((String) storageList.get(0) + "/"
				+ owner.activity.getString(R.string.app_name));

	}

}
