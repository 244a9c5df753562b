/*
 * Filename filter accepting any file whose name starts with mRecTmpFile, whatever the directory or
 * suffix.
 */
package com.valvorio.soundrecorder;

import java.io.File;
import java.io.FilenameFilter;

class RecTmpFileFilter implements FilenameFilter {

	final SaveRecordingTask owner;

	RecTmpFileFilter(SaveRecordingTask owner) {
		this.owner = owner;
	}

	public boolean accept(File dir, String name) {
		return name.startsWith("mRecTmpFile");
	}
}
