/*
 * Handles the negative button of the Drive disconnect progress dialog; a click only dismisses the
 * dialog it was pressed in.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class DisconnectTaskCancelListener implements DialogInterface.OnClickListener {
	final DriveDisconnectTask task;

	DisconnectTaskCancelListener(DriveDisconnectTask driveDisconnectTask) {
		task = driveDisconnectTask;
	}

	public void onClick(final DialogInterface dialog, final int whichButton) {
		dialog.dismiss();
	}
}
