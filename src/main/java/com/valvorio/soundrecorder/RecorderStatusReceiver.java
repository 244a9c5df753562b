/*
 * Turns recorder broadcasts into updates on SoundRecorderActivity. It sets the elapsed time and
 * the level meter, reports unsupported settings, enables the finish buttons, starts the audio
 * merge when recording finishes, and reloads the recordings list.
 */
package com.valvorio.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

class RecorderStatusReceiver extends BroadcastReceiver {

	final SoundRecorderActivity activity;
	
	RecorderStatusReceiver(
			SoundRecorderActivity soundRecorderActivity) {
		activity = soundRecorderActivity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The outer try swallows everything, so a failure skips every later step in this
		// broadcast.
		try {
			if (activity.recordTimer == null) {
	    		activity.recordTimer = (TextView)activity.findViewById(R.id.textTimerRecorder);
	    	}
            // The inner try keeps a failure in the timer, dialog or button code from stopping the
            // level meter and the steps after it.
            try {
	            if (intent.getStringExtra("time") != null &&
	            		activity.recordTimer != null) {
	            	activity.recordTimer.setText(intent.getStringExtra("time"));
	            }
	            // The extra names the unsupported setting inside the message. The record button
	            // and finish buttons are then reset so no recording seems to be in progress.
	            if (intent.getStringExtra("configNotSupported") != null) {
					RecorderUtils.showMessageDialog(
							activity,
							activity.getString(R.string.format_not_supported,
									intent.getStringExtra("configNotSupported")),
							activity.getString(R.string.app_name),
							1,
							R.string.ok,
							0,
							false,
							false);
	            	RecorderController.setRecordButtonText(
	            			activity, R.string.record);
	            	RecorderController.disableFinishButtons(activity);
	            }
	            // finishEnabled latches on the first broadcast while recording, so the finish buttons are
	            // enabled only once.
	            if (AppState.recording && !activity.finishEnabled) {
	            	activity.finishEnabled = true;
	            	RecorderController.enableFinishButtons(activity);
	            }
            } catch (Exception e) {
            }
            if (activity.progressBar == null) {
    			activity.progressBar = (ProgressBar)activity.findViewById(R.id.progressBar);
    		}
			// Amplitude is scaled by 100 and truncated, for example 0.374 becomes 37. A missing
			// "ampl" shows 0.
			activity.progressBar.setProgress(
					(int)(intent.getDoubleExtra("ampl", 0) * 100.0));
            if (intent.getBooleanExtra("finished", false)) {
				// A "finished" broadcast starts a new AudioMerger each time it arrives.
				new AudioMerger(activity).startMerge();
            }
            if (intent.getBooleanExtra("reloadPlayList", false)) {
				final int fileLocation = RecorderUtils.parseIntOr(
						RecorderUtils.getStringPref(activity,
								"key_location_of_recording", "0"), 0);
				// Location 0 reloads local files and the storage info. Location 1 reloads the
				// Drive list. An unparsable location counts as 0.
				if (fileLocation == 0) {
					final RecordingListManager list = RecordingListManager
							.getInstance();
					list.init(activity);
					list.loadFiles();
					RecorderUtils.updateStorageInfo(activity);
            	}
				if (fileLocation == 1) {
					final FileListController fileListController = FileListController
							.getInstance();
					fileListController.init(activity);
					fileListController.loadFromDrive();
				}
            }
		} catch (Exception e) {
		}
	}
    
}
