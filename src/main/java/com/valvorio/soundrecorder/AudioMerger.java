/*
 * Combines the numbered segment files mRecTmpFile0, mRecTmpFile1 and so on into one recording.
 * startMerge hands the work to SaveRecordingTask, which uses one of the two join methods. Both
 * join methods read the segments in index order, so the segment numbers set the order of the audio
 * in the output. The activity supplies the preferences that describe the WAV format and the copy
 * buffer size.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the temporary segments of a paused and resumed recording into the final file. The work
 * runs in SaveRecordingTask; both join methods throw on failure, so the task keeps the segments.
 */
class AudioMerger {

	/**
	 * Used as the context for reading the format and buffer preferences.
	 */
	final Activity activity;
	// Set by SaveRecordingTask to the "key_location_of_recording" value: 0 local, 1 Drive upload.
	int fileLocation;

	AudioMerger(Activity activity) {
		this.activity = activity;
	}

	protected void startMerge() {
		// Returns at once because the join runs asynchronously, so callers cannot assume the
		// output exists when this returns.
		new SaveRecordingTask(this).execute();
	}

	/**
	 * Appends the audio tracks of mRecTmpFile0 .. mRecTmpFile(n-1) with the given extension, in
	 * that order, into one MP4 container at outPath.
	 */
	protected void mergeAudioTracks(String folder, String outPath, int n, String ext) throws IOException {
		List<Movie> movies = new ArrayList<Movie>();
		List<Track> audioTracks = new ArrayList<Track>();
		try {
			for (int i = 0; i < n; i++) {
				// Segments must exist at folder/mRecTmpFile<i><ext>. A missing or unreadable
				// segment throws here, before the output file has been opened.
				Movie movie = MovieCreator.build(folder + File.separator + "mRecTmpFile" + i + ext);
				movies.add(movie);
				for (Track track : movie.getTracks()) {
					// Only tracks whose handler is "soun" are kept, so any non-audio track in a
					// segment is dropped.
					if ("soun".equals(track.getHandler())) {
						audioTracks.add(track);
					}
				}
			}
			// With n of 0, or with segments that carry no audio, this throws before the output
			// file is created.
			if (audioTracks.isEmpty()) {
				throw new IOException("No audio track in the segments");
			}

			Movie result = new Movie();
			// AppendTrack joins the collected tracks back to back in list order, giving one
			// continuous audio track.
			result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			Container container = new DefaultMp4Builder().build(result);

			// The output is opened only after the container is built, so a failure while building
			// leaves any existing file at outPath untouched.
			FileOutputStream out = new FileOutputStream(outPath);
			try {
				container.writeContainer(out.getChannel());
			} finally {
				out.close();
			}
		} finally {
			// Closing the tracks closes the segment files they read from.
			for (Movie movie : movies) {
				for (Track track : movie.getTracks()) {
					try {
						// Close failures are swallowed, so one bad track does not stop the others
						// from closing or replace the exception already on its way out.
						track.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Writes one 44-byte PCM header sized for all the segments' data, then the data of
	 * mRecTmpFile0.wav .. mRecTmpFile(n-1).wav in order. The format is the one AudioRecorder
	 * stores in the prefs when it writes a segment.
	 */
	protected void concatWavFiles(String folder, String outPath, int n) throws IOException {
		File[] segments = new File[n];
		long dataLength = 0;
		for (int i = 0; i < n; i++) {
			segments[i] = new File(folder + File.separator + "mRecTmpFile" + i + ".wav");
			// Only the bytes after each segment's 44-byte header count as data. For example, three
			// files of 144 bytes give 3 × 100 = 300 data bytes.
			dataLength += segments[i].length() - 44;
		}

		int sampleRate = RecorderUtils.getIntPref(activity, "sample_rate", 22050);
		// The defaults describe 16-bit mono at 22050 Hz, which gives 22050 × 2 = 44100 bytes per
		// second.
		int byteRate = RecorderUtils.getIntPref(activity, "byte_rate", sampleRate * 2);
		short bitsPerSample = 16;
		// Bytes per sample frame. With 44100 divided by 22050 this gives 2.
		short blockAlign = (short) (byteRate / sampleRate);
		// Derived from the frame size: a 2-byte frame at 16 bits gives 1 channel, and a 4-byte
		// frame gives 2 channels.
		short channels = (short) (blockAlign * 8 / bitsPerSample);

		// Sizes past 4 GB cannot be written in a WAV header and wrap.
		ByteBuffer out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes("US-ASCII"));
		// The RIFF size counts everything after this field, which is the 36 remaining header bytes
		// plus the data. For 300 data bytes it is 336.
		out.putInt((int) (36 + dataLength));
		out.put("WAVE".getBytes("US-ASCII"));
		out.put("fmt ".getBytes("US-ASCII"));
		// An fmt chunk length of 16 and a format tag of 1 mark uncompressed PCM.
		out.putInt(16);
		out.putShort((short) 1);
		out.putShort(channels);
		out.putInt(sampleRate);
		out.putInt(byteRate);
		out.putShort(blockAlign);
		out.putShort(bitsPerSample);
		out.put("data".getBytes("US-ASCII"));
		out.putInt((int) dataLength);

		// The copy chunk size only affects how the bytes are moved, not what is written.
		byte[] buffer = new byte[RecorderUtils.getIntPref(activity, "buffer_size", 8192)];

		FileOutputStream wav = new FileOutputStream(outPath);
		try {
			wav.write(out.array());
			for (File segment : segments) {
				RandomAccessFile in = new RandomAccessFile(segment, "r");
				try {
					// Skips each segment's own header, so only its sample data follows the
					// combined header.
					in.seek(44);
					int read;
					// read returns -1 at the end of the file, which ends the loop for that
					// segment.
					while ((read = in.read(buffer)) > 0) {
						wav.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			}
		} finally {
			wav.close();
		}
	}

}
