/*
 * Dialog button handler that dismisses the dialog, then may show the loaded interstitial ad when
 * ads are enabled and the shared counter allows it.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;

class InterstitialAdClickListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	InterstitialAdClickListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
		     // The post-increment compares the old value, so a show needs the count below 4. Every
		     // click with ads enabled raises it, whether or not an ad shows.
		     if (RecorderUtils.getBooleanPref(activity, "ads", true) && AppState.interstitialCount++ < 4) {
			     if (SoundRecorderActivity.interstitialAd != null && SoundRecorderActivity.interstitialAd.isLoaded()) {
			    	 SoundRecorderActivity.interstitialAd.show();
			     }
		     }
		} catch (Exception e) {
		     // do nothing
		}	
	}
}
