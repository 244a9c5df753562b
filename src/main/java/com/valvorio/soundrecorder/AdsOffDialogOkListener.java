/*
 * Handles the OK button of the ads-off notice that PrefsActivity.showAdsDialog builds, so the
 * notice closes only when the user confirms it.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

/**
 * A button handler that only dismisses the dialog. The activity and which are not used.
 */
class AdsOffDialogOkListener implements DialogInterface.OnClickListener {
	
	public AdsOffDialogOkListener(PrefsActivity activity) {
		this.activity=activity;
	}

	final PrefsActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
	}
	
}
