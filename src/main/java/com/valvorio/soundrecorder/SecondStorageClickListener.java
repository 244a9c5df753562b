/*
 * Handles a click on the second external-storage radio button in the folder dialog. It sets the
 * folder field to the third volume's path, a slash and the app name.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

class SecondStorageClickListener implements View.OnClickListener {
	final RecorderController owner;
	private final EditText folderField;
	private final ArrayList storageList;

	SecondStorageClickListener(RecorderController owner, EditText folderField, ArrayList storageList) {
		this.owner = owner;
		this.folderField = folderField;
		this.storageList = storageList;
	}

	@Override
	public void onClick(View v) {
		// This listener is attached only at loop index 2, so the storage list holds at least three
		// entries here.
		folderField.setText((String) storageList.get(2) + "/"
				+ owner.activity.getString(R.string.app_name));

	}

}
