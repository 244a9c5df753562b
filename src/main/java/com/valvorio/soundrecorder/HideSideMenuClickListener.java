/*
 * Binds a view click to SoundRecorderActivity.hideSideMenu and keeps the activity it was created
 * for.
 */
package com.valvorio.soundrecorder;

import android.view.View;

class HideSideMenuClickListener implements View.OnClickListener {
	
	final SoundRecorderActivity activity;
	
	HideSideMenuClickListener(SoundRecorderActivity soundRecorderActivity) {
		activity = soundRecorderActivity;
	}

    @Override
	public void onClick(final View v) {
		// The click only hides the side menu.
		activity.hideSideMenu();
    }
}
