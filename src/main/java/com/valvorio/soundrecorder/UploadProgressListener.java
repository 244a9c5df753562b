/*
 * Relays Drive upload progress to the transfer service and the app. It stores upload status 1 in
 * preferences when initiation starts and 2 on completion. While chunks are sent, and unless
 * progress is hidden, it broadcasts percentages and refreshes the notification. At completion it
 * deletes the local file, broadcasts completion and stops the transfer.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;

import java.io.IOException;

class UploadProgressListener implements com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener {

	final UploadDownloadService service;
	
	UploadProgressListener(UploadDownloadService service) {
		this.service = service;
	}
	
	@Override
	public void progressChanged(com.google.api.client.googleapis.media.MediaHttpUploader uploader) throws IOException {
		switch (uploader.getUploadState()) {
		case INITIATION_STARTED:
			RecorderUtils.putIntPref(service, "upload_status", 1); //the upload is in progress
			break;
		case MEDIA_IN_PROGRESS:
			if (!AppState.progressHidden) {
					Intent broadcastIntent = new Intent("valvorio.PLAYER");
			      	broadcastIntent.putExtra("upload_in_progress", true);
			      	// Turns the fraction into a whole percent, e.g. 0.5 gives 50, held as a long
			      	// so that getLongExtra reads it back for the notification text.
			      	broadcastIntent.putExtra("progress", Math.round(uploader.getProgress()*100.0)); 
			      	broadcastIntent.setPackage("com.valvorio.soundrecorder");
			      	service.sendBroadcast(broadcastIntent);
			      	
			      	//updating the progress
					service.notification = RecorderUtils.setLatestEventInfo(service, service.notification, service.appName, service.statusText+"("+broadcastIntent.getLongExtra("progress", 0L)+" %)", service.contentIntent);
					service.notificationManager.notify(12345, service.notification);
			}
			break;
		case MEDIA_COMPLETE:
			try {
			    // The completion steps sit in finally, so they run after the two-second pause even
			    // if the sleep is interrupted.
			    Thread.sleep(2000);
			} catch (Exception e) {
			    // do nothing
			} finally {
				(new java.io.File(service.audioFileLocation)).delete(); // uploaded tmpFile should be deleted.
				
				RecorderUtils.putIntPref(service, "upload_status", 2); //the upload is finished
				Intent completeIntent = new Intent("valvorio.PLAYER");
				completeIntent.putExtra("upload_in_progress", true);
				completeIntent.putExtra("upload_complete", true);
				completeIntent.setPackage("com.valvorio.soundrecorder");
				service.sendBroadcast(completeIntent);
				service.stopTransfer();
			}
			break;
		}
	}
}
