/*
 * Dispatches the options dialog choice by index to rename, play or delete on the controller.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.graphics.Color;

class OptionsClickListener implements DialogInterface.OnClickListener 
{

	final FileListController owner;
	
	OptionsClickListener(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		switch (which) 
		{
			case 0://Rename
				owner.showRenameDialog();
				break;
			case 1://Play
				
				try
				{
					// Play marks the long-pressed row stored in selectedView, then passes null so
					// that play looks up the progress bar itself.
					owner.selectedView.setBackgroundColor(Color.parseColor("#AA4F4F4F"));
				}
				catch(Exception selectionExc)
				{
					owner.selectedView.setBackgroundColor(Color.DKGRAY);
				}
				
				owner.play(owner.selectedPosition, null);						
				break;
			case 2://Delete
				owner.showDeleteDialog();
				break;
		}
	}

}
