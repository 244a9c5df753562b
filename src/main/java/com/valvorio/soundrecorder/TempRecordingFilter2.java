package com.valvorio.soundrecorder;

import java.io.File;
import java.io.FilenameFilter;

class TempRecordingFilter2 implements FilenameFilter {
	
	final SaveRecordingTask files;
	
	TempRecordingFilter2(SaveRecordingTask saveRecordingTaskMy) {
		files = saveRecordingTaskMy;
	}

	@Override
	public boolean accept(final File dir, final String filename) {
		// Case-sensitive match on the "mRecTmpFile" name prefix.
		return filename.startsWith("mRecTmpFile");
	}
}
