/*
 * Keeps the microphone preference's summary in step with the user's choice on the sound quality
 * screen. Returning true lets the preference store the new value.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class MicChangeListener implements Preference.OnPreferenceChangeListener {
	
	final SoundQualityPrefsActivity activity;
	
	MicChangeListener(SoundQualityPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// Only the summary changes, and unparsable values become 0. The data-rate text is not
		// rebuilt here.
		activity.showMicSummary(RecorderUtils.parseIntOr(
				newValue.toString(), 0));
		return true;
	}
	
}
