/*
 * The only behaviour of this holder is the null owner that it passes to the RowViewHolder
 * constructor.
 */
package com.valvorio.soundrecorder;

/**
 * Cached views of one row of the local recordings list. It has the fields of RowViewHolder, and
 * nameView's tag holds the recording's path. A local row has no Drive controller, so the inherited
 * owner stays null.
 */
class ViewHolder extends RowViewHolder 
{

	ViewHolder() 
	{
		super(null);
	}

}
