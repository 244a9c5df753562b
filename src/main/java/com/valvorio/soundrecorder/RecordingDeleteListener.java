package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.HashMap;

/**
 * Yes button of the local delete question: deletes the file and reloads the list.
 */
class RecordingDeleteListener implements DialogInterface.OnClickListener {

	final RecordingListManager owner;

	RecordingDeleteListener(RecordingListManager owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			int position = owner.findRow(owner.selectedPath);
			// A file loaded in the player is stopped before it goes.
			HashMap<Integer, String> loaded = RecorderUtils.loadMap(owner.activity, "audio_file_location");
			if (AppState.playing && loaded != null && owner.selectedPath.equals(loaded.get(0))) {
				owner.activity.stopService(new Intent(owner.activity, PlayService.class));
			}
			new File(owner.selectedPath).delete();
			// The rows below the deleted one move up, so the selected row moves with them.
			if (position >= 0 && position < AppState.counterL) {
				AppState.counterL--;
			}
			owner.loadFiles();
			RecorderUtils.updateStorageInfo(owner.activity);
		} catch (Exception e) {
		}
	}

}
