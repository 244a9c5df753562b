/*
 * Task that scrolls the given horizontal scroll view to its right edge when run; ScrollRunnable
 * posts it onto the view's queue.
 */
package com.valvorio.soundrecorder;

import android.widget.HorizontalScrollView;

class FullScrollRunnable implements Runnable {
	
	final ScrollRunnable parent;
	private final HorizontalScrollView scrollView;
	
	FullScrollRunnable(ScrollRunnable parent, HorizontalScrollView scrollView) {
		this.parent = parent;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);       
	}
	
}
