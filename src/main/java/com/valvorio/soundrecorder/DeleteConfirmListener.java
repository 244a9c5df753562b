/*
 * Positive button of the delete confirmation: it closes the dialog and starts the background Drive
 * delete.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener 
{

	final FileListController owner;
	
	DeleteConfirmListener(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		// Code 3 tells DriveFileUpdateTask to delete selectedFile and then drop its row.
		owner.pendingAction = 3;
		(new DriveFileUpdateTask(owner)).execute(new String[]{});			
	}

}
