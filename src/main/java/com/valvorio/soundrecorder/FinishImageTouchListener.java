/*
 * Gives the finish button layout a pressed look while its image is touched. The layout gets the
 * pressed2 drawable on press and pressed3 on release or cancel.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class FinishImageTouchListener implements View.OnTouchListener  {
	
	private final LinearLayout layout; 
	private final Activity activity;
	FinishImageTouchListener(LinearLayout layout, Activity activity) {
		this.layout = layout;
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any failure while loading or setting a drawable is swallowed, so a bad touch event does
		// not end the activity.
		try {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				layout.setBackgroundDrawable(activity
						.getResources().getDrawable(
								R.drawable.pressed2));
			}

			// ACTION_CANCEL is included so the pressed look is also replaced when the gesture is
			// taken away from the view.
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				layout.setBackgroundDrawable(activity
						.getResources().getDrawable(
								R.drawable.pressed3));
			}
		} catch (Exception e) {
		}
		// Returning false leaves the event unconsumed, so the view's normal click handling still
		// runs after the background change.
		return false;

	}

}
