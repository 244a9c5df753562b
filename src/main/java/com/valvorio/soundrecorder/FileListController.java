/*
 * A process-wide singleton holding the state of the Drive file list screen: the activity, list
 * view, adapter, item list, Drive service and the current selection. init must run with the
 * activity before loadFromDrive, because the tasks, dialogs and listeners read activity,
 * downloadUrls and driveHelper from here. The click listeners write selectedPosition, selectedFile
 * and selectedView. The options, rename and delete dialogs read them, and DriveFileUpdateTask
 * performs the action named by pendingAction and newName.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class FileListController {

	Activity activity;
	ListView listView;
	ArrayList<AudioFileItem> audioFiles;
	AudioFileAdapter adapter;
	// Set by selectItem and cleared at the end of DriveListLoadTask.showResult. While it is true,
	// a load skips its Drive fetch.
	boolean busy;
	boolean initialScrollDone;
	List<File> driveFiles;
	DriveHelper driveHelper;
	String folderId;
	Drive driveService;
	HashMap<Integer, String> downloadUrls;
	// Created eagerly, so the state outlives any single activity. init replaces the activity,
	// downloadUrls and driveHelper but leaves busy, initialScrollDone, listState and the selection
	// as they were.
	private static final FileListController instance = new FileListController();
	
	File selectedFile;
	View selectedView;
	// pendingAction is 3 for a delete and 0 for a rename. It is set by the confirm listeners and
	// read by DriveFileUpdateTask.
	int selectedPosition, pendingAction;
	String newName;	
	// Saved scroll state that the next load applies once and then clears.
	Parcelable listState;
	// Written by TokenFetchThread once a list has loaded.
	String token;
	
	private FileListController()
	{		
	}
		
	protected static FileListController getInstance()
	{
		return instance;	
	}
	
	protected void init(Activity a)
	{
		activity = a;
		downloadUrls = new HashMap<Integer, String>();
		driveHelper = new DriveHelper();
	}
	
	protected void loadFromDrive()
	{
		new DriveListLoadTask(this).execute();
	}
		
	//select an item
	protected void selectItem(int adapterPosition)
	{		
		busy = true;
		// AudioFileAdapter highlights the row whose position equals selectedRow on every rebind, and
		// notifyDataSetChanged below triggers that rebind.
		AppState.selectedRow = adapterPosition;
		
		try
		{
			adapter.getView(adapterPosition - 1, null, null).setBackgroundColor(Color.TRANSPARENT);
			adapter.getView(adapterPosition, null, null).setBackgroundColor(Color.parseColor("#AA4F4F4F"));
		}
		catch(Exception selectionExc)
		{
			adapter.getView(adapterPosition - 1, null, null).setBackgroundColor(Color.TRANSPARENT);
			adapter.getView(adapterPosition, null, null).setBackgroundColor(Color.DKGRAY);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	//add audio file row to the ArrayList
	void addFileRow(File f)
	{
		AudioFileItem ai = new AudioFileItem();
		
		ai.title = f.getTitle();
		ai.date = (String) DateFormat.format("MMM dd, yyyy kk:mm:ss", f.getCreatedDate().getValue());
		ai.duration = "";
		ai.size = RecorderUtils.formatFileSize(f.getFileSize());
		ai.downloadUrl = f.getDownloadUrl();
		ai.driveFile = f;
		audioFiles.add(ai);
	}
	
	//play the selected file
	final void play(int position, ProgressBar progressIndicator)
	{
		// Plays from selectedFile's download URL, which is saved as the playback location, so
		// callers must set selectedFile first.
		AppState.selectedRow = position;
		
		Intent playIntent = new Intent(activity, PlayService.class);
		playIntent.putExtra("extras", "extras");
		RecorderUtils.putIntPref(activity, "audio_source", 1);
		
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(0, selectedFile.getDownloadUrl());
		RecorderUtils.saveMap(map, activity, "audio_file_location");

		// Below Android 4.0, any current playback is stopped and the file goes through
		// UploadDownloadService with a different audio_source value. From 4.0 on, PlayService is
		// started, with new_start set when something is already playing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			if(AppState.playing)
				activity.stopService(new Intent(activity, PlayService.class));

			RecorderUtils.putIntPref(activity, "audio_source", 10);
			Intent intent = new Intent(activity, UploadDownloadService.class);
			intent.putExtra("type", 1);
			activity.startService(intent);	
		} 
		else 
		{
			if (AppState.playing)
				playIntent.putExtra("new_start", true);

			activity.startService(playIntent);
		}
		
		try
		{
			((ImageView) activity.findViewById(R.id.player_play)).setImageDrawable(activity.getResources().getDrawable(R.drawable.player_pause));
		}
		catch(Exception e){}

		try
		{
			// Uses the passed progress bar, or looks one up when it is null, as the options
			// dialog's Play does.
			progressIndicator = (progressIndicator == null ? (ProgressBar) activity.findViewById(R.id.progressBarPlayer) : progressIndicator);
			progressIndicator.setVisibility(View.VISIBLE);
		}
		catch(Exception e){}
	}
	
	//show context menu for the selected item
	protected void showOptionsDialog()
	{
		try 
		{
			// The order matches the cases in OptionsClickListener: 0 renames, 1 plays and 2
			// deletes.
			String[] options = { activity.getString(R.string.rename), activity.getString(R.string.play), activity.getString(R.string.delete) };

			AlertDialog.Builder optionsDialog = new AlertDialog.Builder(activity);
			optionsDialog.setTitle(RecorderUtils.getLastPathSegment(selectedFile.getTitle()));
			optionsDialog.setAdapter(new DialogItemAdapter(this, activity, R.layout.select_dialog_item, R.id.selectdialogtext1, options), new OptionsClickListener(this));	
			optionsDialog.show();
		}
		catch(Exception e){}
	}

	//ask for confirmation before delete
	final void showDeleteDialog()
	{
		try 
		{
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(activity);
			deleteDialog.setMessage(activity.getString(R.string.ask_to_delete, selectedFile.getTitle()));
			deleteDialog.setPositiveButton(R.string.yes, new DeleteConfirmListener(this));
			deleteDialog.setNegativeButton(R.string.no, new DismissClickListener(this));
			deleteDialog.show();
		}
		catch(Exception e){}			
	}

	//rename dialog
	final void showRenameDialog()
	{
		String selectedFileName = selectedFile.getTitle();		
		AlertDialog.Builder renameDialog = new AlertDialog.Builder(activity);
		renameDialog.setTitle(activity.getString(R.string.rename));
		final EditText editText = new EditText(activity);
		// The extension, from the last dot, is kept out of the edit box: "memo.mp3" shows "memo"
		// and keeps ".mp3"; a title without a dot is edited whole.
		int cut = selectedFileName.lastIndexOf('.') < 0 ? selectedFileName.length() : selectedFileName.lastIndexOf('.');
		String fileName = selectedFileName.substring(0, cut);
		final String fileNameSuffix = selectedFileName.substring(cut, selectedFileName.length());
		editText.setText(fileName);
		renameDialog.setView(editText);
		renameDialog.setPositiveButton(R.string.ok, new RenameConfirmListener(this, editText, fileNameSuffix));		
		renameDialog.setNegativeButton(R.string.cancel, new NoOpClickListener(this));		
		renameDialog.show();
	}

	//reset ListView item selection and refresh
	final void clearSelection()
	{ 
		try 
		{
			// Only the rows currently attached are reset here. Other rows get their background
			// from AudioFileAdapter when they are rebound by notifyDataSetChanged.
			for(int i = 0; i < listView.getChildCount(); i++)
				listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			
			adapter.notifyDataSetChanged();
		} 
		catch (Exception ex) 
		{ 
		}
	}
	
}
