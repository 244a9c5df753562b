package com.valvorio.soundrecorder;

import android.content.DialogInterface;

/**
 * Clicking does nothing; any closing is left to the dialog itself.
 */
class NoOpClickListener3 implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Purposefully left blank. Does nothing.
	}

}
