/*
 * Filename filter that accepts only names starting with "mRecTmpFile", whatever the directory; the
 * stored task is not consulted.
 */
package com.valvorio.soundrecorder;

import java.io.File;
import java.io.FilenameFilter;

class TempRecordingFilter implements FilenameFilter {

	final SaveRecordingTask task;
	
	TempRecordingFilter(SaveRecordingTask saveRecordingTask) {
		task = saveRecordingTask;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.startsWith("mRecTmpFile");
	}
}
