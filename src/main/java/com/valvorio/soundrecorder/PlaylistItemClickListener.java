/*
 * Plays a recording when its list row is tapped. The row's ViewHolder gives the file path from the
 * name view's tag. That path is saved as entry 0 of the audio_file_location map, the row index
 * goes into AppState.selectedRow, and PlayService is started. The row is then highlighted after
 * the list's other highlights are reset.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.HashMap;

class PlaylistItemClickListener implements AdapterView.OnItemClickListener {
	final LoadFilesTask owner;

	PlaylistItemClickListener(LoadFilesTask owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int position, long id) {
		ViewHolder holder = (ViewHolder) v.getTag();
		// A row without a ViewHolder tag skips playback but still gets the highlight below.
		if (holder != null) {
			AppState.selectedRow = position;
			Intent playIntent = new Intent(owner.owner.activity,
					PlayService.class);
			playIntent.putExtra("extras", "extras");
			// audio_source is set to 0 for every tapped file, the same value playSelected writes
			// for location 0.
			RecorderUtils.putIntPref(owner.owner.activity, "audio_source", 0);
			HashMap<Integer, String> recFile = new HashMap<Integer, String>();
			recFile.put(0, holder.nameView.getTag().toString());
			RecorderUtils.saveMap(recFile, owner.owner.activity,
					"audio_file_location");
			// The play icon changes to pause before the service starts; if the view is missing,
			// the error is ignored.
			try {
				ImageView playerImg = (ImageView) owner.owner.activity
						.findViewById(R.id.player_play);
				playerImg
						.setImageDrawable(owner.owner.activity.getResources().getDrawable(
								R.drawable.player_pause));
			} catch (Exception e) {
			}

			// The new_start extra is added only while AppState.playing is true, so a tap made
			// during playback is marked as a fresh start.
			if (AppState.playing == true) {

				playIntent.putExtra("new_start", true);
			}

			owner.owner.activity.startService(playIntent);
		}
		// If resetting the other rows or parsing the colour fails, the tapped row falls back to
		// dark grey.
		try {
			owner.owner.resetListSelection();
			v.setBackgroundColor(Color.parseColor("#AA4F4F4F"));
		} catch (Exception e) {
			v.setBackgroundColor(Color.DKGRAY);
		}

	}

}
