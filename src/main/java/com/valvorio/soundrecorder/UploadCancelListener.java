/*
 * Cancels a Drive upload from the upload dialog that PlayerStatusReceiver opens.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

class UploadCancelListener implements DialogInterface.OnClickListener {
	
	final PlayerStatusReceiver receiver;
	
	UploadCancelListener(
			PlayerStatusReceiver playerStatusReceiver) {
		receiver = playerStatusReceiver;
	}

    @Override
	public void onClick(final DialogInterface dialog, final int whichButton) {
		AppState.progressHidden = true;
		try {
			// Deletes the file named by the first "audio_file_location" entry and sets
			// "upload_status" to 0. If the lookup throws, both steps are skipped.
			final File fileToDelete = new File(
					RecorderUtils.loadMap(receiver.activity,
					"audio_file_location").get(0));
			fileToDelete.delete();
            RecorderUtils.putIntPref(receiver.activity,
                    "upload_status", 0);
		} catch (final Exception e) {
		}
		// The service is stopped and the spinner hidden even when the delete failed. The dialog
		// closed last is the exportDialog created for this upload.
		receiver.activity.stopService(new Intent(
				receiver.activity,
				UploadDownloadService.class));
		final ProgressBar progressBar = (ProgressBar) receiver.activity
				.findViewById(R.id.progressBarPlayer);
		progressBar.setVisibility(View.GONE);
		receiver.activity.exportDialog.dismiss();
	}
}
