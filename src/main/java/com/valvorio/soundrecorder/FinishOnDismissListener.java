/*
 * Dialog button handler that dismisses the dialog and, only when finishOnDismiss was passed as
 * true, finishes the given activity as well.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnDismissListener implements DialogInterface.OnClickListener {
	
	private final boolean finishOnDismiss;
	private final Activity activity;
	
	FinishOnDismissListener(boolean finishOnDismiss, Activity activity) {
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
