// Stand-in for the Google Analytics SDK's Tracker (com.google.android.gms.analytics), not the real
// SDK: it records and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
	/**
	 * The id is dropped; the real Tracker sends it with every hit.
	 */
	Tracker(String trackingId) {
	}
}
