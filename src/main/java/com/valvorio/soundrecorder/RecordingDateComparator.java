/*
 * Sort order that LoadFilesTask applies before numbering the rows. The name tiebreak gives files
 * with equal times the same order on every load.
 */
package com.valvorio.soundrecorder;

import java.io.File;
import java.util.Comparator;

/**
 * Orders recordings newest first by modification time, then by name. Row 0 is therefore the
 * latest recording, which startRecording selects by resetting AppState.selectedRow to 0.
 */
class RecordingDateComparator implements Comparator<File> {

	@Override
	public int compare(File lhs, File rhs) {
		int order = Long.compare(rhs.lastModified(), lhs.lastModified());
		if (order == 0) {
			order = lhs.getName().compareTo(rhs.getName());
		}
		return order;
	}

}
