package com.valvorio.soundrecorder;

import java.util.ArrayList;

/**
 * Posted to the UI thread by AdWallManager.addAppToList: builds one AdEntry from the parsed tags
 * and appends it to the list. categories and revenueType are parsed but have no field to go to.
 */
class AppAddRunnable implements Runnable {

	final AdWallManager owner;
	private final String title, desc, urlImg, urlApp, revenueRate, packageName;
	private final ArrayList<AdEntry> appList;

	AppAddRunnable(AdWallManager owner, String title, String desc, String urlImg, String urlApp,
			String categories, String revenueType, String revenueRate, String packageName,
			ArrayList<AdEntry> appList) {
		this.owner = owner;
		this.title = title;
		this.desc = desc;
		this.urlImg = urlImg;
		this.urlApp = urlApp;
		this.revenueRate = revenueRate;
		this.packageName = packageName;
		this.appList = appList;
	}

	@Override
	public void run() {
		AdEntry entry = new AdEntry();
		entry.title = title;
		entry.description = desc;
		entry.imageUrl = urlImg;
		entry.iconUrl = urlImg;
		entry.link = urlApp;
		// The promo dialog opens actionText, so it carries the offer's link as well.
		entry.actionText = urlApp;
		entry.packageName = packageName;
		entry.revenueRate = revenueRate;
		appList.add(entry);
	}
}
