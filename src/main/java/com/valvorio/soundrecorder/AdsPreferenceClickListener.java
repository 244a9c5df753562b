/*
 * Preference click handler that opens the activity's ads dialog only when the stored "ads"
 * preference is false; an unset preference counts as true.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class AdsPreferenceClickListener implements Preference.OnPreferenceClickListener {
	
	final PrefsActivity activity;
	
	AdsPreferenceClickListener(PrefsActivity a) {
		activity = a;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean ads = RecorderUtils.getBooleanPref(activity, "ads", true);
		if (!ads)
		activity.showAdsDialog();
		// Returning false leaves the click unhandled, so the preference's default click behaviour
		// still runs.
		return false;
	}
	
}
