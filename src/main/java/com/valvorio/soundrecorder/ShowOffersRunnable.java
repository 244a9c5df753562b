/*
 * Runs on the UI thread after OffersLoadTask finishes, building the offer wall and starting any
 * follow-up loads. For the full wall it inflates the list layout and sorts the owner's offers with
 * sortByRating. It then binds them through a new AppListAdapter, with OfferClickListener handling
 * taps. The finally block runs even when that setup throws. It shows the wall only if offers
 * exist, closes the progress dialog, and starts the promo image and banner loads.
 */
package com.valvorio.soundrecorder;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Collections;

class ShowOffersRunnable implements Runnable {
    final OffersLoadTask task;

    ShowOffersRunnable(OffersLoadTask loadTask) {
        task = loadTask;
    }

    @Override
    public void run() {
        try {
            if (task.owner.isLoading) {
                task.owner.adWallLayout = (RelativeLayout) View
                        .inflate(task.owner.activity,
                                R.layout.native_ads_list, null);
                task.adsList = (ListView) task.owner.adWallLayout
                        .findViewById(R.id.app_ads_list);
                if (task.owner.offers != null && !task.owner.offers.isEmpty()) {
                    try {
                        // A failed sort is ignored, and the offers keep their parsed order.
                        Collections.sort(task.owner.offers,
                                AdWallManager.sortByRating);
                    } catch (Exception e) {
                    }

                    if (task.adsList != null) {
                        task.adsList
                                .setOnItemClickListener(new OfferClickListener(ShowOffersRunnable.this));
                        task.owner.adapter = new AppListAdapter(task.owner,
                                task.owner.activity, R.layout.native_ads_list,
                                task.owner.offers);
                        task.adsList.setCacheColorHint(Color.TRANSPARENT);
                        task.adsList.setAdapter(task.owner.adapter);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (task.owner.isLoading) {
                    if (task.owner.offers != null
                            && !task.owner.offers.isEmpty()) {
                        // An empty or missing list leaves the wall hidden, but the dialog still
                        // closes.
                        task.owner.showAdView();
                    }
                    try {
                        if (task.progressDialog != null)
                            task.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // The promo and banner loads do not depend on isLoading, so they start even when
                // no wall was built.
                if (task.owner.promoRequested)
                    new AdImageLoader(task.owner).execute();
                if (task.owner.bannerRequested)
                    new AdBannerTask(task.owner).execute();
            } catch (Exception e) {
            }
        }
    }
}
