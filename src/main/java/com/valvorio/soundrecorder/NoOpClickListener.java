/*
 * Cancel button of the rename dialog. It does nothing itself; the dialog closes when the button is
 * pressed.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener 
{

	final FileListController owner;
	
	NoOpClickListener(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
	}

}
