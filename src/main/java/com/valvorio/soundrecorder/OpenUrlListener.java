/*
 * Opens a promoted link when a view in an ad dialog is clicked, then dismisses that dialog. It
 * prefers the stock browser when that package is installed, and otherwise uses any handler for the
 * URL. If the launch succeeds, it records package, icon and tracking id in AppState.shareInfo and
 * has the AdWallManager report stats.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenUrlListener implements View.OnClickListener {
	
	private final Activity activity;
	private final String url, packageName, iconUrl;
	private final String trackingId;
	private final AdWallManager callback;
	private final Dialog dialog;
	
	OpenUrlListener(
			Activity activity, String url, String packageName,
			String iconUrl, String trackingId, AdWallManager callback,
			Dialog dialog
	) {
		this.activity = activity;
		this.url = url;
		this.packageName = packageName;
		this.iconUrl = iconUrl;
		this.trackingId = trackingId;
		this.callback = callback;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		try { // try opening in browser
            // Naming the browser's activity class explicitly skips the chooser. If that class
            // cannot start, startActivity throws and the catch below retries with the default
            // handler.
            if (RecorderUtils.isPackageInstalled("com.android.browser", activity)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
            // Reached only if the activity started. The format is packageName|iconUrl|trackingId|D.
            AppState.shareInfo = packageName + "|" + iconUrl + "|" + trackingId + "|" + "D";
            callback.reportStats();
        } catch(Exception e) {
            // On this path shareInfo is not set and reportStats is not called.
            try { // fall back to the default handler for the URL
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch(Exception error) {
                // ignored
            }
        }
        // Runs on every path, including when both launches fail, so the dialog is closed after any
        // click.
        dialog.dismiss();

	}
}
