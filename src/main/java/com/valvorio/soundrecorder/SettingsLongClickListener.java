/*
 * Long-press handler that opens the promo code dialog on the activity it was given, whichever view
 * it is attached to.
 */
package com.valvorio.soundrecorder;

import android.view.View;

class SettingsLongClickListener implements View.OnLongClickListener {
	
	final SoundRecorderActivity activity;
	
	SettingsLongClickListener(SoundRecorderActivity soundRecorderActivity) {
		activity = soundRecorderActivity;
	}

    @Override
	public boolean onLongClick(final View v) {
	    // Returning false leaves the long press unconsumed, so the normal click can still fire.
	    RecorderUtils.showPromoCodeDialog(activity);
		return false;
    }
}
