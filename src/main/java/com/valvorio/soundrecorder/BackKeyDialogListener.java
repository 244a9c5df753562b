/*
 * Dialog key listener that dismisses the dialog when the back key is released without having been
 * cancelled.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyDialogListener implements DialogInterface.OnKeyListener {
	
	public BackKeyDialogListener(PrefsActivity activity) {
		this.activity=activity;
	}

	final PrefsActivity activity;

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
			// Only that key-up consumes the event; the back key-down and every other key return
			// false, leaving them to the dialog's own handling.
			if(event.getAction()==KeyEvent.ACTION_UP && !event.isCanceled()){
				dialog.dismiss();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
