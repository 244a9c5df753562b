/*
 * Tap handler for the Drive list: it records the tapped row as the selection, starts playing its
 * file, then marks the tapped row after clearing the highlights of visible rows.
 */
package com.valvorio.soundrecorder;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import com.google.api.services.drive.model.File;

//opens the file for playing
class ItemClickListener implements AdapterView.OnItemClickListener 
{

	final DriveListLoadTask owner;
	
	ItemClickListener(DriveListLoadTask driveListLoadTask) 
	{
		this.owner = driveListLoadTask;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		RowViewHolder rowHolder = (RowViewHolder) view.getTag();

		// The holder's durationView tag carries the row's Drive File. A view without a holder
		// skips playback but is still highlighted.
		if (rowHolder != null) 
		{
			owner.owner.selectedPosition = position;
			owner.owner.selectedFile = (File) rowHolder.durationView.getTag();            
			owner.owner.play(position, owner.playerProgress);
		}
		
		try
		{
			// clearSelection first resets every attached row, so colouring afterwards leaves only
			// the tapped row marked.
			owner.owner.clearSelection();
			view.setBackgroundColor(Color.parseColor("#AA4F4F4F"));
		}
		catch(Exception selectionExc)
		{
			view.setBackgroundColor(Color.DKGRAY);
		}		
	}

}
