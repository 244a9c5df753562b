/*
 * View click handler that dismisses the dialog given at construction, whichever view was clicked.
 */
package com.valvorio.soundrecorder;

import android.app.Dialog;
import android.view.View;

class DismissViewListener implements View.OnClickListener {

	private final Dialog dialog;
	
	DismissViewListener(Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
