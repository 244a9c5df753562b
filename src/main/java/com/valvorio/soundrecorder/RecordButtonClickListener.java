package com.valvorio.soundrecorder;

import android.view.View;

class RecordButtonClickListener implements View.OnClickListener {
	
	final SoundRecorderActivity activity;
	
	RecordButtonClickListener(SoundRecorderActivity soundRecorderActivityMy) {
		activity = soundRecorderActivityMy;
	}

    @Override
	public void onClick(final View v) {
		// The click only hides the side menu.
		activity.hideSideMenu();
    }
}
