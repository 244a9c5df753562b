/*
 * Dialog button handler that does nothing but dismiss the clicked dialog.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class SimpleDismissListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
