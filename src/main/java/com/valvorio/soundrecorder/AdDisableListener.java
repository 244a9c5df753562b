/*
 * Dialog click handler that turns ads off when the typed text, once trimmed, exactly matches one
 * of several accepted phrases. On a match it stores false under the "ads" preference and shows a
 * restart notice.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class AdDisableListener implements DialogInterface.OnClickListener {
	private final EditText input;
	private final Activity activity;
	
	AdDisableListener(EditText input, Activity activity) {
		this.input = input;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			String text = input.getText().toString().trim();
			// Each spelling is compared exactly, so an unlisted capitalisation is rejected without
			// any message, and any exception is swallowed.
			if (
					text.contentEquals("samplesoft") ||
					text.contentEquals("Samplesoft") ||
					text.contentEquals("SampleSoft") ||
					text.contentEquals("SAMPLESOFT") ||
					text.contentEquals("disableads") ||
					text.contentEquals("disable ads") ||
					text.contentEquals("Disable ads") ||
					text.contentEquals("Disable Ads")
			) {
				RecorderUtils.putBooleanPref(activity, "ads", false);
				Toast.makeText(activity, "Ads are disabled. Restart the app.", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// do nothing
		}
	}
}
