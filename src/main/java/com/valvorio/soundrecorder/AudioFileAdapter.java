/*
 * Binds each AudioFileItem to an inflated audio_file_row, showing a type badge, name, date,
 * duration and size, and highlighting the row whose position equals AppState.selectedRow. Rows are
 * recycled through a RowViewHolder stored as the row's tag. The bound Drive File is set as the tag
 * of durationView, and that is how ItemClickListener and ItemLongClickListener find the file
 * behind a tapped row.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AudioFileAdapter extends ArrayAdapter<AudioFileItem> 
{
	final FileListController owner;
	/**
	 * This is the same list object passed to the superclass, which is owner.audioFiles.
	 * DriveFileUpdateTask edits it in place and then calls notifyDataSetChanged.
	 */
	private ArrayList<AudioFileItem> items;
    private Drawable icon3gp;
    private Drawable iconMp3;
    private Drawable iconMp4;
    private Drawable iconWav;
    /**
     * This is a field rather than a local, so each getView call overwrites it and it refers to the
     * row bound last.
     */
    private RowViewHolder holder;
 
    
    public AudioFileAdapter(FileListController fileListController, Context context, int textViewResourceId, ArrayList<AudioFileItem> items) 
    {
    	super(context, textViewResourceId, items);
    	
    	this.owner = fileListController;
    	
    	// The icons are loaded once per adapter. DriveListLoadTask builds a new adapter on every
    	// load, so they are loaded again each time.
    	icon3gp = context.getResources().getDrawable(R.drawable.audio_type_3gp);
    	iconMp3 = context.getResources().getDrawable(R.drawable.audio_type_mp3);
    	iconMp4 = context.getResources().getDrawable(R.drawable.audio_type_mp4);
    	iconWav = context.getResources().getDrawable(R.drawable.audio_type_wav);
    	
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {        
    	View row = convertView;
    	
    	try
    	{
	        // A null convertView means there is no row to recycle, so one is inflated and given a
	        // new holder. Otherwise the holder stored as the tag at inflation is read back.
	        if (row == null) 
	        {        	
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.audio_file_row, parent, false);
	            holder = newHolder();
	            holder.typeView = (TextView) row.findViewById(R.id.audio_type);
	            holder.nameView = (TextView) row.findViewById(R.id.audio_name);
	            holder.nameView.setSelected(true);
	            holder.dateView = (TextView) row.findViewById(R.id.audio_date_created);
	            holder.durationView = (TextView) row.findViewById(R.id.audio_duration);
	            holder.sizeView = (TextView) row.findViewById(R.id.audio_size);
	            holder.rowLayout = (LinearLayout) row.findViewById(R.id.whole_row);
	
	            row.setTag(holder);
	        }
	        else 
	        {
	            holder = (RowViewHolder) row.getTag();
	        }
	
	        AudioFileItem audioFileItem = items.get(position);
	      
	        if (audioFileItem != null) 
	        {            
	        	// The Drive File is stored on durationView's tag, and the click listeners cast it
	        	// back to File.
	        	holder.durationView.setTag(audioFileItem.driveFile);	            
	        	holder.position = position;
	        	
	        	// The highlight depends only on AppState.selectedRow. Each rebind therefore
	        	// restores it for that position and clears it from recycled rows.
	        	if(holder.position == AppState.selectedRow)
	        	{
	        		try
					{
	        			holder.rowLayout.setBackgroundColor(Color.parseColor("#AA4F4F4F"));
					}
	        		catch(Exception selectionExc)
					{
	        			holder.rowLayout.setBackgroundColor(Color.DKGRAY);
					}	        		
	        	}
	        	else
	        	{
	        		holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
	        	}
	        	                
	            // The four suffix checks are independent and match only all-lowercase or
	            // all-uppercase extensions. For example, "a.Mp3" matches none of them, and
	            // typeView keeps the text and background it last showed.
	            if (audioFileItem.title.endsWith(".3gp") || audioFileItem.title.endsWith(".3GP")) 
	            {
	            	holder.typeView.setText("3GP");
	                holder.typeView.setBackgroundDrawable(icon3gp);
	            }
	            
	            if (audioFileItem.title.endsWith(".mp3") || audioFileItem.title.endsWith(".MP3")) 
	            {
	            	holder.typeView.setText("MP3");
	                holder.typeView.setBackgroundDrawable(iconMp3);
	            }
	
	            if (audioFileItem.title.endsWith(".mp4") || audioFileItem.title.endsWith(".MP4")) 
	            {
	            	holder.typeView.setText("MP4");
	                holder.typeView.setBackgroundDrawable(iconMp4);
	            }
	
	            if (audioFileItem.title.endsWith(".wav") || audioFileItem.title.endsWith(".WAV")) 
	            {
	            	holder.typeView.setText("WAV");
	                holder.typeView.setBackgroundDrawable(iconWav);
	            }
	
	            holder.nameView.setText(audioFileItem.title);
	            holder.dateView.setText(audioFileItem.date);
	            holder.durationView.setText(audioFileItem.duration);
	            holder.sizeView.setText(audioFileItem.size);
	        }
    	}
    	catch(Exception e) {}
        
        return row;
    }

    /**
     * The holder a fresh row gets as its tag.
     */
    RowViewHolder newHolder()
    {
    	return new RowViewHolder(owner);
    }
}
