/*
 * Supplies the two pages of the main pager: position 0 builds a recorder fragment and position 1 a
 * player fragment, each created from the stored activity.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	
	private Activity activity;
	/**
	 * Holds the last page created by getItem(), which need not be the page on screen.
	 */
	private Fragment currentFragment;
	
	public MainPagerAdapter(Activity activity, android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		// This plain Fragment is returned only for a position other than 0 or 1, which a getCount
		// of 2 keeps from being requested.
		currentFragment = new Fragment();
		switch (position) {
			case 0: currentFragment = RecorderFragment.newInstance(activity);
			break;
			case 1: currentFragment = PlayerFragment.newInstance(activity);
			break;
		}
		return currentFragment;
	}
	
	@Override
	public int getCount() {
		return 2;
	}
}
