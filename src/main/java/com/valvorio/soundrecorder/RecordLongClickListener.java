package com.valvorio.soundrecorder;

import android.view.View;

class RecordLongClickListener implements View.OnLongClickListener {
	
	final SoundRecorderActivity activity;
	
	RecordLongClickListener(SoundRecorderActivity soundRecorderActivityMy) {
		activity = soundRecorderActivityMy;
	}

    @Override
	public boolean onLongClick(final View v) {
	    // Returning false leaves the long press unconsumed, so the normal click can still fire.
	    RecorderUtils.showPromoCodeDialog(activity);
		return false;
    }
}
