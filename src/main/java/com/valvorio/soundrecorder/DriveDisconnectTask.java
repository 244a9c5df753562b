/*
 * Disconnects the app from Drive by revoking the current access token. The progress dialog is
 * shown on the UI thread. disconnectInBackground fetches the token and revokes it, and sets
 * succeeded. finishDisconnect then clears the saved account and resets drivePref, but only if the
 * revoke reported success.
 */
package com.valvorio.soundrecorder;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

class DriveDisconnectTask extends AsyncTask <Void, Void, Void> {
	
	final RecordingsPrefsActivity activity;
	
	DriveDisconnectTask(RecordingsPrefsActivity recordingsPrefsActivity) {
		activity = recordingsPrefsActivity;
	}
	
	ProgressDialog progressDialog;
	/**
	 * Filled from activity.driveCredential in the background. It stays null if fetching the token
	 * fails.
	 */
	String token = null;
	/**
	 * Holds the value returned by RecorderUtils.revokeGoogleToken, and stays false if any step
	 * throws.
	 */
	boolean succeeded = false;

	protected void finishDisconnect(final Void result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// A failed revoke leaves the stored account, the checkbox and the summary as they were.
		if (succeeded) {
			// Removes the "username" key that DriveConnectTask saved in the "drivecred" prefs.
			RecorderUtils.removeNamedPrefKeys(
					activity, "drivecred", new String[] { "username" });
			activity.drivePref.setChecked(false);
			activity.drivePref.setSummary(activity.getString(R.string.connect_to_drive));
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.please_wait));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DisconnectTaskCancelListener(this));
		progressDialog.show();
	}

	protected Void disconnectInBackground(final Void... params) {
		// Any error here leaves token null. The revoke is then skipped and succeeded stays
		// false.
		try {
			token = activity.driveCredential.getToken();
		} catch (Exception e) {
		}
		try {
			if (token != null) {
				succeeded = RecorderUtils.revokeGoogleToken(
						activity, token);
			}
		} catch (final Exception e) {
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return disconnectInBackground(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishDisconnect(result);
	}
}
