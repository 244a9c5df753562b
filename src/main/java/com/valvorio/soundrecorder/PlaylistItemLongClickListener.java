/*
 * Opens the file options for a list row on long press, passing the path stored in the row name
 * view's tag.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.AdapterView;

class PlaylistItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final LoadFilesTask owner;

	PlaylistItemLongClickListener(LoadFilesTask owner) {
		this.owner = owner;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> p, View v, int position,
			long id) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder != null) {
			owner.owner
					.showFileOptions(holder.nameView.getTag().toString());

		}
		// Returning true consumes the long press, so no item click follows it, even for a row
		// without a ViewHolder.
		return true;
	}

}
