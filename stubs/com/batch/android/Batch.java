// Stand-in for the Batch push SDK's entry point (com.batch.android.Batch), not the real SDK: the
// lifecycle calls this app makes, doing nothing.
package com.batch.android;

import android.app.Activity;

public final class Batch {
	private Batch() {
	}

	/**
	 * Empty here, like onStop and onDestroy; the Batch SDK starts its session for the activity.
	 */
	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
