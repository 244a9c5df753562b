/*
 * Decides which files in a directory listing count as recordings. A name must end in one of four
 * audio extensions, written all lowercase or all uppercase, and must not begin with the
 * temporary-file prefix.
 */
package com.valvorio.soundrecorder;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 
 * Accepts audio files by extension, skipping temporary recording files.
 * 
 */
class AudioFileFilter implements FilenameFilter {

	final LoadFilesTask owner;

	AudioFileFilter(LoadFilesTask owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Extensions are matched case by case, so "clip.Mp3" is rejected. The prefix test runs
		// only after an extension has matched.
		return (name.endsWith(".3gp") || name.endsWith(".3GP")
				|| name.endsWith(".wav") || name.endsWith(".WAV")
				|| name.endsWith(".mp4") || name.endsWith(".MP4")
				|| name.endsWith(".mp3") || name.endsWith(".MP3"))
				&& !name.startsWith("mRecTmpFile");

	}

}
