/*
 * Stores the stereo checkbox state and refreshes the data-rate estimate.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class StereoToggleClickListener implements Preference.OnPreferenceClickListener {
	
	final SoundQualityPrefsActivity activity;
	
	StereoToggleClickListener(SoundQualityPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceClick(final Preference preference)
    {
		// The checkbox toggles before this listener runs, so isChecked already gives the new
		// state.
		activity.stereo = activity.stereoPref.isChecked();
		activity.dataRatePref.setSummary(RecorderUtils.getSizeEstimate(activity, activity.outputFormat, activity.stereo, activity.sampleQuality));
		// Returning false leaves the preference's own click handling to continue.
		return false;
	}
	
}
