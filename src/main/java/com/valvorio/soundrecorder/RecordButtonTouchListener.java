/*
 * Gives the record button layout a pressed look while its text button is touched. The layout gets
 * pressed2 on press and pressed3 on release or cancel.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class RecordButtonTouchListener implements View.OnTouchListener {
	
	private final LinearLayout layout; 
	private final Context context;
	RecordButtonTouchListener(LinearLayout layout, Context context) {
		this.layout = layout;
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Errors while fetching or applying the drawable are dropped, so the touch still goes
		// through.
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layout.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.pressed2));
			}

			// Cancel is handled like release, so an interrupted gesture does not leave the
			// pressed2 background showing.
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				layout.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.pressed3));
			}
		} catch (Exception e) {
		}
		// The touch is not consumed, so the button's own click listener still fires.
		return false;

	}

}
