/*
 * Dialog key handler for a completed, uncancelled Back release. It cancels the dialog, marks the
 * key handled, then may show the loaded interstitial ad when ads are enabled and the shared
 * counter allows it.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

class InterstitialAdKeyListener implements DialogInterface.OnKeyListener {
	
	private final Activity activity;
	
	InterstitialAdKeyListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		// Only the up event of a Back press that was not cancelled qualifies; all other keys
		// return false and fall through.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
	        dialog.cancel();
	        eventHandled = true;
	        
	        try {
			     // The counter is compared before it grows, so the ad can show only while it was
			     // under 4. Exceptions here are swallowed, so the key still counts as handled.
			     if (RecorderUtils.getBooleanPref(activity, "ads", true) && AppState.interstitialCount++ < 4) {
				     if (SoundRecorderActivity.interstitialAd != null && SoundRecorderActivity.interstitialAd.isLoaded()) {
				    	 SoundRecorderActivity.interstitialAd.show();
				     }
			     }
			} catch (Exception e) {
			     // do nothing
			}
	    }
		return eventHandled;
	}
}
