/*
 * When run, posts a FullScrollRunnable to the view, deferring the right-edge scroll to a later
 * pass of its message queue.
 */
package com.valvorio.soundrecorder;

import android.widget.HorizontalScrollView;

class ScrollRunnable implements Runnable {
	private final HorizontalScrollView scrollView;
	
	ScrollRunnable(HorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.post(new FullScrollRunnable(this, scrollView));   
	}
	
}
