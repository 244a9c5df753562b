/*
 * Serves interstitial ads per placement. Each request goes through the shared executor and is
 * answered in order: first from loadedAds (ads whose media is ready), then from the pending
 * interstitialAds list held by the base cache, and finally from the placement webservice, whose
 * response is applied before the lookup is repeated. A pending ad whose media is not ready goes
 * through a media fetch first. Every outcome reaches the listener through notifyAdLoaded or
 * notifyAdFailed, which post to RuntimeManager. The ready-ad map is also exposed to the base cache
 * for JSON dumps, placement listing and extra ads.
 */
package com.batch.android.adloader;

import com.batch.android.BatchAdsError;
import com.batch.android.BatchInterstitialListener;
import com.batch.android.FailReason;
import com.batch.android.WebserviceFactory;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdDataSource;
import com.batch.android.ads.AdFormat;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.ads.MediaDeclination;
import com.batch.android.ads.MediaResource;
import com.batch.android.conditions.ConditionsChecker;
import com.batch.android.conditions.ConditionsConfig;
import com.batch.android.conditions.ModuleType;
import com.batch.android.core.Logger;
import com.batch.android.core.Task;
import com.batch.android.keys.PlacementKeys;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.RuntimeState;
import com.batch.android.runtime.StateListener;
import com.batch.android.webservice.listener.MediaFetchListener;
import com.batch.android.webservice.listener.PlacementResponse;
import com.batch.android.webservice.listener.PlacementWebserviceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Interstitial ad cache that keeps, per placement, the ads whose media is ready.
 */
public class InterstitialLoader extends AbstractAdCache
{
    /**
     * Holds at most one ready-to-show interstitial per placement, filled only by cacheAd and
     * emptied per placement when findBestInterstitialAd consumes an ad.
     */
    private Map<String, InterstitialAd> loadedAds;

