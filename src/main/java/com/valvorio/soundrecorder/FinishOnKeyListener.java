/*
 * Dialog key handler that treats a completed, uncancelled Back key release as closing the dialog.
 * It cancels the dialog, optionally finishes the activity, and reports the key as handled.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

class FinishOnKeyListener implements DialogInterface.OnKeyListener {
	
	private final boolean finishOnDismiss;
	private final Activity activity;
	
	FinishOnKeyListener(boolean finishOnDismiss, Activity activity) {
		this.finishOnDismiss = finishOnDismiss;
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		// Matching only ACTION_UP lets the matching down event pass unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
	        dialog.cancel();
	        eventHandled = true;
	        if (finishOnDismiss) {
				activity.finish();
			}
	    }
		return eventHandled;
	}
}
