/*
 * Loads the recordings folder listing and quota figures from Google Drive and binds them to the
 * activity's list. The first step of fetchFromDrive is publishProgress(0), which makes
 * showProgress look up the list, progress bars and location label on the main thread. The fetch
 * then resolves or creates the folder, fills owner.audioFiles and owner.downloadUrls, and reads
 * the quota. showResult builds the adapter, wires the click listeners, restores scroll state and
 * shows free space. Both callbacks are delivered to the main thread in order, so the views are
 * found before showResult uses them. owner.busy skips the fetch and is cleared at the end of
 * showResult.
 */
package com.valvorio.soundrecorder;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;

import org.acra.ACRA;

class DriveListLoadTask extends AsyncTask<Void, Integer, Void> 
{

	/**
	 * Built in the background step and read later by TokenFetchThread. It stays null when the
	 * Drive branch did not run.
	 */
	com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
	/**
	 * online and driveConnected are recorded in the background and reused by showResult to pick
	 * the status text.
	 */
	boolean notConnected, driveConnected, online;
	TextView locationView;
	ProgressBar spaceProgress;
	ProgressBar playerProgress;
	/**
	 * The formatted quota strings are computed in the background, so showResult only sets text.
	 */
	String freeSpaceText;
	String totalSpaceText;
	About driveInfo;
	final FileListController owner;
	
