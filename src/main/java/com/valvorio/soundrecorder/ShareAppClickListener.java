/*
 * Dialog button handler that closes its dialog and then shares the app's store listing link,
 * titled with the app name, through the activity it was given.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;

class ShareAppClickListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	ShareAppClickListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Dismisses first, then passes the store listing link and the app name to the share
		// helper.
		RecorderUtils.shareText(activity, "https://play.google.com/store/apps/details?id=com.valvorio.soundrecorder", activity.getString(R.string.app_name));
	}
}
