/*
 * Opens the About dialog when the About preference is clicked, passing the settings activity the
 * listener was built for as the dialog's owner.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class AboutPreferenceClickListener implements Preference.OnPreferenceClickListener {
	
	final PrefsActivity activity;
	
	AboutPreferenceClickListener(PrefsActivity a) {
		activity = a;
	}

	/**
	 * Returning false lets the preference's default click handling run after the About dialog
	 * opens.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		RecorderUtils.showAboutDialog(activity);
		return false;
	}
	
}
