/*
 * Checks that the chosen Google account can reach Drive and records the outcome in the Drive
 * preference. onPreExecute shows a wait dialog on the UI thread. doInBackground hands off to
 * connectInBackground, which lists the root folders as an access test. The result is written to
 * the recoveryIntent and authFailed fields. onPostExecute then calls finishConnect, which reads
 * those two fields to check or uncheck drivePref, save the account, or start the account recovery
 * screen. AsyncTask runs these steps in order, so the fields are set before finishConnect reads
 * them.
 */
package com.valvorio.soundrecorder;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;

class DriveConnectTask extends AsyncTask <String, Void, Void> {

	final RecordingsPrefsActivity activity;
	
	DriveConnectTask(RecordingsPrefsActivity recordingsPrefsActivity) {
		activity = recordingsPrefsActivity;
	}
	
	/**
	 * Created in onPreExecute and dismissed in finishConnect.
	 */
	ProgressDialog progressDialog;
	/**
	 * Non-null only when the auth error can be resolved by the user, for example by granting
	 * access on the screen this intent opens.
	 */
	Intent recoveryIntent = null;
	/**
	 * Set by connectInBackground for any failure: no network, an I/O or security error, or an auth
	 * error that the user can recover from.
	 */
	boolean authFailed = false;
	
	/**
	 * Has three outcomes: launch recovery, mark the account connected, or uncheck the preference
	 * and show a toast.
	 */
	protected void finishConnect(final Void result) {
		// Any exception from dismiss is ignored, so the outcome below is still applied.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (final Exception e) {
		}
		if (recoveryIntent != null) {
			// Request code 1 routes the user's answer back to the activity's onActivityResult.
			activity.startActivityForResult(recoveryIntent, 1);
		} else if (!authFailed) {
			// On success the account is saved under "username" in the "drivecred" prefs, and the
			// summary names the account.
			activity.drivePref.setChecked(true);
			RecorderUtils.putStringInNamedPrefs(activity,
					"drivecred", "username", activity.driveAccount);
			activity.drivePref.setSummary(activity.getString(R.string.connected_as, activity.driveAccount));
		}
		// A recoverable failure is left to the recovery screen, so the preference is unchecked
		// only when there is nothing to recover.
		if (authFailed && recoveryIntent == null) {
			activity.drivePref.setChecked(false);
			Toast.makeText(
					activity,
					R.string.cant_access_drive,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.please_wait));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new ConnectTaskCancelListener(this));
		progressDialog.show();
	}

	@SuppressWarnings("deprecation")
	protected Void connectInBackground(final String... params) {
		if (RecorderUtils.isNetworkConnected(activity)) {
			try {
				final DriveHelper driveHelper = new DriveHelper();
				final Drive service = driveHelper.buildDriveService(
						driveHelper.createCredential(activity, activity.driveAccount),
						activity.getString(R.string.app_name));
				final ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();
				// The listed files are only collected. Reaching the end of the loop without an
				// exception is what counts as success.
				Drive.Files.List request = service.files().list();
				// Page through the folders in the Drive root to verify access
				do {
					// Asks only for folders directly under root that are not in the trash.
					request.setQ("'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
					final FileList list = request.execute();
					files.addAll(list.getItems());
					// The loop continues while the next page token is non-empty. A null or empty
					// token ends it after the last page.
					request.setPageToken(list.getNextPageToken());
				} while (request.getPageToken() != null
						&& request.getPageToken().length() > 0);
			} catch (final com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
				// Keeps the intent, so finishConnect can send the user to the Drive access screen.
				recoveryIntent = e.getIntent();
				authFailed = true;
			} catch (IOException | SecurityException e) {
				authFailed = true;
			}
		} else {
			// Offline the account cannot be checked, so it is not saved.
			authFailed = true;
		}
		return null;
	}

	@Override
	protected Void doInBackground(String... params) {
		return connectInBackground(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishConnect(result);
	}
}
