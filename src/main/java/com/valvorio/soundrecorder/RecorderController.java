/*
 * Drives the main screen's recorder and player controls. startRecording reads the saved
 * preferences into a RecordService intent, or opens the storage folder dialog when no folder has
 * been saved yet. That dialog's OK listener saves the folder after isFolderWritable passes and
 * calls startRecording again. Playback methods send PlayService intents, carrying either seek
 * extras or a file picked from the saved audio_list map by AppState.selectedRow. Button states
 * follow the shared AppState flags, and the static helpers restyle the record and finish buttons
 * by view id.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

/**
 * 
 * Controls the recorder and player buttons and starts or stops the record
 * and play services.
 * 
 */
@SuppressLint({ "UseSparseArrays", "NewApi", "ClickableViewAccessibility" })
public class RecorderController {

	// The host activity. It is package-private because the listeners here read it through
	// owner.activity for strings, preferences, views and services.
	Activity activity;
	// Holds the last non-null name view passed to startRecording. Later calls with null, such as
	// from the folder dialog, reuse it to copy its text into AppState.timeText.
	private TextView recordingNameView;

	public RecorderController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Attaches touch listeners to the record image and text buttons that
	 * change the background of the record button layout while pressed.
	 */
	protected static void attachRecordTouch(ViewGroup v,
			Context con) {
		// Any failure, such as a missing view or a wrong cast, is swallowed so the rest of the
		// screen setup continues.
		try {
			
			// Both touch listeners act on this one layout, so pressing either the image or the
			// text changes the whole button's background.
			LinearLayout recBackground = (LinearLayout) v.findViewById(R.id.record_btn);
			ImageView recImg = (ImageView) v.findViewById(R.id.record_img_button);

			Button recTitle = (Button) v.findViewById(R.id.record_button);

			recImg.setOnTouchListener(new RecordImageTouchListener(recBackground, con));
			recTitle.setOnTouchListener(new RecordButtonTouchListener(recBackground, con));

		} catch (Exception e) {
		}
	}


	/**
	 * Enables finish buttons for pause button in the main control bar.
	 * Sets the text color of the finish button to the enabled color.
	 */
	protected static void enableFinishButtons(Activity con) {
		// Errors from missing views are ignored, leaving the finish button as it was.
		try {
			LinearLayout layout = (LinearLayout) con.findViewById(R.id.finish_btn);
			// img and finishImage both resolve finish_img_button, so the stop drawable and the
			// touch listener end up on the same view.
			ImageView img = (ImageView) con
					.findViewById(R.id.finish_img_button);
			Button title = (Button) con.findViewById(R.id.record_finish);
			ImageView finishImage = (ImageView) con
					.findViewById(R.id.finish_img_button);
			finishImage.setBackgroundResource(R.drawable.player_stop);
			img.setOnTouchListener(new FinishImageTouchListener(layout, con));
			// The text and image get different listener classes, but both are given the same
			// finish layout to restyle.
			title.setOnTouchListener(new TouchHighlightListener(layout, con));
			title.setTextColor(con.getResources().getColor(R.color.text_enabled_1));

		} catch (Exception e) {
		}
	}

