/*
 * Filename filter accepting names that start with mPlayTmpFile, so DownloadTask can delete old
 * playback temp files.
 */
package com.valvorio.soundrecorder;

import java.io.File;
import java.io.FilenameFilter;

class PlayTmpFileFilter implements FilenameFilter {
	
	final DownloadTask task;
	
	PlayTmpFileFilter(DownloadTask task) {
		this.task = task;
	}

	public boolean accept(File dir, String in) {
		return in.startsWith("mPlayTmpFile");
	}
}
