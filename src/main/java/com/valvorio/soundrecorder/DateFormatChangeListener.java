/*
 * Keeps the date-format preference summary showing a live sample, formatting the current time with
 * each newly chosen pattern before the change is accepted.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;
import android.text.format.DateFormat;

class DateFormatChangeListener implements Preference.OnPreferenceChangeListener {

	final RecordingsPrefsActivity activity;

	DateFormatChangeListener(
			RecordingsPrefsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// The pattern is applied to the current time, so "yyyy-MM-dd" shows today's date;
		// returning true lets the preference store the new pattern.
		activity.datePref.setSummary(DateFormat.format(
				newValue.toString(), System.currentTimeMillis()));
		return true;
	}
}
