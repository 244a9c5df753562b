/*
 * Single shared controller for the local recordings screen, which must be set up with init before
 * use. loadFiles starts LoadFilesTask, which writes listView and adapter back into this object.
 * showFileOptions stores the chosen path in selectedPath, and the rename, play and delete dialogs
 * all act on that stored path. The saved "audio_list" map links row numbers to paths, and
 * PlayService and playSelectedFile rely on it.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

/**
 * The local counterpart of FileListController: the list of recordings in the recording folder and
 * the rename, play and delete options of one of them.
 */
public class RecordingListManager {

	/**
	 * Set by init and used as the context by every dialog and task, so init must run before
	 * loadFiles or any dialog.
	 */
	Activity activity;
	ListView listView;
	RecordingListAdapter adapter;
	// The file whose options dialog is open; rename, play and delete act on it.
	String selectedPath;
	/**
	 * Eagerly created singleton. Its fields persist between screens until init or a new load
	 * replaces them.
	 */
	private static final RecordingListManager instance = new RecordingListManager();

	private RecordingListManager() {
	}

	protected static RecordingListManager getInstance() {
		return instance;
	}

	protected void init(Activity a) {
		activity = a;
	}

	protected void loadFiles() {
		new LoadFilesTask(this).execute();
	}

	/**
	 * Selects row position: the adapter highlights the row at AppState.selectedRow whenever it binds,
	 * and the row is scrolled into view.
	 */
	protected void highlightRow(int position) {
		// Stored globally, so rows bound later and PlayService, when it moves to the next track,
		// use the same selection.
		AppState.selectedRow = position;
		resetListSelection();
		try {
			// Failures here, such as no list view yet, are ignored. The selection is still stored.
			listView.smoothScrollToPosition(position);
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the colour of every visible row and rebinds them, which leaves only the row at
	 * AppState.selectedRow highlighted.
	 */
	protected void resetListSelection() {
		try {
			for (int i = 0; i < listView.getChildCount(); i++) {
				listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	protected void showFileOptions(String path) {
		// Stored before the dialog is built, so the option handlers find it after this call has
		// returned.
		selectedPath = path;
		try {
			String[] options = { activity.getString(R.string.rename), activity.getString(R.string.play), activity.getString(R.string.delete) };

			AlertDialog.Builder optionsDialog = new AlertDialog.Builder(activity);
			optionsDialog.setTitle(RecorderUtils.getLastPathSegment(path));
			// DialogItemAdapter does not use its controller argument.
			optionsDialog.setAdapter(new DialogItemAdapter(FileListController.getInstance(), activity, R.layout.select_dialog_item, R.id.selectdialogtext1, options), new RecordingOptionsClickListener(this));
			optionsDialog.show();
		} catch (Exception e) {
		}
	}

	final void showRenameDialog() {
		try {
			String name = RecorderUtils.getLastPathSegment(selectedPath);
			// As for Drive files, the last four characters (".wav", ".3gp", ".mp4", ".mp3") stay
			// out of the edit box and are added back on OK.
			int cut = Math.max(0, name.length() - 4);
			AlertDialog.Builder renameDialog = new AlertDialog.Builder(activity);
			renameDialog.setTitle(activity.getString(R.string.rename));
			EditText editText = new EditText(activity);
			editText.setText(name.substring(0, cut));
			renameDialog.setView(editText);
			renameDialog.setPositiveButton(R.string.ok, new RecordingRenameListener(this, editText, name.substring(cut)));
			renameDialog.setNegativeButton(R.string.cancel, new NoOpDialogListener());
			renameDialog.show();
		} catch (Exception e) {
		}
	}

	final void showDeleteDialog() {
		try {
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(activity);
			deleteDialog.setMessage(activity.getString(R.string.ask_to_delete, RecorderUtils.getLastPathSegment(selectedPath)));
			deleteDialog.setPositiveButton(R.string.yes, new RecordingDeleteListener(this));
			deleteDialog.setNegativeButton(R.string.no, new DialogDismissListener());
			deleteDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the selected file through its row's click listener, as a tap on the row does.
	 */
	final void playSelectedFile() {
		try {
			// The row number comes from the saved map, not the adapter, so the map written by the
			// last load must match the list on screen.
			int position = findRow(selectedPath);
			// A fresh row view is built for the call, and the row index doubles as the item id
			// passed to the click listener.
			listView.performItemClick(adapter.getView(position, null, listView), position, position);
		} catch (Exception e) {
		}
	}

	// The row of path in the saved "audio_list" map, or -1.
	int findRow(String path) {
		// A linear search over the saved map, returning the first entry whose path matches.
		Map<Integer, String> rows = RecorderUtils.loadMap(activity, "audio_list");
		if (rows != null) {
			for (Map.Entry<Integer, String> row : rows.entrySet()) {
				if (path.equals(row.getValue())) {
					return row.getKey();
				}
			}
		}
		return -1;
	}

}
