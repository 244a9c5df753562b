/*
 * Dialog button handler that only dismisses the dialog it belongs to.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class PlainDismissListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
