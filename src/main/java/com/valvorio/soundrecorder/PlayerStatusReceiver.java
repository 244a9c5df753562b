/*
 * Turns status broadcasts from the player and from the Drive transfer service into UI changes on
 * SoundRecorderActivity. Each intent may carry several flags, and they are handled one after
 * another in a fixed order: the time and position, the duration, playback finished, move to the
 * next playlist item, prepared, download progress, then upload progress. Views and dialogs are
 * cached on the activity, so later broadcasts update the same widgets and dialogs. Cancel buttons
 * on the two transfer dialogs go to DownloadCancelListener and UploadCancelListener, which use
 * this receiver to reach the activity.
 */
package com.valvorio.soundrecorder;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

class PlayerStatusReceiver extends BroadcastReceiver {
	
	final SoundRecorderActivity activity;
	
	PlayerStatusReceiver(
			SoundRecorderActivity soundRecorderActivity) {
		activity = soundRecorderActivity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Any exception is swallowed. When one step throws, every later step in this broadcast is
		// skipped.
		try {
	    	// Views are looked up on the first broadcast that needs them and kept on the activity.
	    	// Because of this, the seek listener is attached only once.
	    	if (activity.currentTimeView == null) {
				activity.currentTimeView = (TextView)activity.findViewById(R.id.current_time);
			}
	    	if (activity.durationView == null) {
				activity.durationView = (TextView)activity.findViewById(R.id.duration);
			}
			if (activity.positionBar == null) {
				activity.positionBar = (SeekBar)activity.findViewById(R.id.audio_status);
				activity.positionBar.setOnSeekBarChangeListener(
					new SeekBarChangeListener(this));
                
			}
            if (intent.getStringExtra("currentTime") != null) {
            	activity.currentTimeView.setText(intent.getStringExtra("currentTime"));
			}
            // Progress is set on every broadcast. If "cPosition" is missing, the bar goes back to
            // 0.
            activity.positionBar.setProgress(intent.getIntExtra("cPosition", 0));
            // The duration label and the bar maximum change only when "setAudioDuration" is true,
            // so the bar keeps the scale set by "cDuration".
            if (intent.getBooleanExtra("setAudioDuration", false)) {
	            if (intent.getStringExtra("audioDuration") != null) {
	            	activity.durationView.setText(intent.getStringExtra("audioDuration"));
	            }
	            activity.positionBar.setMax(
	            		intent.getIntExtra("cDuration", 0));
	        }
            // When playback ends, the position and both labels reset to "00:00", and the button
            // goes back to the play icon.
            if (intent.getBooleanExtra("finished", false)) {
            	activity.positionBar.setProgress(0);
            	activity.currentTimeView.setText("00:00");
            	activity.durationView.setText("00:00");
            	// This has its own try, so a missing button or drawable does not skip the steps
            	// below.
            	try {
					final ImageView btn = (ImageView) activity
							.findViewById(R.id.player_play);
            		btn.setImageDrawable(activity
            				.getResources().getDrawable(R.drawable.player_play));
            	} catch (Exception e) {
            	}
            }
            // Moves the selection to AppState.selectedRow in the list that matches the storage location.
            // An unparsable location counts as 0.
            if (intent.getBooleanExtra("nextInPlayList", false)) {
				final int fileLocation = RecorderUtils.parseIntOr(
						RecorderUtils.getStringPref(activity,
								"key_location_of_recording", "0"), 0);
				// Location 0 highlights the row in RecordingListManager, and location 1 selects it
				// in FileListController. Any other value changes nothing.
				if (fileLocation == 0) {
					final RecordingListManager listController = RecordingListManager
							.getInstance();
					listController.init(activity);
					listController.highlightRow(AppState.selectedRow);
				}
				if (fileLocation == 1) {
					final FileListController fileListController = FileListController
							.getInstance();
					fileListController.init(activity);
					fileListController.selectItem(AppState.selectedRow);
				}
            }
            // "prepared" hides the player spinner once the media is ready.
            if (intent.getBooleanExtra("prepared", false)) {
				try {
					final ProgressBar progressBar = (ProgressBar) activity
							.findViewById(R.id.progressBarPlayer);
					progressBar.setVisibility(View.GONE);
            	} catch (Exception e) {
            	}
            }
            if (intent.getBooleanExtra("download_in_progress", false)) {
            	try {
            		// The first broadcast of a download, which carries "download_show_dialog",
            		// creates activity.progressDialog. Later broadcasts only rewrite its message.
            		// For example, progress 42 gives "<downloading>... (42 %)".
            		if (intent.getBooleanExtra("download_show_dialog", false)) {
						activity.progressDialog = new ProgressDialog(
								activity);
						activity.progressDialog
        						.setMessage(activity
                                .getString(R.string.downloading_from) + " "
                                + activity
                                        .getString(R.string.google_drive));
						// Back and outside touches cannot close the dialog, so the cancel button
						// is the only way out. That button stops the service.
						activity.progressDialog.setCancelable(false);
						activity.progressDialog.setButton(
								DialogInterface.BUTTON_NEGATIVE, activity
										.getString(R.string.cancel),
								new DownloadCancelListener(this));
						activity.progressDialog.show();
            		} else if (activity.progressDialog != null) {
						activity.progressDialog.setMessage(activity
                                .getString(R.string.downloading)
								+ "... ("
                                        + intent.getLongExtra("progress", 0)
                                        + " %)");
            		}
            		// On completion the dialog and the spinner are removed. The download dialog
            		// field is not cleared, so later progress broadcasts would still update it.
            		if (intent.getBooleanExtra("download_complete",
							false)) {
						if (activity.progressDialog != null) {
							activity.progressDialog.dismiss();
            			}
						final ProgressBar progressBar = (ProgressBar) activity
								.findViewById(R.id.progressBarPlayer);
						progressBar.setVisibility(View.GONE);
            		}
            	} catch (final Exception e) {
            	}
            }
            if (intent.getBooleanExtra("upload_in_progress", false)) {
            	if (intent.getBooleanExtra("upload_show_dialog", false)) {
            		// exportDialog is separate from progressDialog, so upload and download dialogs
            		// do not replace each other.
            		activity.exportDialog = new ProgressDialog(activity);
            		// The title ends with the last path segment of the first "audio_file_location"
            		// entry. UploadCancelListener deletes that same file.
            		activity.exportDialog
                    		.setMessage(activity.getString(R.string.uploading_to)
                    				+ " "
                    				+ activity
                                            .getString(R.string.google_drive)
                                            + ":\n"
            								+ RecorderUtils
                                                    .getLastPathSegment(
                    										RecorderUtils
                                                                    .loadMap(
                                                                            activity,
                                                                            "audio_file_location")
                                                                    .get(0)));
            		// Not cancelable, so only the cancel button, through UploadCancelListener,
            		// stops the upload.
            		activity.exportDialog.setCancelable(false);
            		activity.exportDialog.setButton(
                    		DialogInterface.BUTTON_NEGATIVE,
                            activity.getString(R.string.cancel),
            				new UploadCancelListener(this));
            		activity.exportDialog.show();
            	} else if (activity.exportDialog != null) {
            		activity.exportDialog.setMessage(
							activity.getString(R.string.uploading) + "... (" +
							intent.getLongExtra("progress", 0) + " %)");
				}
	            // On success the dialog and the spinner close, a confirmation is shown, and the
	            // Drive file list reloads to include the new file.
	            if (intent.getBooleanExtra("upload_complete", false)) {
	            	if (activity.exportDialog != null) {
	            		activity.exportDialog.dismiss();
					}
					final ProgressBar progressBar = (ProgressBar) activity
							.findViewById(R.id.progressBarPlayer);
					progressBar.setVisibility(View.GONE);
					RecorderUtils.showSafeMessageDialog(
							activity, activity.getString(
                                    R.string.saved_successfully, activity
                                            .getString(R.string.app_name)),
                            null, 0,
                            R.string.ok, 0, false,
                            false);
	            	final FileListController fileListController = FileListController
	            			.getInstance();
	            	fileListController.init(activity);
	            	fileListController.loadFromDrive();
	            }
	            // On failure only the dialog is closed, and an error naming Google Drive is shown.
	            if (intent.getBooleanExtra("upload_failed", false)) {
	            	if (activity.exportDialog != null) {
	            		activity.exportDialog.dismiss();
	            	}
	            	RecorderUtils.showMessageDialog(
							activity,
							activity.getString(R.string.upload_failed, activity
                                    .getString(R.string.google_drive)), null,
                            0, R.string.ok,
                            0, false, false);
            	}
            }
		} catch (Exception e) {
		}
	}
}
