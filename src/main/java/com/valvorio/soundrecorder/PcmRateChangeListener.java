/*
 * Reacts to a new PCM sample rate on the sound quality screen. It refreshes that preference's
 * summary, stores the rate in the activity's sampleQuality, and rebuilds the data-rate estimate
 * from the output format, stereo setting and rate.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class PcmRateChangeListener implements Preference.OnPreferenceChangeListener {
	
	final SoundQualityPrefsActivity activity;
	
	PcmRateChangeListener(SoundQualityPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// Same flow as SampleRateChangeListener, but it feeds showPcmSummary. Unparsable values
		// fall back to 22050 Hz.
		activity.showPcmSummary(RecorderUtils.parseIntOr(
				newValue.toString(), 22050));
		activity.sampleQuality = RecorderUtils.parseIntOr(
				newValue.toString(), 22050);
		// Runs after sampleQuality is updated, so the description shows the new rate.
		activity.dataRatePref.setSummary(RecorderUtils.getSizeEstimate(activity, activity.outputFormat, activity.stereo, activity.sampleQuality));
		// Returning true lets the preference store the new value.
		return true;
	}
	
}
