/*
 * Confirms a rename by taking the edited base name and appending the kept extension. It starts a
 * Drive rename unless some row already has that exact title.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class RenameConfirmListener implements DialogInterface.OnClickListener 
{

	final FileListController owner;
	private final EditText input;
	private final String suffix;
	
	RenameConfirmListener(FileListController fileListController, EditText input, String suffix) 
	{
		this.owner = fileListController;
		this.input = input;
		this.suffix = suffix;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		try 
		{
			owner.newName = input.getText().toString();
		
			// Blank or whitespace-only input does nothing. Other input keeps any surrounding
			// spaces.
			if(!owner.newName.trim().contentEquals(""))
			{
				// One reserved input turns the ads preference off and shows a toast instead of
				// renaming.
				if(!owner.newName.contentEquals("disableads"))
				{
					owner.newName += suffix;
	
					AudioFileItem afi = null;
	
					// The duplicate check is exact and case-sensitive against the current titles.
					// For example, confirming "memo" unchanged on memo.mp3 finds the file itself
					// and shows file_exists.
					for (AudioFileItem item : owner.audioFiles) 
					{
						if(item.title.contentEquals(owner.newName))
						{
							afi = item;	
							break;					
						}
					}
					
					if(afi == null)
					{
						// Code 0 tells DriveFileUpdateTask to patch the title to newName and then
						// update the row at selectedPosition.
						owner.pendingAction = 0;
			
						new DriveFileUpdateTask(owner).execute(new String[]{});
					}
					else
					{						
						(Toast.makeText(owner.activity, owner.activity.getString(R.string.file_exists), Toast.LENGTH_LONG)).show();
					}
				}
				else
				{
					RecorderUtils.putBooleanPref(owner.activity, "ads", false);
					(Toast.makeText(owner.activity, "Ads are disabled. Restart the app.", Toast.LENGTH_LONG)).show();
				}
			}
		} 
		catch (Exception e) 
		{
		}
	}

}
