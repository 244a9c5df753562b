/*
 * Naming-mode preference listener that swaps which sub-preference is on screen and sets the naming
 * preference's summary to match.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class NamingModePrefChangeListener implements Preference.OnPreferenceChangeListener {
	
	final RecordingsPrefsActivity activity;
	
	NamingModePrefChangeListener(RecordingsPrefsActivity a) {
		activity = a;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		// Value "0" shows the text-prefix preference and hides the date one; "1" does the reverse.
		// Any other value, including a non-number parsed as -1, changes nothing yet is still
		// accepted.
		if (RecorderUtils.parseIntOr(value.toString(), -1) == 0) {
			activity.prefScreen.removePreference(activity.datePref);
			activity.prefScreen.addPreference(activity.textPrefixPref);
			activity.fileNamingPref.setSummary(activity.getString(R.string.text_prefix));

		}
		if (RecorderUtils.parseIntOr(value.toString(), -1) == 1) {
			activity.prefScreen.addPreference(activity.datePref);
			activity.prefScreen.removePreference(activity.textPrefixPref);
			activity.fileNamingPref.setSummary(activity.getString(R.string.recording_date));
		}
		return true;
	}
	
}