	/**
	 * Disables finish buttons in the main control bar.
	 * Sets the text color of the finish button to the disabled color.
	 */
	protected static void disableFinishButtons(Activity con ){
		// The steps mirror enableFinishButtons in reverse: stop_disabled icon, no touch listeners,
		// transparent background, disabled text colour.
		try {
			LinearLayout layout = (LinearLayout) con.findViewById(R.id.finish_btn);
			ImageView img = (ImageView) con
					.findViewById(R.id.finish_img_button);
			Button title = (Button) con.findViewById(R.id.record_finish);
			ImageView finishImage = (ImageView) con
					.findViewById(R.id.finish_img_button);
			finishImage.setBackgroundResource(R.drawable.stop_disabled);
			img.setOnTouchListener(null);
			title.setOnTouchListener(null);
			// The transparent background replaces any pressed2 or pressed3 drawable an earlier
			// touch left on the layout.
			layout.setBackgroundDrawable(con
					.getResources().getDrawable(R.drawable.transparent));
			title.setTextColor(con.getResources().getColor(R.color.text_disabled_1));

		} catch (Exception e) {
		}
	}
	// Works like disableFinishButtons but searches the given view tree, and leaves the stop
	// image's drawable unchanged.
	protected static void disableFinishButtonsIn(ViewGroup v, Context c ){
		try {
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.finish_btn);
			ImageView img = (ImageView) v
					.findViewById(R.id.finish_img_button);
			Button title = (Button) v.findViewById(R.id.record_finish);
			img.setOnTouchListener(null);
			title.setOnTouchListener(null);
			layout.setBackgroundDrawable(c
					.getResources().getDrawable(R.drawable.transparent));
			title.setTextColor(c.getResources().getColor(R.color.text_disabled_1));

		} catch (Exception e) {
		}
	}
	/**
	 * Sets the main record text button title, to record or pause.
	 */
	protected static void setRecordButtonText(Activity activity, int rid) {
		// rid is a string resource id. If the button is missing, the text simply stays as it was.
		try {
			Button record = (Button) activity.findViewById(R.id.record_button);
			record.setText(activity.getString(rid));
		} catch (Exception e) {
		}

	}

	/**
	 * Sets the recorder icon from the assets and attaches a long-click
	 * listener to it.
	 */
	protected static void setupRecorderIcon(ViewGroup v,
			Context con) {
		try {
			ImageView icon = (ImageView) v.findViewById(R.id.recorder_icon);
			// View.setBackground exists only from Jelly Bean, so older releases use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				icon.setBackground(RecorderUtils.loadDrawableFromAssets(con,
						"ic_launcher.png"));
			} else {
				icon.setBackgroundDrawable(RecorderUtils
						.loadDrawableFromAssets(con, "ic_launcher.png"));
			}
			icon.setOnLongClickListener(new ContextLongClickListener(con));

		} catch (Exception e) {

		}
	}

	// Package-level entry point to the private promo-code dialog builder.
	static void openPromoCodeDialog(Context c) {
		showPromoCodeDialog(c);
	}

	/**
	 * Shows a dialog to enter a promotion code.
	 */
	private static void showPromoCodeDialog(Context c) {

		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setMessage("Promotion Code");
		EditText input = new EditText(c);
		// The length filter caps the code at 15 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });

		alert.setView(input);
		alert.setPositiveButton(R.string.ok,
				new AdCodeDialogListener(input, c));

		alert.setNegativeButton(R.string.cancel, new NoOpDialogListener());

		AlertDialog alertd = alert.create();
		// Asks for the soft keyboard to be visible as soon as the dialog opens, so the code can be
		// typed at once.
		alertd.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertd.show();

	}

	/**
	 * Starts the recording by passing an intent to RecordService with the
	 * prefs for output format, audio source, sample rate, channels etc. If no
	 * recording folder is set yet, the folder dialog is shown instead.
	 */
	protected void startRecording(TextView recordingName) {

		// A failure at any step ends the method silently, leaving whatever UI changes were already
		// made.
		try {
			// A null argument keeps the view stored earlier.
			if (recordingName != null) {
				recordingNameView = recordingName;
			}
			String sdFolder = RecorderUtils.getStringPref(activity, "rec_folder_sdcard", null);
			// With no saved folder, the folder dialog opens instead; its OK listener saves a
			// folder and calls this method again.
			if (sdFolder == null) {
				showFolderDialog(null);
			} else {

				Intent recordService = new Intent(activity,
						RecordService.class);

				// Format 1 is the default when the preference is unset.
				int recordMode = RecorderUtils.getIntPrefSafe(activity, "key_output_format", 1);
				recordService.putExtra("recordingType", recordMode);
				int audioSource = RecorderUtils.getIntPrefSafe(activity, "key_mic", 0);
				recordService.putExtra("audioSource", audioSource);

				boolean bAutoGainOff = RecorderUtils.getBooleanPref(activity, "key_disable_agc", true);
				recordService.putExtra("key_disable_agc", bAutoGainOff);

				// Only formats 1 and 2 get a sampleRate extra. Format 1 uses key_aac_quality
				// (default 44100) and format 2 uses key_pcm_sample_rate (default 22050); any other
				// format sends none.
				int typeInt = RecorderUtils.getIntPrefSafe(activity, "key_output_format", 1);
				if (typeInt == 1) {
					int sRate = RecorderUtils.getIntPrefSafe(activity, "key_aac_quality",
							44100);
					recordService.putExtra("sampleRate", sRate);
				}
				if (typeInt == 2) {
					int sRate = RecorderUtils.getIntPrefSafe(activity, "key_pcm_sample_rate",
							22050);
					recordService.putExtra("sampleRate", sRate);
				}
				boolean isTwoChannel = RecorderUtils.getBooleanPref(activity, "key_stereo", false);
				// channelConfig is sent as a short: key_stereo true gives 2, false gives 1.
				short stereoSetting = (short) (isTwoChannel ? 2 : 1);
				recordService.putExtra("channelConfig", stereoSetting);
				// This path is used only to show its last segment below; it is not put in the
				// intent.
				String fileLocation = RecorderUtils.getRecordingPath(typeInt,
						activity);
				boolean setNotif = RecorderUtils.getBooleanPref(activity, "key_show_notification", true);
				recordService.putExtra("showNotification", setNotif);
				// The saved-preference value is replaced by getSdFolder's result, and that result
				// decides below whether the service starts.
				sdFolder = RecorderUtils.getSdFolder(activity);
				recordService.putExtra("tmpdir", sdFolder);

				// During an active recording the button shows pause when AppState.recordingPaused is set
				// and resume otherwise. The visible name is kept in AppState.timeText.
				if (AppState.recording == true) {
					if (AppState.recordingPaused == true) {
						setRecordButtonText(activity, R.string.pause);
						((ImageView) activity.findViewById(R.id.record_img_button))
								.setBackgroundResource(R.drawable.player_pause);
					} else {
						setRecordButtonText(activity, R.string.resume);
						((ImageView) activity.findViewById(R.id.record_img_button))
								.setBackgroundResource(R.drawable.record);
					}
					if (recordingNameView != null) {
						AppState.timeText = recordingNameView.getText()
								.toString();
					}
				} else {
					setRecordButtonText(activity, R.string.pause);
					((ImageView) activity.findViewById(R.id.record_img_button))
							.setBackgroundResource(R.drawable.player_pause);
				}
				// finish
				enableFinishButtons(activity);
				// The name label shows only the last path segment of the recording path.
				TextView fileNameView = (TextView) activity
						.findViewById(R.id.fileName);
				fileNameView
						.setText(RecorderUtils.getLastPathSegment(fileLocation));

				// Names over 30 characters scroll. Shorter ones, for example 20 characters, are
				// centred at wrap-content size.
				if (RecorderUtils.getLastPathSegment(fileLocation).length() > 30) {
					RecorderUtils.startScrollAnimation(activity);
				} else {
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					param.gravity = Gravity.CENTER;
					fileNameView.setLayoutParams(param);
				}

				// The buttons and the file name are updated even when getSdFolder gives null; only
				// the service start is replaced by a toast.
				if (sdFolder != null) {
					activity.startService(recordService);
				} else {
					Toast.makeText(activity,
							activity.getString(R.string.no_external_storage),
							Toast.LENGTH_LONG).show();
				}
				// After each start attempt that has a saved folder, the list selection moves back
				// to row 0.
				AppState.selectedRow = 0;

			}
		} catch (Exception e) {
		}
	}


	/**
	 * Stops the recording by stopping RecordService and resets the record
	 * and finish buttons.
	 */
	protected void stopRecording() {
		// Does nothing unless AppState.recording is set. Otherwise it stops the service, puts back
		// the record label and icon, and disables the finish buttons, in that order.
		if (AppState.recording == true) {
			try {

				activity.stopService(new Intent(activity, RecordService.class));

				setRecordButtonText(activity, R.string.record);
				ImageView recordModeImage = (ImageView) activity
						.findViewById(R.id.record_img_button);
				recordModeImage.setBackgroundResource(R.drawable.record);
				disableFinishButtons(activity);
			} catch (Exception e) {
			}

		}

	}

	// Asks PlayService to seek with seek_value -5, but only while AppState.playing is true;
	// otherwise nothing is sent.
	protected void rewindPlayback() {
		try {
			if (AppState.playing == true) {

				Intent playService = new Intent(activity,
						PlayService.class);
				playService.putExtra("seek", true);
				playService.putExtra("rewind_forward", true);
				playService.putExtra("seek_value", -5);

				activity.startService(playService);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Plays the recording selected in the list by passing its location to
	 * PlayService.
	 */
	protected void playSelected() {

		try {
			// The location preference is stored as a string; parseIntOr is given 0 as its
			// fallback.
			String locPref = RecorderUtils.getStringPref(activity, "key_location_of_recording", "0");
			int fileLocation = RecorderUtils.parseIntOr(locPref, 0);
			if (fileLocation == 0) {
				RecorderUtils.putIntPref(activity, "audio_source", 0);
			}
			// Location 1 sets audio_source to 1, or to 10 before Ice Cream Sandwich. Locations
			// other than 0 and 1 leave audio_source unchanged.
			if (fileLocation == 1) {
				RecorderUtils.putIntPref(activity, "audio_source", 1);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					RecorderUtils.putIntPref(activity, "audio_source", 10);
				}
			}

			Intent playService = new Intent(activity, PlayService.class);
			playService.putExtra("extras", "extras");

			Map<Integer, String> files = RecorderUtils.loadMap(activity,
					"audio_list");

			// AppState.selectedRow is the key into the audio_list map; a row with no entry gives
			// null.
			String file = files.get(AppState.selectedRow);

			HashMap<Integer, String> recFile = new HashMap<Integer, String>();
			recFile.put(0, file);

			// The selection is saved before the null check, but PlayService starts only when file
			// is non-null.
			RecorderUtils.saveMap(recFile, activity,
					"audio_file_location");

			if (file != null) {

				try {
					ImageView playerImg = (ImageView) activity
							.findViewById(R.id.player_play);
					// When the player is not prepared, the icon always shows pause. Once prepared, it
					// follows AppState.paused.
					if (AppState.playerPrepared == false) {
						playerImg
								.setImageDrawable(activity.getResources()
										.getDrawable(
												R.drawable.player_pause));
					} else {
						if (AppState.paused == true) {
							playerImg.setImageDrawable(activity.getResources()
									.getDrawable(R.drawable.player_pause));
						} else {

							playerImg.setImageDrawable(activity.getResources()
									.getDrawable(R.drawable.player_play));
						}
					}
				} catch (Exception e) {
				}

				activity.startService(playService);
			}
		} catch (Exception e) {
			// Failures here are sent as silent ACRA reports rather than dropped.
			ACRA.getErrorReporter().handleSilentException(e);
		}

	}

	// Mirrors rewindPlayback with seek_value 5, and also sends only while AppState.playing is
	// true.
	protected void forwardPlayback() {
		try {
			if (AppState.playing == true) {

				Intent playService = new Intent(activity,
						PlayService.class);

				playService.putExtra("seek", true);
				playService.putExtra("rewind_forward", true);
				playService.putExtra("seek_value", 5);

				activity.startService(playService);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the ongoing playback and the upload/download service.
	 */
	protected void stopPlayback(ProgressDialog dialog) {
		// Both service stops run outside the try, so they happen even when the views below are
		// missing.
		activity.stopService(new Intent(activity, PlayService.class));
		activity
				.stopService(new Intent(activity, UploadDownloadService.class));
		try {
			ImageView playerImg = (ImageView) activity
					.findViewById(R.id.player_play);
			playerImg.setImageDrawable(activity.getResources().getDrawable(
					R.drawable.player_play));
			ProgressBar progress = (ProgressBar) activity
					.findViewById(R.id.progressBarPlayer);
			progress.setVisibility(View.GONE);
			// dialog may be null when there is no progress dialog to close.
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}

	}

	// Asks whether to resume an upload: yes goes to UploadDialogListener and no to
	// DeleteFileDialogListener. Because it is not cancelable, back cannot dismiss it without a
	// choice.
	final void showResumeUploadDialog() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.resume_upload));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.yes, new UploadDialogListener(
					this));

			builder.setNegativeButton(R.string.no,
					new DeleteFileDialogListener(this));
			builder.show();
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}

	}

	// Builds the storage folder dialog. It offers one radio button for each of the first three
	// storage volumes, each filling the text field with that volume's path plus the app name. The
	// field itself is prefilled with a folder chosen below.
	protected void showFolderDialog(String newFolder) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher);

		String title = activity.getString(R.string.sd_card) + " "
				+ activity.getString(R.string.folder);

		String folder = "";
		// A non-null newFolder, such as text the write check rejected, takes priority over the
		// saved preference; the app folder is used only when neither exists.
		if (newFolder != null) {
			folder = newFolder;
		} else {
			folder = RecorderUtils
					.getStringPref(activity, "rec_folder_sdcard",
							RecorderUtils.getAppFolder(activity));

		}

		builder.setTitle(title);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		final EditText editText = new EditText(activity);

		RadioGroup group = new RadioGroup(activity);
		final RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		group.setLayoutParams(param);
		group.setOrientation(RadioGroup.VERTICAL);
		// Only indexes 0, 1 and 2 get a button, so any further volumes are not offered.
		final ArrayList<String> storageList = RecorderUtils.listStorageVolumes(activity);

		for (int i = 0; i < storageList.size(); i++) {
			String storageName = "";

			if (i == 0) {
				RadioButton defBtn = new RadioButton(activity);

				defBtn.setText(activity.getString(R.string.default_storage));
				defBtn.setLayoutParams(new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
				defBtn.setOnClickListener(new DefaultStorageClickListener(this, editText, storageList));
				group.addView(defBtn);
				// A button starts checked when the current folder begins with that volume's path,
				// for example any folder under the first volume checks the default button.
				if (folder.startsWith(storageList.get(0))) {
					defBtn.setChecked(true);
				}

			}

			if (i == 1) {
				storageName = activity.getString(R.string.external_storage);
				RadioButton ext = new RadioButton(activity);

				ext.setText(storageName);
				ext.setLayoutParams(new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
				ext.setOnClickListener(new ExternalStorageClickListener(this, editText, storageList));
				group.addView(ext);
				if (folder.startsWith(storageList.get(1))) {
					ext.setChecked(true);
				}

			}
			if (i == 2) {
				storageName = activity.getString(R.string.external_storage)
						+ " 2";
				RadioButton ext2 = new RadioButton(activity);

				ext2.setText(storageName);
				ext2.setLayoutParams(new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
				ext2.setOnClickListener(new SecondStorageClickListener(this, editText, storageList));
				group.addView(ext2);
				if (folder.startsWith(storageList.get(2))) {
					ext2.setChecked(true);
				}

			}

		}

		if (editText != null) {
			editText.setText(folder);

		}

		layout.addView(group);
		layout.addView(editText);
		builder.setView(layout);

		// OK hands the text field to FolderDialogOkListener, which checks, saves and starts
		// recording.
		builder.setPositiveButton(R.string.ok,
				new FolderDialogOkListener(this, editText));

		builder.setNegativeButton(R.string.cancel, new FolderDialogCancelListener(this));

		final AlertDialog dialog = builder.create();
		dialog.show();

		// alertTitle is looked up by name at run time; if no such view is found, the title keeps
		// its default size.
		int titleId = activity.getResources().getIdentifier(
				"alertTitle", "id", "android");
		TextView titleView = (TextView) dialog
				.findViewById(titleId);
		if (titleView != null) {
			titleView.setTextSize(15.0f);

		}

	}

	// Static bridge that gives FolderDialogOkListener access to the private write check.
	static boolean checkFolderWritable(RecorderController controller, String folder) {
		return controller.isFolderWritable(folder);
	}

	/**
	 * Checks that a temporary file can be written to the folder; if not, or if the
	 * check fails, the result is false. On KitKat and later, the info dialog is
	 * shown for the first app storage folder that cannot be written.
	 */
	@SuppressLint("NewApi")
	private boolean isFolderWritable(String folder) {
		try {

			final String TMP_FILE = "tmpFile";
			// The test writes a file inside the folder, for example folder /x/App is checked as
			// /x/App/tmpFile.
			folder = folder + "/" + TMP_FILE;

			boolean folderWritable = RecorderUtils.canWriteToPath(activity, folder);

			if (folderWritable == false) {

				// From KitKat on, each app-specific external files directory is tested. The first
				// one that cannot be written shows the info dialog and ends the check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					File[] files = activity.getExternalFilesDirs(null);
					if (files != null) {

						for (File dir : files) {

							if (!RecorderUtils.canWriteFolder(activity, dir.getPath())) {
								showKitkatInfoDialog(dir.getPath());
								return false;
							}

						}

					}

				} else {
					// Before KitKat, a toast reports the failure instead.
					try {
						Toast.makeText(activity,
								activity.getString(R.string.cannot_write_to_folder),
								Toast.LENGTH_LONG).show();
						return false;
					} catch (Exception e) {

					}
				}
				// Reached when every KitKat directory passed or the toast threw; the folder still
				// counts as unwritable.
				return false;

			}

		} catch (Exception e) {
			return false;
		}

		// Reached only when canWriteToPath reported the folder as writable.
		return true;

	}

	// Shows an HTML message that names the given folder and links to more details. OK reopens the
	// folder dialog based on that folder, and Cancel only closes it.
	private void showKitkatInfoDialog(String folder) {
		try {
			String message = activity.getString(R.string.sd_card_kitkat_info) + " ";
			message += activity.getString(R.string.except_for_this_location)
					+ ":" + "<br><br>";
			message += "<font color=\"#65C5E8\">" + folder + "/</font>" + "<br><br>";
			message += activity
					.getString(R.string.use_to_this_location);
			message += "<br><br><small><font color=\"#8BAEBB\">" + "("
					+ activity.getString(R.string.see_more_info_link)
					+ ":<br>"
					+ "<a href=\"https://posts.example/sd-card-write-access\">"
					+ "https://posts.example/sd-card-write-access" + "</a>" + ")"
					+ "</font></small>" + "<br>";

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.app_name);

			builder.setMessage(Html.fromHtml(message));
			builder.setPositiveButton(R.string.ok, new KitkatInfoOkListener(this, folder));
			builder.setNegativeButton(R.string.cancel,
					new KitkatInfoCancelListener(this));

			final AlertDialog dialog = builder.create();
			dialog.show();
			TextView textView = (TextView) dialog
					.findViewById(android.R.id.message);
			// The movement method is set on the dialog's message view after show, so the link in
			// the message responds to taps.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}

	}

	// Each call starts a new RecordingInfoTask bound to this controller.
	protected void runBackgroundTask() {

		new RecordingInfoTask(this).execute();
	}

}