    public InterstitialLoader(AdDataSource dataSource, AbstractAdCache previouslyLoadedAds)
    {
        super(dataSource, previouslyLoadedAds);
        loadedAds = new HashMap<>();

        if (previouslyLoadedAds != null && previouslyLoadedAds instanceof InterstitialLoader)
        {
            // Copies the previous loader's placement-to-ad entries, so ads whose media was already
            // fetched stay available in the new cache without a new download.
            loadedAds.putAll(((InterstitialLoader) previouslyLoadedAds).loadedAds);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Asynchronously looks for an interstitial for the placement, querying the placement webservice
     * when no matching ad is known.
     */
    public void loadForPlacement(final String placement, final BatchInterstitialListener callback)
    {
        // The Request pairs the placement with the listener, and every notify call below reads
        // both from it.
        final Request request = new Request(placement, callback);

        try
        {
            // All lookup work runs on the executor, so this method returns at once; the result
            // only arrives later through the listener.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    if (isDestroyed())
                    {
                        // A destroyed loader drops the request without calling the listener.
                        Logger.warning("Abording query for placement " + request.placement + ". AdLoader finished");
                        return;
                    }

                    // Only placements of 1 to 200 characters are queried: "" gives length 0 and a
                    // 201-character name gives 201, and both fail with UNKNOWN_PLACEMENT.
                    if (request.placement.length() == 0 || request.placement.length() > 200)
                    {
                        notifyAdFailed(request, BatchAdsError.UNKNOWN_PLACEMENT);
                        return;
                    }

                    // A ready ad for this placement is answered at once, with no condition check
                    // and no network call.
                    final Ad offlineAdReference = loadedAds.get(request.placement);

                    if (offlineAdReference != null)
                    {
                        notifyAdLoaded(offlineAdReference, request);
                        return;
                    }

                    // A pending ad that passes the conditions is either promoted to loadedAds
                    // right away or has its media fetched first.
                    final InterstitialAd fetchedAdReference = findMatchingInterstitialAd(request.placement);

                    if (fetchedAdReference != null)
                    {
                        if (fetchedAdReference.isMediaReady())
                        {
                            cacheAd(request.placement, fetchedAdReference);
                            notifyAdLoaded(fetchedAdReference, request);
                        }
                        else
                        {
                            fetchAd(request, fetchedAdReference);
                        }

                        return;
                    }

                    // No matching ad known: query the placement webservice
                    WebserviceFactory.newPlacementWebservice(
                            RuntimeManager.getInstance(),
                            placements,
                            request.placement,
                            buildCurrentState(),
                            false,
                            AdFormat.INTERSTITIAL,
                            new PlacementWebserviceListener()
                            {
                                @Override
                                public void onSuccess(final PlacementResponse payload)
                                {
                                    // The response is applied, and the lookup repeated, only
                                    // through runIfState with READY.
                                    RuntimeManager.getInstance().runIfState(RuntimeState.READY, new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            applyPlacementResponse(payload);

                                            // If the placement is still absent after the response
                                            // is applied, the server does not know it, so this
                                            // fails with UNKNOWN_PLACEMENT. If the placement
                                            // exists but no ad passes the conditions, the failure
                                            // is NO_AD_AVAILABLE instead.
                                            if (!interstitialAds.containsKey(request.placement)) {
                                                notifyAdFailed(request, BatchAdsError.UNKNOWN_PLACEMENT);
                                                return;
                                            }

                                            final InterstitialAd fetchedAdReference = findMatchingInterstitialAd(request.placement);
                                            if (fetchedAdReference != null) {
                                                if (fetchedAdReference.isMediaReady()) {
                                                    cacheAd(request.placement, fetchedAdReference);
                                                    notifyAdLoaded(fetchedAdReference, request);
                                                } else {
                                                    fetchAd(request, fetchedAdReference);
                                                }
                                                return;
                                            }

                                            notifyAdFailed(request, BatchAdsError.NO_AD_AVAILABLE);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(FailReason reason)
                                {
                                    // Only NETWORK_ERROR keeps its own error; every other
                                    // FailReason is reported as UNEXPECTED_ERROR.
                                    notifyAdFailed(request, (reason == FailReason.NETWORK_ERROR) ? BatchAdsError.NETWORK_ERROR : BatchAdsError.UNEXPECTED_ERROR);
                                    Logger.error("Error on PlacementWebservice, reason : " + reason);
                                }
                            }
                    ).run();
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // The executor refused the task, so the listener is never called for this request.
            Logger.warning("loadForPlacement called after ad loader finished");
        }
    }

    @Override
    protected void onAdAvailable(Ad ad, String placement)
    {
        //nothing
    }

    @Override
    protected void onAdConsumed(Ad ad, String placement)
    {
        //nothing
    }

    @Override
    public InterstitialAd findBestInterstitialAd(String placement, boolean consumeAd)
    {
        // With consumeAd true the ad is removed, so each ready ad is handed out once and a second
        // call for the same placement returns null; with false the ad is only peeked at.
        return consumeAd ? loadedAds.remove(placement) : loadedAds.get(placement);
    }

    @Override
    protected List<Ad> getExtraAds()
    {
        // Returns a new list, so the caller can change it without touching loadedAds.
        return new ArrayList<Ad>(loadedAds.values());
    }

    /**
     * Returns the first interstitial of the placement matching the display conditions, or null
     */
    final InterstitialAd findMatchingInterstitialAd(String placement)
    {
        // The anonymous listener cannot assign a local variable, so the chosen ad is carried out
        // through this holder and read right after readState returns.
        final AtomicReference<InterstitialAd> adReference = new AtomicReference<>();
        RuntimeManager.getInstance().readState(new StateListener()
        {
            @Override
            public void onStateChanged(RuntimeState state)
            {
                // In state OFF nothing is set, so the method returns null.
                if (state == RuntimeState.OFF)
                {
                    Logger.debug("Find best ad for placement called in state OFF");
                    return;
                }

                final ConditionsConfig moduleConfig = moduleConfigs.get(ModuleType.ADS);

                // A missing ADS module config counts as passing; otherwise checkModule must accept
                // it.
                if (moduleConfig == null || ConditionsChecker.getInstance().checkModule(RuntimeManager.getInstance().getContext(), dataSource, ModuleType.ADS, moduleConfig))
                {
                    final ConditionsConfig placementConfig = placementConfigs.get(PlacementKeys.build(placement, AdFormat.INTERSTITIAL));

                    // Likewise, a missing placement config lets the ads through, while a config
                    // that is present must pass checkPlacement.
                    if (placementConfig != null && !ConditionsChecker.getInstance().checkPlacement(RuntimeManager.getInstance().getContext(), dataSource, placementConfig, AdFormat.INTERSTITIAL, placement))
                    {
                        Logger.debug("Format/placement are not matching the conditions");
                        return;
                    }

                    final List<InterstitialAd> matching = interstitialAds.get(placement);

                    if (matching != null)
                    {
                        // Ads are checked in list order and the first that passes checkAd wins;
                        // later ads are never checked.
                        for (InterstitialAd ad : matching)
                        {
                            if (ConditionsChecker.getInstance().checkAd(RuntimeManager.getInstance().getContext(), dataSource, ad, placement))
                            {
                                adReference.set(ad);
                                break;
                            }
                        }
                    }
                    else
                    {
                        Logger.debug("No interstitials are available for this placement : " + placement);
                    }
                }
                else
                {
                    Logger.debug("Module type is not matching the conditions");
                }
            }
        });

        if (adReference.get() == null)
        {
            Logger.debug("No interstitials matching conditions available for this placement : " + placement);
        }
        return adReference.get();
    }

    private void cacheAd(String placement, Ad adToCache)
    {
        // Only INTERSTITIAL ads are cached; any other format is silently ignored, which makes the
        // cast below safe.
        if (adToCache.getFormat() != AdFormat.INTERSTITIAL)
        {
            return;
        }

        // The ad is first handed to removeInterstitialAd and then stored, so it moves from the
        // pending list to loadedAds. put replaces any earlier ready ad for the placement.
        removeInterstitialAd((InterstitialAd) adToCache);
        loadedAds.put(placement, (InterstitialAd) adToCache);
    }

    private void fetchAd(final Request request, final Ad adToFetch)
    {
        // Requests every resource of the ad's media declination (scope ALL).
        final Task fetchRunnable = WebserviceFactory.newMediaFetchWebservice(
                RuntimeManager.getInstance(),
                adToFetch.getMediaDeclination(),
                adToFetch.getMediaDeclination().getResource(MediaResource.Scope.ALL),
                new MediaFetchListener()
                {
                    @Override
                    public void onSuccess(MediaDeclination mediaDeclination, MediaResource mediaResource)
                    {
                        // On success the declination is locked before the ad is cached and
                        // announced.
                        lockAdsByDeclination(mediaDeclination);
                        cacheAd(request.placement, adToFetch);
                        notifyAdLoaded(adToFetch, request);
                    }

                    @Override
                    public void onFailure(MediaDeclination mediaDeclination, MediaResource mediaResource, FailReason reason)
                    {
                        notifyAdFailed(request, (reason == FailReason.NETWORK_ERROR) ? BatchAdsError.NETWORK_ERROR : BatchAdsError.UNEXPECTED_ERROR);
                    }
                }
        );

        if (fetchRunnable != null)
        {
            fetchRunnable.run();
        }
        else
        {
            // If no fetch task could be built, the request fails with UNEXPECTED_ERROR instead of
            // staying unanswered.
            notifyAdFailed(request, BatchAdsError.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected JSONArray buildInterstitialAdsJson(String placement) throws JSONException
    {
        JSONArray json = new JSONArray();
        // loadedAds is read under the interstitialAds lock as well, so this dump is consistent
        // with getInterstitialPlacements.
        synchronized (interstitialAds)
        {
            if (loadedAds.get(placement) != null)
            {
                // The ready ad, if any, comes first and is flagged true. Pending ads follow, each
                // flagged false.
                json.put(buildAdJson(loadedAds.get(placement), true));
            }

            if (interstitialAds.get(placement) != null)
            {
                for (InterstitialAd interstitialInCache : interstitialAds.get(placement))
                {
                    json.put(buildAdJson(interstitialInCache, false));
                }
            }

            return json;
        }
    }

    @Override
    protected Collection<String> getInterstitialPlacements()
    {
        synchronized (interstitialAds)
        {
            // This is the union of pending and ready placements, and a placement present in both,
            // such as "home", is listed once.
            Set<String> placements = new HashSet<>(interstitialAds.keySet());
            placements.addAll(loadedAds.keySet());
            return placements;
        }
    }

    /**
     * Notify placement loaded callback
     */
    private void notifyAdLoaded(Ad ad, Request req)
    {
        // The listener is called through RuntimeManager.post, never on the executor thread, and it
        // receives only the placement name.
        final BatchInterstitialListener cb = req.callback;
        RuntimeManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // A request made without a listener still runs, but its result is dropped.
                if (cb != null) {
                    cb.onLoaded(req.placement);
                }
            }
        });
    }

    /**
     * Notify placement failure callback
     */
    private void notifyAdFailed(Request req, final BatchAdsError error)
    {
        final BatchInterstitialListener cb = req.callback;
        RuntimeManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    // Failures carry the placement plus the BatchAdsError chosen by the caller.
                    cb.onFailed(req.placement, error);
                }
            }
        });
    }
}
