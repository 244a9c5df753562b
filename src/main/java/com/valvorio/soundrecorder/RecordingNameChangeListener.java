/*
 * Shows the recording name prefix as the preference summary, or a default label when the prefix is
 * blank.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class RecordingNameChangeListener implements Preference.OnPreferenceChangeListener {
	
	final RecordingsPrefsActivity activity;
	
	RecordingNameChangeListener(
			RecordingsPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		final String textPrefix = newValue.toString().trim();
		// For example, "  Lecture " shows "Lecture", while "" or "   " shows my_recording.
		// Returning true stores newValue untrimmed.
		if (!textPrefix.contentEquals("")) {
			activity.textPrefixPref.setSummary(textPrefix);
		} else {
			activity.textPrefixPref.setSummary(activity.getString(R.string.my_recording));
		}
		return true;
	}
}
