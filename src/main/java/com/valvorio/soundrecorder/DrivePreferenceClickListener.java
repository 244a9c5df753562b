/*
 * Routes clicks on a Drive preference in the recordings settings to
 * RecordingsPrefsActivity.connectDrive. The listener keeps the activity it was created with and
 * holds no other state.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

/**
 * A click starts the Drive connection. Returning false leaves default click handling to run.
 */
class DrivePreferenceClickListener implements Preference.OnPreferenceClickListener {
	
	final RecordingsPrefsActivity activity;
	
	DrivePreferenceClickListener(RecordingsPrefsActivity recordingsPrefsActivity) {
		activity = recordingsPrefsActivity;
	}

    @Override
	public boolean onPreferenceClick(final Preference preference)
    {
		activity.connectDrive();
		return false;
	}
}
