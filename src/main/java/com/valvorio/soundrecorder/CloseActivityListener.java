/*
 * Dialog button handler that always dismisses the dialog. When built with finishOnDismiss true, it
 * also finishes the given activity, closing the screen behind the dialog.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;

class CloseActivityListener implements DialogInterface.OnClickListener {
	
	private final boolean finishOnDismiss;
	private final Activity activity;
	
	CloseActivityListener(boolean finishOnDismiss, Activity activity) {
		this.finishOnDismiss = finishOnDismiss;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (finishOnDismiss) {
			activity.finish();
		}
	}
}
