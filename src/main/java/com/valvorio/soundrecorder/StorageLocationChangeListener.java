/*
 * Switches the recordings screen between SD card and Drive storage.
 */
package com.valvorio.soundrecorder;

import android.preference.Preference;

class StorageLocationChangeListener implements Preference.OnPreferenceChangeListener {
	
	final RecordingsPrefsActivity activity;
	
	StorageLocationChangeListener(
			RecordingsPrefsActivity activity) {
		this.activity = activity;
	}

    @Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		// Value 0 selects the SD card: the Drive preference is removed and the folder comes from
		// "rec_folder_sdcard", defaulting to the app folder.
		if (RecorderUtils.parseIntOr(
				newValue.toString(), -1) == 0) {
			activity.locationPref.setSummary(activity.getString(R.string.sd_card));
			activity.prefScreen.removePreference(activity.drivePref);
			activity.folderPref.setSummary(RecorderUtils
					.getStringPref(activity, "rec_folder_sdcard",
							RecorderUtils.getAppFolder(activity)));
		}
		// Value 1 selects Drive: the Drive preference is shown again and the folder comes from
		// "rec_folder_drive", defaulting to the app name. Any other or unparsable value (-1)
		// leaves the screen unchanged but is still stored.
		if (RecorderUtils.parseIntOr(
				newValue.toString(), -1) == 1) {
			activity.locationPref.setSummary(activity.getString(R.string.google_drive));
			activity.prefScreen.addPreference(activity.drivePref);
			activity.folderPref.setSummary(RecorderUtils
					.getStringPref(activity, "rec_folder_drive",
							activity.getString(R.string.app_name)));
		}
		return true;
	}
}
