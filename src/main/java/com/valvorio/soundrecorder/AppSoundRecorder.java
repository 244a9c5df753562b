/*
 * Sets up crash reporting when the process starts and hands out analytics trackers lazily, making
 * each one on first request.
 */
package com.valvorio.soundrecorder;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: starts ACRA (no report server, so reports stay on the device) and keeps one
 * analytics tracker a key.
 */
@ReportsCrashes(formKey = "")
public class AppSoundRecorder extends Application {

	private final HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}

	/**
	 * Synchronized so that two callers asking for the same id at once cannot both create a tracker
	 * for it.
	 */
	synchronized Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0"));
		}
		return trackers.get(trackerId);
	}
}
