/*
 * Applies a new sample rate to the summaries and recomputes the data-rate estimate.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class SampleRateChangeListener implements Preference.OnPreferenceChangeListener {
	
	final SoundQualityPrefsActivity activity;
	
	SampleRateChangeListener(SoundQualityPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// An unparsable value counts as 44100, both for the summary and for sampleQuality, so the
		// two stay consistent.
		activity.showAacSummary(RecorderUtils.parseIntOr(
				newValue.toString(), 44100));
		activity.sampleQuality = RecorderUtils.parseIntOr(
				newValue.toString(), 44100);
		activity.dataRatePref.setSummary(RecorderUtils.getSizeEstimate(activity, activity.outputFormat, activity.stereo, activity.sampleQuality));
		return true;
	}
	
}
