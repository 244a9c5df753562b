// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics), not the real SDK: it
// keeps the opt-out flag in memory and sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * Empty; the real SDK tracks the activity here when automatic activity tracking is on.
	 */
	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
