/*
 * Caches a row's views and position. AudioFileAdapter sets it as the row's tag, and the click
 * listeners read it back.
 */
package com.valvorio.soundrecorder;

import android.widget.LinearLayout;
import android.widget.TextView;

class RowViewHolder 
{
	
	TextView typeView;
	TextView nameView;
	TextView dateView;
	TextView durationView;
	TextView sizeView;
	int position;
	LinearLayout rowLayout;
	final FileListController owner;
	
	RowViewHolder(FileListController fileListController) 
	{
		this.owner = fileListController;
	}

}