	DriveListLoadTask(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

	@Override
	protected void onPreExecute() 
	{	
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		return fetchFromDrive(params);
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		showResult(result);
	}
	
    @Override
    protected void onProgressUpdate(Integer... values) 
    {
        showProgress(values);
    }

	protected void showResult(Void result)
	{
		try 
		{    	
			if (owner.audioFiles != null && !owner.audioFiles.isEmpty())
			{
				(new TokenFetchThread(this, "getToken")).start();				
				// A new adapter is built on each load around the current audioFiles list.
				owner.adapter = new AudioFileAdapter(owner, owner.activity, R.layout.audio_file_row, owner.audioFiles);
				
				if(owner.listView != null)
				{	
					if (owner.adapter != null)	
					{			
						owner.listView.setCacheColorHint(Color.TRANSPARENT);
						owner.listView.setAdapter(owner.adapter);
					}
											
					// The listeners receive this task so they can reach both playerProgress and
					// the controller.
					owner.listView.setOnItemClickListener(new ItemClickListener(this));
	
					owner.listView.setOnItemLongClickListener(new ItemLongClickListener(this));
					
					//Restore active position
					if(owner.listState != null)
					{
						// listState is applied once and then cleared, so later reloads do not jump
						// back to it.
						owner.listView.onRestoreInstanceState(owner.listState);
						owner.listState = null;
					}
				}
							
				//Make ListView scroll selection visible always
				try
				{
					owner.listView.setVisibility(View.VISIBLE);				
					owner.listView.setSelector(R.drawable.list_background);					
				}
				catch(Exception ex){}
				finally
				{
					// The jump to selectedRow happens once per controller. Later reloads keep the
					// current scroll position.
					if(!owner.initialScrollDone)
					{
						owner.listView.setSelection(AppState.selectedRow);			
						owner.initialScrollDone = true;
					}
				}
			}
			else
			{
				// A null or empty list hides the list view. This happens when offline, when Drive
				// is not connected, or when the folder listing is null.
				owner.listView.setVisibility(View.GONE);
			}

			try
			{
				playerProgress.setVisibility(View.GONE);
			}
			catch(Exception e){}

			//Save the download urls associated with the list
			RecorderUtils.saveMap(owner.downloadUrls, owner.activity, "audio_list");
									
			if(online && driveConnected && driveInfo != null)//status
			{					
				locationView.setText(owner.activity.getString(R.string.google_drive) + "  |  " + owner.activity.getString(R.string.free_of, freeSpaceText, totalSpaceText));
				
				float percent = 0;
				
				// The percentage is used quota over total quota times 100. For example, 3 GB used
				// of 15 GB gives 20, and the cast truncates it to an int for the bar.
				percent = (((float)(driveInfo.getQuotaBytesUsed()) / (float)(driveInfo.getQuotaBytesTotal())) * 100);				
				spaceProgress.setProgress((int)percent);
			}
			else
			{			
				locationView.setText(owner.activity.getString(R.string.google_drive));			
			}
		} 
		catch (Exception regExc) 
		{ 
		}						
		
		// busy is cleared even if the steps above threw, because their exceptions are caught.
		owner.busy = false;
	}
	
	protected Void fetchFromDrive(Void... params)
	{
    	try
    	{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);				

			publishProgress(0);
			
			// While busy is set, by selectItem for example, the whole fetch is skipped and
			// audioFiles keeps its previous contents.
			if(!owner.busy)
			{
				online = RecorderUtils.isNetworkConnected(owner.activity);
				driveConnected = RecorderUtils.getBooleanPref(owner.activity, "drive_connected", false);
				// A new list replaces the old one. The adapter built earlier keeps the previous
				// list until showResult builds a new adapter.
				owner.audioFiles = new ArrayList<AudioFileItem>();
				
				if(online && driveConnected)
				{
					String driveCredName = RecorderUtils.getStringFromNamedPrefs(owner.activity, "drivecred", "username", "");
					String folderName = RecorderUtils.getStringPref(owner.activity, "rec_folder_drive", owner.activity.getString(R.string.app_name));
					owner.folderId = RecorderUtils.getStringPref(owner.activity, "drive_folder_id", null);

					credential = owner.driveHelper.createCredential(owner.activity, driveCredName);
					owner.driveService = owner.driveHelper.buildDriveService(credential, "myuser");				
					
					// The folder id is cached in preferences. Only when no id is cached is the
					// folder looked up by title among non-trashed folders in the Drive root, and
					// it is created if none is found.
					if(owner.folderId == null)
					{						
						// escape backslashes and quotes for the Drive query syntax
						String escapedFolderName = folderName == null ? null : folderName.replace("\\", "\\\\").replace("'", "\\'");
						String folderQ = "'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and title = '" + escapedFolderName + "'";					
						owner.driveFiles = owner.driveHelper.listFiles(owner.driveService, folderQ);

						boolean folderExists = false;
						
						if(owner.driveFiles != null)
						{
							for (File file : owner.driveFiles) 
							{
								// The first returned folder whose title exactly equals folderName
								// supplies the id, which is cached for later loads.
								if(file.getTitle().contentEquals(folderName))
								{
									owner.folderId = file.getId();
									RecorderUtils.putStringPref(owner.activity, "drive_folder_id", owner.folderId);
									folderExists = true;
									break;
								}
							}
						}
							
						if(!folderExists)
						{
							// No matching folder was found, so one is created with the Drive
							// folder mime type and its id is cached.
							File folder = owner.driveHelper.insertFile(owner.driveService, folderName, null, null, "application/vnd.google-apps.folder", null);
							owner.folderId = folder.getId();
							RecorderUtils.putStringPref(owner.activity, "drive_folder_id", owner.folderId);
						}							
					}			
					
					if(owner.folderId != null)
					{						
						// Lists the non-trashed direct children of the folder with no type filter,
						// so every file in the folder becomes a row.
						String query = "'" + owner.folderId + "' in parents and trashed=false";
						owner.driveFiles = owner.driveHelper.listFiles(owner.driveService, query);
					}					
					
					if (owner.driveFiles != null)
					{						
						int count = 0; 
						
						for (File file : owner.driveFiles) 
						{
							owner.addFileRow(file);
							// The keys are list indexes in fetch order, so key n holds the
							// download URL of row n. For example, the third file is stored under
							// key 2.
							owner.downloadUrls.put(count, file.getDownloadUrl());
							
							count++;
						}
					}
					else
					{
						// A null listing makes audioFiles null, which showResult treats the same
						// as an empty list.
						owner.audioFiles = null;
					}
					
					driveInfo = owner.driveService.about().get().execute();
													
					totalSpaceText = RecorderUtils.formatFileSize(driveInfo.getQuotaBytesTotal());						
					// Free space is total minus used. For example, 15 GB total and 3 GB used shows
					// 12 GB free.
					freeSpaceText = RecorderUtils.formatFileSize(driveInfo.getQuotaBytesTotal() - driveInfo.getQuotaBytesUsed());						
				}
				else
				{		
					notConnected = true;
					owner.audioFiles = null;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including in folder lookup or the quota read, is reported silently.
			// audioFiles keeps the rows added before the throw.
			ACRA.getErrorReporter().handleSilentException(e);
		}

		return null;	
	}
	
	protected void showProgress(Integer... values)
	{
		try
		{
			// Only value 0 is handled, and it is published once at the start of fetchFromDrive.
			if (values[0] == 0) 
			{		    	
				owner.listView = (ListView) owner.activity.findViewById(R.id.audio_list);
				playerProgress = (ProgressBar) owner.activity.findViewById(R.id.progressBarPlayer);
				playerProgress.setVisibility(View.VISIBLE);
				locationView = (TextView) owner.activity.findViewById(R.id.locationTextView);
				locationView.setText(owner.activity.getString(R.string.getting_info_from) + " " + owner.activity.getString(R.string.google_drive) + " ...");
				spaceProgress = (ProgressBar) owner.activity.findViewById(R.id.progressBarSpace);
			}
		}
		catch(Exception e){}
	}

}
