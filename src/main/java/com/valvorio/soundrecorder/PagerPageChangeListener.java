/*
 * Keeps the tab selectors and AppState.currentPage in step with the page shown in the ViewPager.
 */
package com.valvorio.soundrecorder;

import android.support.v4.view.ViewPager;
import android.view.View;

class PagerPageChangeListener implements ViewPager.OnPageChangeListener {
	
	final SoundRecorderActivity activity;
	
	PagerPageChangeListener(SoundRecorderActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
		// Page 0 shows the recorder selector and page 1 the player selector. AppState.currentPage
		// mirrors the page, and other positions change nothing.
		switch(position) {
	        case 0:
				// INVISIBLE hides a selector but keeps its space, so the tab row does not shift
				// when pages change.
				activity.recorderTabSelector.setVisibility(View.VISIBLE);
				activity.playerTabSelector.setVisibility(View.INVISIBLE);
				// currentPage is static in AppState, so other classes can read which page is
				// showing.
				AppState.currentPage = 0;
	            break;
	        case 1:
				activity.recorderTabSelector.setVisibility(View.INVISIBLE);
				activity.playerTabSelector.setVisibility(View.VISIBLE);
				AppState.currentPage = 1;
	            break;
	        default:
	        	break;
        }
    }
}
