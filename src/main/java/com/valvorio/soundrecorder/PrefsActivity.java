/*
 * Root settings screen. onCreate loads the preference layout, fills in the defaults, and wires the
 * about and ads entries to their listeners. onStart and onStop report screen visits to analytics
 * only while the analytics switch, which is on by default, is set.
 */
package com.valvorio.soundrecorder;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Main settings: entries that open the recording and sound quality screens, the notification,
 * ads and analytics switches, and the about entry.
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		addPreferencesFromResource(R.xml.prefs);
		// Passing false applies the XML defaults only the first time this runs, so values the user
		// has already chosen are kept.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

		// Failures are ignored, so a tracker problem never stops the settings screen from opening.
		try{
			// obtain the app tracker
			((AppSoundRecorder) getApplication()).getTracker(TrackerId.APP_TRACKER);
		}
		catch(Exception ex){}

		findPreference("key_about").setOnPreferenceClickListener(new AboutPreferenceClickListener(this));
		// The checkbox has already toggled when its click listener runs, so the dialog follows
		// turning ads off.
		findPreference("ads").setOnPreferenceClickListener(new AdsPreferenceClickListener(this));
	}

	/**
	 * Not cancelable: only its button or the Back key (on key-up) closes it.
	 */
	final void showAdsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.pref_ads_off_message);
		builder.setPositiveButton(R.string.ok, new AdsOffDialogOkListener(this));
		builder.setCancelable(false);
		builder.setOnKeyListener(new BackKeyDialogListener(this));
		builder.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop reports are gated by the same switch, so a screen counted as started is
		// also counted as stopped unless the switch changes in between.
		if (RecorderUtils.getBooleanPref(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (RecorderUtils.getBooleanPref(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
