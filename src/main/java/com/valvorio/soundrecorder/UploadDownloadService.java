/*
 * Foreground service that runs one Google Drive transfer at a time: type 0 uploads through
 * UploadTask, type 1, the default, downloads through DownloadTask. Both build a Drive client from
 * the account name in the drivecred preferences and fill the package-visible fields before handing
 * this service to the task. While running is true further start commands are ignored;
 * stopTransfer() clears it, removes the notification and stops the service. onDestroy cancels a
 * running task before that.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import org.acra.ACRA;

@SuppressLint("UseSparseArrays")
public class UploadDownloadService extends Service {

	/**
	 * Set before a transfer starts and cleared only by stopTransfer(), so overlapping start
	 * commands are dropped.
	 */
	private boolean running;
	int transferType;
	String driveFolderId,audioFileLocation, statusText, appName, storagePath; 	
	PendingIntent contentIntent;	
	Notification notification;
	NotificationManager notificationManager;
	
	Drive drive;
	private DriveHelper driveHelper;
	private int errorCount;	
	
	private AsyncTask<Void, Integer, Void> uploadTask, downloadTask;	
	
	@Override
	public void onCreate() {
		super.onCreate();		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		AppState.progressHidden = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Commands without extras do nothing.
			if (intent.getExtras() != null) {
				if (!running) {
					running = true;
					// The transfer works on the first entry of the saved audio_file_location list.
					audioFileLocation = RecorderUtils.loadMap(this, "audio_file_location").get(0);
					transferType = intent.getExtras().getInt("type", 1);
					showNotification();
					
					if (transferType == 0) {
						String accountName = RecorderUtils.getStringFromNamedPrefs(UploadDownloadService.this, "drivecred","username", "");
						driveHelper = new DriveHelper();
						GoogleAccountCredential googleAccountCredential = driveHelper.createCredential(this, accountName);
						drive = driveHelper.buildDriveService(googleAccountCredential, "myuser");
						driveFolderId = RecorderUtils.getStringPref(UploadDownloadService.this,	"drive_folder_id", null);
						uploadTask = new UploadTask(this).execute();
					}
					
					if (transferType == 1) {                       
						storagePath = RecorderUtils.getSdFolder(this); 
						String accountName = RecorderUtils.getStringFromNamedPrefs(UploadDownloadService.this, "drivecred","username", "");
						driveHelper = new DriveHelper();
						GoogleAccountCredential googleAccountCredential = driveHelper.createCredential(this, accountName);
						drive = driveHelper.buildDriveService(googleAccountCredential, "myuser");
						// Download needs external storage. Without it a toast is shown and the
						// service stops.
						if (storagePath != null) {
							downloadTask = new DownloadTask(this).execute();
						} else {
							Toast.makeText(this, getString(R.string.no_external_storage), Toast.LENGTH_LONG).show();
							stopTransfer();
						}
					}	
				}
			}
		} catch (Exception e) {
			// Only the first three failures are reported; START_STICKY is returned either way.
			if (errorCount++ < 3) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {					
		try {			
			if (downloadTask != null) {
				if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
					downloadTask.cancel(true);
				}
			}
			
			if (uploadTask != null) {
				if (uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
					uploadTask.cancel(true);
				}
			}			
		} catch (Exception e) {}		
		stopTransfer();		
		// Cleared on every destroy, after any running task is cancelled.
		AppState.saving = false;
		super.onDestroy();		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started; binding returns no interface.
		return null;
	}

	@SuppressWarnings("deprecation")
	private void showNotification() {		
		appName = getString(R.string.app_name);
		
		if(transferType==0){			
			statusText = getString(R.string.uploading)+" ... ";
		}
		
		if(transferType==1){			
			statusText = getString(R.string.downloading)+" ... ";
		}
		
		Intent intent = new Intent(this, SoundRecorderActivity.class);
		notification = new Notification();
		notification.tickerText = appName;
		notification.icon = R.drawable.ic_launcher;
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code, so the
		// current flags apply.
		contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification = RecorderUtils.setLatestEventInfo(this, notification, appName, statusText, contentIntent);
		// The same id 12345 serves notify, startForeground and the cancel in stopTransfer().
		notificationManager.notify(12345, notification);
		startForeground(12345, notification);
	}

	final void stopTransfer() {
		try {
			running = false;
			notificationManager.cancel(12345);	
			this.stopSelf();
		} catch (Exception e) {}
	}

}
