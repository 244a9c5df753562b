/*
 * Relays Drive download progress to the owning transfer service. While bytes arrive, it broadcasts
 * the percentage to the app and refreshes the ongoing notification. On completion it broadcasts a
 * done message, starts playback of the temp file for transfer type 1, and then asks the service to
 * stop the transfer.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;

class DownloadProgressListener implements com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener {
	
	final UploadDownloadService service;
	
	DownloadProgressListener(UploadDownloadService service) {
		this.service = service;
	}

	@Override
	public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) {
		switch (downloader.getDownloadState()) {
		case MEDIA_IN_PROGRESS:
			// Nothing is broadcast or notified while the UI has progress hidden.
			if (!AppState.progressHidden) {	
				Intent broadcastIntent = new Intent("valvorio.PLAYER");
		      	broadcastIntent.putExtra("download_in_progress", true);
		      	// getProgress is a fraction: 0.375 becomes round(37.5) = 38, stored as a long,
		      	// which is why getLongExtra reads it back below.
		      	broadcastIntent.putExtra("progress", Math.round(downloader.getProgress()*100.0)); 
		      	broadcastIntent.setPackage("com.valvorio.soundrecorder");
		      	service.sendBroadcast(broadcastIntent);
		      	
		      	 //updating the progress
				service.notification = RecorderUtils.setLatestEventInfo(service, service.notification, service.appName, service.statusText+"("+broadcastIntent.getLongExtra("progress", 0L)+" %)", service.contentIntent);
				service.notificationManager.notify(12345, service.notification);
			}
			break;
		case MEDIA_COMPLETE:
			Intent completeIntent = new Intent("valvorio.PLAYER");
			completeIntent.putExtra("download_in_progress", true);
			completeIntent.putExtra("download_complete", true);
			completeIntent.setPackage("com.valvorio.soundrecorder");
			service.sendBroadcast(completeIntent);
			
			// For type 1, the downloaded file's path is saved as map entry 0 under
			// "audio_file_location" before PlayService starts, so that the player can find it.
			if (service.transferType == 1) {
				HashMap<Integer, String> map = new HashMap<Integer, String>();
				map.put(0, RecorderUtils.getSdFolder(service)+File.separator+"mPlayTmpFile");
				RecorderUtils.saveMap(map, service, "audio_file_location");
				Intent playIntent = new Intent(service, PlayService.class);
				playIntent.putExtra("extras", "extras");
				service.startService(playIntent); 
			} 
			
			service.stopTransfer();
			break;
		}
	}

}
