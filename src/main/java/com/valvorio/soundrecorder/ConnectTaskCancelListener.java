/*
 * Handles the negative button of the Drive connect progress dialog; a click only dismisses the
 * dialog it was pressed in.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class ConnectTaskCancelListener implements DialogInterface.OnClickListener {
	final DriveConnectTask task;

	ConnectTaskCancelListener(DriveConnectTask driveConnectTask) {
		task = driveConnectTask;
	}

	public void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
	}
}
