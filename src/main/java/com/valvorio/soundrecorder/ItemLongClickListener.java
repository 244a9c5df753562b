/*
 * Long-press handler that stores the pressed row's position, view and Drive File on the
 * controller, then opens the options dialog.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.AdapterView;

import com.google.api.services.drive.model.File;

//long click to show options dialog
class ItemLongClickListener implements AdapterView.OnItemLongClickListener 
{

	final DriveListLoadTask owner;
	
	ItemLongClickListener(DriveListLoadTask driveListLoadTask) 
	{
		this.owner = driveListLoadTask;
	}

	public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) 
	{
		RowViewHolder rowHolder = (RowViewHolder) v.getTag();
		
		if (rowHolder != null) 
		{               
			owner.owner.selectedPosition = position;
			owner.owner.selectedView = v;
			owner.owner.selectedFile = (File) rowHolder.durationView.getTag();
			owner.owner.showOptionsDialog();					
		}
		
		// Returning true consumes the long press, so no regular click follows it.
		return true;
	}
	
}
