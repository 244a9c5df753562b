/*
 * Filename filter that accepts only names starting with the temporary recording prefix; accept
 * ignores both the directory and the stored task.
 */
package com.valvorio.soundrecorder;

import java.io.File;
import java.io.FilenameFilter;

class SingleSegmentFilter implements FilenameFilter {
	
	final SaveRecordingTask task;
	
	SingleSegmentFilter(SaveRecordingTask saveRecordingTask) {
		task = saveRecordingTask;
	}

	@Override
	public boolean accept(final File dir, final String filename) {
		// Case-sensitive match on the "mRecTmpFile" name prefix.
		return filename.startsWith("mRecTmpFile");
	}
}
