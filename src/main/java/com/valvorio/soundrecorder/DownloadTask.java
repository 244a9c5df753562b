package com.valvorio.soundrecorder;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs one Drive download off the UI thread. failed is set in the background and read later by
 * finishDownload on the UI thread.
 */
class DownloadTask extends AsyncTask<Void, Integer, Void> {
	
	boolean failed;
	final UploadDownloadService service;
	
	DownloadTask(UploadDownloadService service) {
		this.service = service;
	}

	@Override
	protected void onPreExecute() { // asks the UI to show the download dialog
		Intent intent = new Intent("valvorio.PLAYER");
		intent.putExtra("download_in_progress", true);
		intent.putExtra("download_show_dialog", true);
		intent.setPackage("com.valvorio.soundrecorder");
		service.sendBroadcast(intent);
	}

	protected Void doInBackground(Void... unused) { // Background work that shouldn't disturb UI
		downloadFile();
			
		return null;
	}

	// Downloads the Drive file into the local storage folder as the play temp file.
	protected Void downloadFile() {
		try { //delete any existing temp files before downloading a new one.
			File dir = new File(service.storagePath);

			// The prefix match removes every name that starts with the temp name. If the folder is
			// missing, listFiles returns null and the loop throws, so the outer catch marks the
			// task failed.
			File[] filesToDelete = dir.listFiles(new PlayTmpFileFilter(this));
			for (File f : filesToDelete) { 
				try {
					f.delete();
				} catch (Exception e) {
					// if couldn't be deleted, we will overwrite it later.
				}
			}
		
			File file;
			FileOutputStream fileOutputStream;
			
			// The name is always the same, so each download replaces the previous play temp file.
			file = new File(service.storagePath+File.separator+"mPlayTmpFile");
			fileOutputStream =  new FileOutputStream(file);

			com.google.api.client.googleapis.media.MediaHttpDownloader mediaDownloader = new com.google.api.client.googleapis.media.MediaHttpDownloader(
					service.drive.getRequestFactory().getTransport(), 
					service.drive.getRequestFactory().getInitializer());
			mediaDownloader.setProgressListener(new DownloadProgressListener(service));
		    // 524288 = 512 * 1024.
		    mediaDownloader.setChunkSize(524288);
		    try {
		    mediaDownloader.download( 
	    			new com.google.api.client.http.GenericUrl(service.audioFileLocation), 
	    			fileOutputStream);
		    } finally {
		    	fileOutputStream.close();
		    }
		} catch (Exception e) {
			// Any exception, from a missing folder to a Drive error, is reported later by
			// finishDownload.
			failed = true;
		} 
		
		return null;
	}

	@Override
    protected void onPostExecute(Void unused) {
   		finishDownload(unused);
    }
	
	/**
	 * This acts only on failure. A successful download is announced and stopped by
	 * DownloadProgressListener on MEDIA_COMPLETE.
	 */
	protected void finishDownload(Void unused) {
		if (failed) {
			// tells the UI the download is over, then stops the service
			Intent broadcastIntent = new Intent("valvorio.PLAYER");
			broadcastIntent.putExtra("download_in_progress", true);
			broadcastIntent.putExtra("download_complete", true);
			broadcastIntent.setPackage("com.valvorio.soundrecorder");
			service.sendBroadcast(broadcastIntent);
			
			service.stopSelf();
		}
	}
}
