/*
 * Routes clicks on the folder preference in the recordings settings to
 * RecordingsPrefsActivity.showFolderDialog. The listener holds no state beyond the activity it was
 * created with.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

/**
 * A click opens the folder dialog with no argument. Returning false lets default click handling
 * continue.
 */
class FolderPreferenceClickListener implements Preference.OnPreferenceClickListener {
	
	final RecordingsPrefsActivity activity;
	
	FolderPreferenceClickListener(RecordingsPrefsActivity recordingsPrefsActivity) {
		activity = recordingsPrefsActivity;
	}

    @Override
	public boolean onPreferenceClick(final Preference preference) {
		activity.showFolderDialog(null);
		return false;
	}
}
