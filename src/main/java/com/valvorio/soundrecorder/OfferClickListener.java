/*
 * Opens the link of an offer when its row in the offers list is tapped, then records that offer
 * for stats. The row's AdViewHolder comes from the view tag and the AdEntry from the title view's
 * tag, and a row missing either is ignored. The activity is reached through ShowOffersRunnable,
 * its OffersLoadTask and that task's AdWallManager.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

class OfferClickListener implements AdapterView.OnItemClickListener {
    final ShowOffersRunnable parent;

    OfferClickListener(ShowOffersRunnable runnable) {
        parent = runnable;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            AdViewHolder holder = (AdViewHolder) view.getTag();
            if (holder == null)
                return;
            AdEntry entry = (AdEntry) holder.title.getTag();
            if (entry == null)
                return;
            try {
                // If the stock browser package is installed, the link goes to it explicitly;
                // otherwise any app that handles ACTION_VIEW for the URI may open it.
                if (RecorderUtils.isPackageInstalled("com.android.browser",
                        this.parent.task.owner.activity)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(entry.link));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
                    this.parent.task.owner.activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(entry.link));
                    this.parent.task.owner.activity.startActivity(intent);
                }
                // Stats are reported only after a launch succeeds, with the tracking id, campaign
                // id and package joined by '|'.
                AppState.shareInfo = entry.trackingId + "|" + entry.campaignId
                        + "|" + entry.packageName + "|" + "HW";
                this.parent.task.owner.reportStats();
            } catch (Exception e) {
                // If the launch or the stats step throws, the link is retried with a plain view
                // intent, and a second failure is swallowed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(entry.link));
                    this.parent.task.owner.activity.startActivity(intent);
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }
    }
}
