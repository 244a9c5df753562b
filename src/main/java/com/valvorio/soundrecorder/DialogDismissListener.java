/*
 * Dialog button handler whose only action is to dismiss the clicked dialog.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
