/*
 * Adapter for the local recording rows built by LoadFilesTask. Row layout and binding come from
 * AudioFileAdapter. This class only supplies its own holder type and tags each row's name view
 * with the file path.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Binds the local recordings as AudioFileAdapter binds the Drive list, but tags rows with a
 * ViewHolder whose nameView carries the file's path from owner.paths.
 */
class RecordingListAdapter extends AudioFileAdapter 
{
	final LoadFilesTask owner;

	RecordingListAdapter(LoadFilesTask owner, Context context, int textViewResourceId, ArrayList<AudioFileItem> items) 
	{
		// No controller is passed to the base adapter.
		super(null, context, textViewResourceId, items);
		this.owner = owner;
	}

	@Override
	RowViewHolder newHolder()
	{
		return new ViewHolder();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = super.getView(position, convertView, parent);
		try
		{
			((ViewHolder) row.getTag()).nameView.setTag(owner.paths.get(position));
		}
		catch (Exception e) {}
		return row;
	}
}
