/*
 * Dialog button handler that dismisses its dialog and then starts a view intent on a market link,
 * so a store app can open it.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's store page: the market link that the side menu's rate item opens.
 */
class StorePageListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	StorePageListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The same store page as the side menu's rate item.
		try {
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.soundrecorder"));
			// NO_HISTORY keeps the store screen out of the back stack, and CLEAR_WHEN_TASK_RESET
			// drops it when the task is reset; the empty catch swallows any launch failure, such
			// as no app handling market links.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(launchIntent);
		} catch (Exception e) {}
	}
}
