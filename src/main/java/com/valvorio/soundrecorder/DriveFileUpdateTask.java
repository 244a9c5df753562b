/*
 * Deletes or renames the controller's selectedFile on Google Drive off the main thread, then
 * updates the list on the main thread. The caller sets owner.pendingAction before execute: 3
 * deletes the file, and 0 patches its title to owner.newName. A progress dialog opened in
 * onPreExecute is closed in showResult. The failed flag carries the outcome from the background
 * step to the UI step.
 */
package com.valvorio.soundrecorder;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.acra.ACRA;

class DriveFileUpdateTask extends AsyncTask<String, Void, Void> 
{

	ProgressDialog progressDialog;
	/**
	 * This is set on the worker thread when the device is offline, when Drive is not connected, or
	 * when the Drive call throws. showResult reads it to decide whether to show the completed
	 * toast.
	 */
	boolean failed;
	final FileListController owner;
	
	DriveFileUpdateTask(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

	@Override
	protected void onPreExecute() 
	{
		progressDialog = ProgressDialog.show(owner.activity, null, owner.activity.getString(R.string.please_wait) + " ...", true);
	}

	@Override
	protected Void doInBackground(String... params) 
	{
		return updateDrive(params);
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		showResult(result);
	}

	protected void showResult(Void result)
	{
		try 
		{     

			if(progressDialog != null)
				progressDialog.dismiss();

			// After a delete, the first item whose title equals the selected file's title is
			// removed from the local list whether or not failed is set. Only the toast depends on
			// success.
			if(owner.pendingAction == 3)
			{
				AudioFileItem afi = null;
				
				for (AudioFileItem item : owner.audioFiles) 
				{
					if(item.title.contentEquals(owner.selectedFile.getTitle()))
					{
						afi = item;	
						break;					
					}
				}
				
				owner.audioFiles.remove(afi);
				owner.adapter.notifyDataSetChanged();
				
				if(!failed)
					(Toast.makeText(owner.activity, owner.activity.getString(R.string.completed), Toast.LENGTH_SHORT)).show();
			}

			if(owner.pendingAction == 0)
			{
				if(!failed)
				{
					// A rename changes only the row at selectedPosition, both its shown title and
					// its cached Drive File, so the list follows Drive without a reload.
					owner.audioFiles.get(owner.selectedPosition).title = owner.newName;	
					owner.audioFiles.get(owner.selectedPosition).driveFile.setTitle(owner.newName);
					owner.adapter.notifyDataSetChanged();
					(Toast.makeText(owner.activity, owner.activity.getString(R.string.completed), Toast.LENGTH_SHORT)).show();
				}
			}	
			
			return;
		} 
		catch (Exception regExc) 
		{ 
		}
	}

	protected Void updateDrive(String... params)
	{
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		
		try 
		{	
			boolean online = RecorderUtils.isNetworkConnected(owner.activity);
			boolean driveConnected = RecorderUtils.getBooleanPref(owner.activity, "drive_connected", false);
			
			// Offline, or without a Drive connection, nothing is sent and the update counts as
			// failed.
			if(online && driveConnected)
			{
				try 
				{ 	
					if(owner.pendingAction == 3)
					{
						owner.driveService.files().delete(owner.selectedFile.getId()).execute();
					}
					
					if(owner.pendingAction == 0)
					{
						File file = new File();
						file.setTitle(owner.newName);
						
						Drive.Files.Patch patch = owner.driveService.files().patch(owner.selectedFile.getId(), file);
						patch.setFields("title");
					
						// The File returned by the patch replaces owner.selectedFile.
						owner.selectedFile = patch.execute();
					}
				} 
				catch (Exception exUpdate) 
				{
					failed = true;
			        ACRA.getErrorReporter().handleSilentException(exUpdate);
				}			
			}
			else
				failed = true;
		}
		catch(Exception netEx)
		{
			ACRA.getErrorReporter().handleSilentException(netEx);
			failed = true;
		}

		// The result is always null; the outcome travels in failed.
		return null;
	}
	
}
