/*
 * Static fields holding state shared across the app: recording and playback flags, selected page
 * and row, duration and clock text, launch and ad counters, share info and a typeface.
 */
package com.valvorio.soundrecorder;

import android.graphics.Typeface;

public class AppState {
	
	protected static boolean flagI = false, firstStart = false;
	protected static int durationTenths, selectedRow, launchCount = 0, interstitialCount = 5;
	protected static int currentPage = 0;
	protected static boolean recording, playing, saving, recordingPaused, playerPrepared, paused, progressHidden;
	protected static boolean showAboutOnResume;
	protected static String durationText = "", timeText = "00:00";
	public static String shareInfo;
	public static Typeface typeface;
}
