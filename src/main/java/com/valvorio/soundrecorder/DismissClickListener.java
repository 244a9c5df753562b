/*
 * Negative button of the delete confirmation. It only closes the dialog, leaving the selection and
 * pendingAction as they were.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener 
{

	final FileListController owner;
	
	DismissClickListener(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}

}
