/*
 * Uploads the file at the service's audioFileLocation to Drive on a background thread. Beforehand
 * it broadcasts a request to show the upload dialog. The background step checks the network and
 * the stored drive_connected flag, then sends the file as a chunked insert. Afterwards it either
 * broadcasts failure and stops the service, or broadcasts completion.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

class UploadTask extends AsyncTask<Void, Integer, Void> {

	final UploadDownloadService service;
	/**
	 * Written by uploadFile in the background and read by onUploadFinished afterwards; any
	 * readiness flag still false, or failed set to true, selects the failure report.
	 */
	boolean failed,networkReady,driveConnected;
	
	UploadTask(UploadDownloadService service) {
		this.service = service;
	}

	@Override
	protected void onPreExecute() { // asks the UI to show the upload dialog
		Intent intent = new Intent("valvorio.PLAYER");
		intent.putExtra("upload_in_progress", true);
		intent.putExtra("upload_show_dialog", true);
		intent.setPackage("com.valvorio.soundrecorder");
		service.sendBroadcast(intent);
	}

	protected Void doInBackground(Void... unused) { // Background work with no UI
		uploadFile();

		return null;
	}
	
	@Override
    protected void onPostExecute(Void unused) {
   		onUploadFinished(unused);
    }
	
	protected void onUploadFinished(Void unused) {
		Intent intent = new Intent("valvorio.PLAYER");
		intent.putExtra("upload_in_progress", true);
		intent.setPackage("com.valvorio.soundrecorder");
		
		// A skipped upload, from no network or no Drive link, is reported as failed, just like an
		// exception.
		if (failed || !networkReady || !driveConnected) {
			// report the failed upload and stop the service
			intent.putExtra("upload_failed", true);
			service.sendBroadcast(intent);
			service.stopSelf();
		}
		else {
			// report the finished upload
			intent.putExtra("upload_complete", true);
			// The service is not stopped here; on success, the progress listener's completion step
			// already called stopTransfer during the insert.
			service.sendBroadcast(intent);
		}
		
	}
	
	protected Void uploadFile() {   
		try {
			/**
			 * Inserting a file. 
			 */
			networkReady = RecorderUtils.isNetworkConnected(service);
			driveConnected = RecorderUtils.getBooleanPref(service, "drive_connected", false);

			if (networkReady && driveConnected) { //Network may have been disconnected
				File body = new File();
				body.setTitle(RecorderUtils.getLastPathSegment(service.audioFileLocation));
				body.setMimeType("application/x-audio"); //audio file

				if (service.driveFolderId != null) {
					body.setParents(Arrays.asList(
							new ParentReference().setId(service.driveFolderId)));
				}

				java.io.File fileContent = new java.io.File(service.audioFileLocation); 

				BufferedInputStream is = new BufferedInputStream(new FileInputStream(
						fileContent)); 

				com.google.api.client.http.InputStreamContent mediaContent =
						new com.google.api.client.http.InputStreamContent("application/x-audio", is);
				// The known length lets the uploader compute the progress fraction it reports.
				mediaContent.setLength(fileContent.length());

				Drive.Files.Insert insert = service.drive.files().insert(body, mediaContent); 
				insert.getMediaHttpUploader().setProgressListener(new UploadProgressListener(service));
				insert.getMediaHttpUploader().setChunkSize(com.google.api.client.googleapis.media.MediaHttpUploader.MINIMUM_CHUNK_SIZE);
				try {
					insert.execute();
				} finally {
					// The stream is closed whether or not the insert succeeds, and an insert error
					// still reaches the outer catch and sets failed.
					is.close();
				}
			} 
		} catch (Exception e) { // any error marks the upload as failed
			failed = true;
		} 

		return null;
	}

}
