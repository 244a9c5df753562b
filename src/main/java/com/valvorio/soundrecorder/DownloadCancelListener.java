/*
 * Cancels a Drive download from the download progress dialog that PlayerStatusReceiver opens.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

class DownloadCancelListener implements DialogInterface.OnClickListener {
	
	final PlayerStatusReceiver receiver;
	
	DownloadCancelListener(PlayerStatusReceiver playerStatusReceiver) {
		receiver = playerStatusReceiver;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Flags progress as hidden in the shared AppState, stops UploadDownloadService, hides the
		// player's spinner, and then closes activity.progressDialog, the dialog
		// PlayerStatusReceiver created for this download.
		AppState.progressHidden = true;
		receiver.activity.stopService(new Intent(
				receiver.activity,
				UploadDownloadService.class));
		final ProgressBar progressBar = (ProgressBar) receiver.activity
				.findViewById(R.id.progressBarPlayer);
		progressBar.setVisibility(View.GONE);
		receiver.activity.progressDialog.dismiss();
	}
}
