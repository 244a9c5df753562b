/*
 * Supplies the rename, play and delete items for the options dialog, adjusting the item text
 * colour by platform version.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class DialogItemAdapter extends ArrayAdapter<String> 
{

	final FileListController owner;
	
	DialogItemAdapter(FileListController fileListController, Context context, int resource, int textViewResourceId, String[] objects) 
	{
		super(context, resource, textViewResourceId, objects);
		this.owner = fileListController;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = super.getView(position, convertView, parent);
		
		// Before Android 4.0 each item's text is forced to black. From 4.0 on, the view from
		// ArrayAdapter is returned unchanged.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			TextView textView = (TextView) view.findViewById(R.id.selectdialogtext1);
			
			if(textView != null)
				textView.setTextColor(Color.BLACK);
		}

		return view;
	}	
	
}
