/*
 * Keeps the interstitial ads from placement responses and picks one for a placement on request.
 * The constructor queues a fetch on the inherited single-thread executor through
 * InterstitialLoadTask, so fetches run one at a time in submission order. Lookups read the
 * inherited maps inside a runtime state action and, when asked to lock, remove the chosen ad.
 * Availability and consumption of interstitial ads are forwarded as tasks run with State.READY.
 */
package com.batch.android.adloader;

import com.batch.android.ads.Ad;
import com.batch.android.ads.AdFormat;
import com.batch.android.ads.DataSource;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.capping.CappingManager;
import com.batch.android.capping.Conditions;
import com.batch.android.capping.ModuleType;
import com.batch.android.core.Logger;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.runtime.StateAction;
import com.batch.android.utils.PlacementKeys;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class InterstitialAdCache extends AbstractAdCache {

    public InterstitialAdCache(DataSource dataSource, AbstractAdCache cache) {
        super(dataSource, cache);
        // Runs after super has set dataSource and created the executor; the fetch is asynchronous,
        // so the constructor returns before any response arrives.
        fetchPlacement(null);
    }

    @Override
    final public void onAdAvailable(Ad ad, String placement) {
        // Ads of other formats are ignored, here and in onAdConsumed below.
        if (ad.getFormat() == AdFormat.INTERSTITIAL) {
            // Ads of other formats produce no task at all.
            RuntimeManager.getInstance().runIfState(State.READY, new InterstitialAvailableTask(this, placement));
        }
    }

    @Override
    final public void onAdConsumed(Ad ad, String placement) {
        if (ad.getFormat() == AdFormat.INTERSTITIAL) {
            RuntimeManager.getInstance().runIfState(State.READY, new InterstitialConsumedTask(this, placement));
        }
    }

    final void fetchPlacement(final String placement) {
        // The constructor passes a null placement; on the single executor thread this fetch cannot
        // overlap other work queued on this cache.
        executor.execute(new InterstitialLoadTask(this, placement));
    }

    //region lookup
    @Override
    public synchronized InterstitialAd findBestInterstitialAd(final String placement, boolean lock) {
        // The state action fills this reference; it stays null on every early return below.
        final AtomicReference<InterstitialAd> adReference = new AtomicReference<>();

        RuntimeManager.getInstance().run(new StateAction() {
            @Override
            public void run(State state) {
                // In state OFF nothing is checked and the method returns null.
                if (state == State.OFF) {
                    Logger.debug("Find best ad for placement called in state OFF");
                    return;
                }

                // Check module
                Conditions moduleConfig = moduleConfigs.get(ModuleType.ADS);
                // Checks go from module to placement to each ad; a missing config skips its check,
                // and a failed one returns null.
                if (moduleConfig != null) {
                    if (!CappingManager.getInstance().matchesModuleConditions(RuntimeManager.getInstance().getContext(), dataSource, ModuleType.ADS, moduleConfig)) {
                        Logger.debug("Module type is not matching the conditions");
                        return;
                    }
                }

                // Check placement
                Conditions placementConfig = placementConfigs.get(PlacementKeys.buildKey(placement, AdFormat.INTERSTITIAL));
                if (placementConfig != null) {
                    if (!CappingManager.getInstance().matchesPlacementConditions(RuntimeManager.getInstance().getContext(), dataSource, placementConfig, AdFormat.INTERSTITIAL, placement)) {
                        Logger.debug("Format/placement are not matching the conditions");
                        return;
                    }
                }

                List<InterstitialAd> adList = interstitialAds.get(placement);

                // Unlike the native lookup, an unknown placement here just yields null rather than
                // an exception.
                if (adList == null) {
                    Logger.debug("No ads are available for this placement : " + placement);
                    return;
                }

                // The first ad in list order that passes capping and reports isReady wins; ads not
                // ready yet are skipped.
                for (InterstitialAd nextAd : adList) {
                    // Try to find the first ad matching conditions and ready.
                    if (CappingManager.getInstance().matchesAdConditions(RuntimeManager.getInstance().getContext(), dataSource, nextAd, placement) && nextAd.isReady()) {
                        adReference.set(nextAd);
                        return;
                    }
                }

            }
        });

        // With lock false the ad stays cached, so a later call can return the same ad.
        if (adReference.get() == null) {
            Logger.debug("No ads matching conditions available for this placement : " + placement);
        } else if (lock) {
            // Removal matches by viewable id across every placement list, not only this placement.
            removeInterstitialAd(adReference.get());
        }

        return adReference.get();
    }
    //endregion

    /**
     * Implementation of parent interface. No other ads to check.
     *
     * @return null
     */
    @Override
    protected List<Ad> getExtraAds() {
        // With null, applyPlacementResponse cleans resources against the response's ads only.
        return null;
    }
}
