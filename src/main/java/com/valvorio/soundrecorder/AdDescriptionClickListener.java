/*
 * Click handler for the banner's description text: makes the whole banner layout invisible, then
 * has the task open its link.
 */
package com.valvorio.soundrecorder;

import android.view.View;
import android.widget.RelativeLayout;

class AdDescriptionClickListener implements View.OnClickListener {
	private final RelativeLayout l;
	final AdBannerTask task;
	AdDescriptionClickListener(AdBannerTask task,RelativeLayout l){
		this.task=task;
		this.l=l;
		}
	public void onClick(View v) {
		this.l.setVisibility(View.INVISIBLE);
		this.task.openLink();
		}
	}
