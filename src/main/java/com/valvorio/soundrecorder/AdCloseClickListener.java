/*
 * Click handler for the banner's close image: hides the banner layout it was given, then has the
 * task open its link.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.RelativeLayout;

class AdCloseClickListener implements View.OnClickListener {
	private final RelativeLayout l;
	final AdBannerTask task;
	AdCloseClickListener(AdBannerTask task,RelativeLayout l){
		this.task=task;
		this.l=l;
		}
	public void onClick(View v) {
		this.l.setVisibility(View.INVISIBLE);
		this.task.openLink();
		}
	}
