/*
 * Reacts to a new output format choice and recomputes the data-rate estimate.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class OutputFormatChangeListener implements Preference.OnPreferenceChangeListener {
	
	final SoundQualityPrefsActivity activity;
	
	OutputFormatChangeListener(SoundQualityPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// An unparsable value counts as format 1. The same parsing is repeated below to set
		// outputFormat.
		activity.updatePrefsForFormat(
				RecorderUtils.parseIntOr(
						newValue.toString(), 1));
		activity.outputFormat = RecorderUtils.parseIntOr(
				newValue.toString(), 1);
		// Format 0 keeps the current sampleQuality. Format 1 reads aacQualityPref (default 32000),
		// and format 2 reads pcmRatePref (default 22050).
		if (activity.outputFormat != 0) {
			if (activity.outputFormat == 1) {
				activity.sampleQuality = RecorderUtils
						.parseIntOr(activity.aacQualityPref.getValue(),
								32000);
			}
			if (activity.outputFormat == 2) {
				activity.sampleQuality = RecorderUtils
						.parseIntOr(activity.pcmRatePref.getValue(),
								22050);
			}
		}
		// Format, stereo flag and sampleQuality together give the size estimate shown under the
		// data-rate preference.
		activity.dataRatePref.setSummary(
				RecorderUtils.getSizeEstimate(
						activity, activity.outputFormat, activity.stereo,
						activity.sampleQuality));
		return true;
	}
}
