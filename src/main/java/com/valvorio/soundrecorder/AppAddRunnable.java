/*
 * The offer's entry is built in the constructor, when the runnable is created, so only the list
 * append waits until the posted run executes.
 */
package com.valvorio.soundrecorder;

import java.util.ArrayList;

/**
 * Posted to the UI thread by AdWallManager.addAppToList: holds one AdEntry built from the parsed
 * tags and appends it to the list. categories and revenueType are parsed but have no field to go to.
 */
class AppAddRunnable implements Runnable {

	private final AdEntry entry = new AdEntry();
	private final ArrayList<AdEntry> appList;

	AppAddRunnable(AdWallManager owner, String title, String desc, String urlImg, String urlApp,
			String categories, String revenueType, String revenueRate, String packageName,
			ArrayList<AdEntry> appList) {
		entry.title = title;
		entry.description = desc;
		entry.imageUrl = urlImg;
		// The icon is loaded from the same image URL as the full picture.
		entry.iconUrl = urlImg;
		entry.link = urlApp;
		// The promo dialog opens actionText, so it carries the offer's link as well.
		entry.actionText = urlApp;
		entry.packageName = packageName;
		entry.revenueRate = revenueRate;
		// The list is shared, not copied, so the append in run shows up for everything that holds
		// the same list.
		this.appList = appList;
	}

	@Override
	public void run() {
		appList.add(entry);
	}
}
