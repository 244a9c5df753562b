/*
 * Builds the local recording list in two steps. listFiles reads the recording folder and fills
 * files and paths in the same order. showFiles then attaches a RecordingListAdapter and the row
 * listeners to the list view and restores the highlighted row. Both steps swallow their
 * exceptions, so a failure leaves a shorter or empty list instead of a crash.
 */
package com.valvorio.soundrecorder;

import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Lists the recording folder in the background, then binds the player list on the UI thread and
 * saves the row index to path map as "audio_list".
 */
class LoadFilesTask extends AsyncTask<Void, Void, Void> {

	final RecordingListManager owner;
	/**
	 * Row data in display order. Index i here matches key i in paths.
	 */
	ArrayList<AudioFileItem> files = new ArrayList<AudioFileItem>();
	// Row index to file path, the same map that is saved as "audio_list".
	HashMap<Integer, String> paths = new HashMap<Integer, String>();

	LoadFilesTask(RecordingListManager owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return listFiles(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		showFiles(result);
	}

	/**
	 * An exception stops the filling part-way, keeping the entries added so far. showFiles then
	 * shows and saves only those entries.
	 */
	protected Void listFiles(Void... params) {
		try {
			String folder = RecorderUtils.getSdFolder(owner.activity);
			// With no folder, nothing is listed. showFiles still runs with empty data and hides
			// the list view.
			if (folder != null) {
				File[] list = new File(folder).listFiles(new AudioFileFilter(this));
				// listFiles returns null when the folder is missing or cannot be read.
				if (list != null) {
					// Sorted before the rows are numbered, so row 0 is the most recent recording.
					Arrays.sort(list, new RecordingDateComparator());
					int count = 0;
					for (File file : list) {
						AudioFileItem item = new AudioFileItem();
						item.title = file.getName();
						item.date = DateFormat.format("MMM dd, yyyy kk:mm:ss", file.lastModified()).toString();
						item.duration = readDuration(file);
						item.size = RecorderUtils.formatFileSize(file.length());
						files.add(item);
						paths.put(count, file.getPath());
						count++;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	protected void showFiles(Void result) {
		try {
			// Kept on the owner so that highlightRow, resetListSelection and playSelectedFile can
			// reach the current list and adapter.
			owner.listView = (ListView) owner.activity.findViewById(R.id.audio_list);
			owner.adapter = new RecordingListAdapter(this, owner.activity, R.layout.audio_file_row, files);
			if (owner.listView != null) {
				// A cache hint of 0 keeps the list background transparent while scrolling.
				owner.listView.setCacheColorHint(Color.TRANSPARENT);
				owner.listView.setAdapter(owner.adapter);
				owner.listView.setOnItemClickListener(new PlaylistItemClickListener(this));
				owner.listView.setOnItemLongClickListener(new PlaylistItemLongClickListener(this));
				try {
					owner.listView.setSelector(R.drawable.list_background);
				} catch (Exception e) {
				}
				// An empty folder hides the list instead of showing an empty view.
				owner.listView.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
			}
			// Re-applies the row kept in AppState.selectedRow, so the highlight survives reloads
			// after a delete or a rename.
			owner.highlightRow(AppState.selectedRow);
		} catch (Exception e) {
		}
		// playSelected and PlayService look rows up in this map, so it is saved even when the
		// list view is missing.
		RecorderUtils.saveMap(paths, owner.activity, "audio_list");
	}

	/**
	 * The duration as mm:ss from the media metadata, or "" when it is unknown.
	 */
	private String readDuration(File file) {
		// Starts empty, so an unreadable file shows no duration instead of failing the whole row.
		String duration = "";
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			duration = RecorderUtils.formatDuration(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
		} finally {
			try {
				// Released in the finally block, so the retriever is freed even when reading the
				// metadata fails.
				retriever.release();
			} catch (Exception e) {
			}
		}
		return duration;
	}

}
