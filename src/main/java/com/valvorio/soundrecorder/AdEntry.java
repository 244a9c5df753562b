/*
 * Plain data holder for one ad-wall offer. AppAddRunnable fills it from the parsed offer tags and
 * appends it to the shared offer list.
 */
package com.valvorio.soundrecorder;

import android.graphics.drawable.Drawable;

/**
 * One offer of the ad wall. Every field but icon is text from the offers XML; revenueRate is
 * parsed as a float when sorting. icon is the loaded image, cached once a row has shown it.
 */
class AdEntry {
	String title;
	String description;
	String link;
	String imageUrl;
	String actionText;
	String iconUrl;
	String packageName;
	String trackingId;
	String campaignId;
	String revenueRate;
	Drawable icon;
}
