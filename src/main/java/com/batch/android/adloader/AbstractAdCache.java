package com.batch.android.adloader;

import com.batch.android.BatchAdsError;
import com.batch.android.BatchNativeAd;
import com.batch.android.BatchNativeAdListener;
import com.batch.android.FailReason;
import com.batch.android.WebserviceLauncher;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdFormat;
import com.batch.android.ads.AdResources;
import com.batch.android.ads.Category;
import com.batch.android.ads.DataSource;
import com.batch.android.ads.Declination;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.ads.NativeAd;
import com.batch.android.capping.Capping;
import com.batch.android.capping.CappingManager;
import com.batch.android.capping.Conditions;
import com.batch.android.capping.ModuleType;
import com.batch.android.capping.UnknownPlacementException;
import com.batch.android.core.Logger;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.runtime.StateAction;
import com.batch.android.utils.PlacementKeys;
import com.batch.android.webservice.placement.PlacementListener;
import com.batch.android.webservice.placement.PlacementResponse;
import com.batch.android.webservice.placement.ResourceDownloadListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores all ads returned in the placement response.
 * Contains helpers methods to access ads.
 */
public abstract class AbstractAdCache implements ResourceDownloadListener {
    protected DataSource dataSource;

    // True if destroyed
    private boolean destroyed = false;

    /**
     * List of placements included in last placement response.
     */
    protected List<String> placements = new ArrayList<>();

    /**
     * Stores all interstitial ads, by placement.
     */
    protected Map<String, List<InterstitialAd>> interstitialAds = new HashMap<>();

    /**
     * Stores all native ads, by placement.
     */
    protected Map<String, List<NativeAd>> nativeAds = new HashMap<>();

    /**
     * Module configurations
     */
    protected Map<ModuleType, Conditions> moduleConfigs = new HashMap<>();

    /**
     * Placement configurations
     */
    protected Map<String, Conditions> placementConfigs = new HashMap<>();

    // Single thread used for async ad requests
    protected ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Only the placement list is carried over from the previous cache. Ads and module configs
     * start empty until a placement response is applied.
     */
    public AbstractAdCache(DataSource dataSource, AbstractAdCache cache) {
        // A null dataSource fails fast here instead of surfacing later in capping lookups.
        if (dataSource == null) {
            throw new NullPointerException("dataSource==null");
        }

        this.dataSource = dataSource;

        if (cache != null && cache.placements != null) {
            this.placements.addAll(cache.placements);
        }
    }

    /**
     * Called when the current instance if discarded.
     */
    public void destroy() {
        this.destroyed = true;

        // shutdown() lets already queued tasks finish but rejects new ones, so load calls after
        // destroy() cannot be scheduled.
        executor.shutdown();
    }

    /*
    * Locks the interstitial ads stored in this cache
    * which are related to the given category.
    * Do not notify foreground.
    */
    protected void lockAdsByDeclination(Category category) {
        // Matches on category equality and marks every interstitial with that category, across all
        // placements.
        synchronized (this.interstitialAds) {
            for (List<InterstitialAd> adPerPlacements : this.interstitialAds.values()) {
                for (InterstitialAd ad : adPerPlacements) {
                    if (ad.getCategory().equals(category)) {
                        ad.setLocked(true);
                    }
                }
            }
        }
    }

    /**
     * Try to remove ads related to the viewable id of the given ad.
     * Do not notify foreground.
     */
    protected void removeInterstitialAd(InterstitialAd ad) {
        // Removes by viewable id from every placement list, so an ad listed under several
        // placements disappears from all of them. Iterator.remove avoids a
        // ConcurrentModificationException during the scan.
        synchronized (this.interstitialAds) {
            for (List<InterstitialAd> adPerPlacements : this.interstitialAds.values()) {
                Iterator<InterstitialAd> adIterator = adPerPlacements.iterator();

                while (adIterator.hasNext()) {
                    InterstitialAd nextAd = adIterator.next();

                    if (ad.getViewableId().equals(nextAd.getViewableId())) {
                        adIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Try to remove ads related to the viewable id of the given ad.
     * Do not notify foreground.
     */
    protected void removeNativeAd(NativeAd ad) {
        // Same viewable-id removal as for interstitials, applied to every native placement list.
        synchronized (this.nativeAds) {
            for (List<NativeAd> adPerPlacements : this.nativeAds.values()) {
                Iterator<NativeAd> adIterator = adPerPlacements.iterator();

                while (adIterator.hasNext()) {
                    NativeAd nextAd = adIterator.next();

                    if (ad.getViewableId().equals(nextAd.getViewableId())) {
                        adIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Checks if this store has became obsolete
     *
     * @return true if destroyed
     */
    protected boolean isDestroyed() {
        return destroyed;
    }

    //region Internal helpers (currentState)

    /**
     * Build the current state of this AdCache
     */
    protected JSONObject buildCurrentState() {
        // The result has this shape: {"formats":[{"code", "placements":[{"capping","modules"}]}],
        // "moduleCappings":[{"moduleType","capping"}]}. Placements come from the keys of the ad
        // maps, not from the placements field.
        JSONObject formats = new JSONObject();
        JSONArray formatArray = new JSONArray();
        try {
            JSONObject interstitialFormat = new JSONObject();
            interstitialFormat.put("code", AdFormat.INTERSTITIAL);

            JSONArray placementArray = new JSONArray();
            for (String placement: getInterstitialPlacements()) {
                JSONObject placementObject = new JSONObject();
                Capping capping = CappingManager.getInstance().getPlacementCapping(dataSource, AdFormat.INTERSTITIAL, placement);
                // A placement with no stored capping is reported with a default Capping keyed like
                // the capping store, so every placement still carries a capping entry.
                if (capping == null) {
                    capping = new Capping(PlacementKeys.buildKey(placement, AdFormat.INTERSTITIAL));
                }
                placementObject.put("capping", buildCappingJson(capping));
                placementObject.put("modules", buildInterstitialAdsJson(placement));
                placementArray.put(placementObject);
            }
            interstitialFormat.put("placements", placementArray);
            formatArray.put(interstitialFormat);

            JSONObject nativeFormat = new JSONObject();
            nativeFormat.put("code", AdFormat.NATIVE);

            placementArray = new JSONArray();
            for (String placement: getNativePlacements()) {
                JSONObject placementObject = new JSONObject();
                Capping capping = CappingManager.getInstance().getPlacementCapping(dataSource, AdFormat.NATIVE, placement);
                if (capping == null) {
                    capping = new Capping(PlacementKeys.buildKey(placement, AdFormat.NATIVE));
                }
                placementObject.put("capping", buildCappingJson(capping));
                placementObject.put("modules", buildNativeAdsJson(placement));
                placementArray.put(placementObject);
            }
            nativeFormat.put("placements", placementArray);
            formatArray.put(nativeFormat);

            formats.put("formats", formatArray);
        } catch (Exception e) {
            Logger.error("Error while building current state of auto load module", e);
        }

        JSONArray capping = new JSONArray();
        try {
            JSONObject adsCapping = new JSONObject();
            adsCapping.put("moduleType", ModuleType.ADS.toString());
            Capping maybeCapping = CappingManager.getInstance().getModuleCapping(dataSource, ModuleType.ADS);
            // A missing ADS module capping is replaced by a default one rather than being omitted.
            adsCapping.put("capping", buildCappingJson(maybeCapping == null ? new Capping(ModuleType.ADS) : maybeCapping));

            capping.put(adsCapping);
            formats.put("moduleCappings", capping);
        } catch (Exception e) {
            Logger.error("Error while building current state of auto load module", e);
        }

        return formats;
    }

    /**
     * Building the Json object for available modules for the given placement
     */
    protected JSONArray buildInterstitialAdsJson(String placement) throws JSONException {
        JSONArray ads = new JSONArray();
        synchronized (this.interstitialAds) {
            if (interstitialAds.get(placement) != null) {
                for (Ad adInList : interstitialAds.get(placement)) {
                    JSONObject adObject = buildAdJson(adInList, false);
                    ads.put(adObject);
                }
            }
        }

        return ads;
    }

    /**
     * Building the Json object for available modules for the given placement
     */
    protected JSONArray buildNativeAdsJson(String placement) throws JSONException {
        JSONArray ads = new JSONArray();
        // The interstitialAds monitor is also taken while applyPlacementResponse rebuilds the
        // native map.
        synchronized (this.interstitialAds) {
            if (nativeAds.get(placement) != null) {
                for (Ad adInList : nativeAds.get(placement)) {
                    JSONObject adObject = buildAdJson(adInList, false);
                    ads.put(adObject);
                }
            }
        }

        return ads;
    }

    /**
     * Return the placements for which interstitial ads are stored.
     *
     * @return placement list
     */
    protected Collection<String> getInterstitialPlacements() {
        synchronized (this.interstitialAds) {
            // Returns the map's key view, not a copy, so it reflects any later change to the map.
            return interstitialAds.keySet();
        }
    }

    /**
     * Return the placements for which native ads are stored.
     *
     * @return placement list
     */
    protected Collection<String> getNativePlacements() {
        synchronized (this.interstitialAds) {
            return nativeAds.keySet();
        }
    }

    /**
     * Build a json for an ad
     */
    protected JSONObject buildAdJson(Ad ad, boolean locked) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", ad.getId());
        json.put("viewableId", ad.getViewableId());
        // The callers in this class always pass false.
        json.put("locked", locked);
        return json;
    }

    /**
     * Build the json capping object
     */
    protected JSONObject buildCappingJson(Capping capping) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("daily", capping.getDaily());
        json.put("lifetime", capping.getLifetime());
        return json;
    }
    //endregion

    //region Native ads

    /**
     * Loads a native ad with the default flags.
     *
     * @param nativeAd Native ad which need to be loaded
     * @param listener Listener to notify if the new ad is ready or not
     */
    public void loadNativeAd(final BatchNativeAd nativeAd, final BatchNativeAdListener listener) {
        loadNativeAdWithFlags(nativeAd, listener, 0);
    }


    /**
     * Finds or fetches an ad for the placement of the given native ad, and downloads its resources if needed
     *
     * @param nativeAd Native ad which need to be loaded
     * @param listener Listener called on success or failure
     * @param flags    flags
     */
    public void loadNativeAdWithFlags(final BatchNativeAd nativeAd, final BatchNativeAdListener listener, final int flags) {
        // The state is set on the caller's thread before the work is queued, so LOADING is visible
        // immediately.
        nativeAd._setState(BatchNativeAd.State.LOADING);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                NativeAd bestNativeAd = null;
                try {
                    // An unknown placement on this first lookup is ignored. It falls through to a
                    // placement fetch, like the no-ad case.
                    bestNativeAd = findBestNativeAd(nativeAd.getPlacementReference());
                } catch (UnknownPlacementException e) {
                    // Unknown placement
                }

                // Holds the failure reported by the listener. It stays null when the webservice
                // reported success.
                final AtomicReference<FailReason> failReference = new AtomicReference<>();

                if (bestNativeAd == null) {
                    // Fetch a new placement
                    WebserviceLauncher.createPlacementTask(RuntimeManager.getInstance(), placements, nativeAd.getPlacementReference(),
                            buildCurrentState(), AbstractAdCache.this instanceof InterstitialAdCache,
                            AdFormat.NATIVE, new PlacementListener() {
                                @Override
                                public void onSuccess(PlacementResponse placementResponse) {
                                    // Whether the response is applied depends on the runtime being
                                    // READY.
                                    RuntimeManager.getInstance().runIfState(State.READY, new NativePlacementReadyTask(this, placementResponse));
                                }

                                @Override
                                public void onFailure(FailReason reason) {
                                    failReference.set(reason);
                                    Logger.errorMessage("Error on PlacementWebservice, reason : " + reason);
                                }
                            }).run();

                    // The placement task ran inline on this executor thread, so this second lookup
                    // only happens after the webservice call has returned.
                    try {
                        bestNativeAd = findBestNativeAd(nativeAd.getPlacementReference());
                    } catch (UnknownPlacementException e) {
                        // Unknown placement, unless the fetch failed: that failure is reported
                        // below.
                        if (failReference.get() == null) {
                            notifyLoadFailed(nativeAd, listener, BatchAdsError.UNKNOWN_PLACEMENT);
                            return;
                        }
                    }

                    if (bestNativeAd == null) {
                        FailReason reason = failReference.get();

                        // NETWORK_ERROR maps to NETWORK_ERROR. No failure reported means no
                        // matching ad, which maps to NO_AD_AVAILABLE. Any other reason maps to
                        // UNEXPECTED_ERROR.
                        if (FailReason.NETWORK_ERROR == reason) {
                            notifyLoadFailed(nativeAd, listener, BatchAdsError.NETWORK_ERROR);
                        } else if (reason == null) {
                            notifyLoadFailed(nativeAd, listener, BatchAdsError.NO_AD_AVAILABLE);
                        } else {
                            notifyLoadFailed(nativeAd, listener, BatchAdsError.UNEXPECTED_ERROR);
                        }
                        return;
                    }
                }

                final NativeAd readyNativeAd = bestNativeAd;

                Declination currentDeclination = findDeclination(flags, readyNativeAd.getCategory());

                // Success is reported only once the resources of the chosen declination are on
                // disk. Otherwise they are downloaded inline first.
                if (AdResources.isAvailable(RuntimeManager.getInstance().getContext(), readyNativeAd.getCategory(), currentDeclination)) {
                    // Resources are already available
                    notifyLoadSuccess(nativeAd, readyNativeAd, listener);
                } else {
                    // Download the declination
                    WebserviceLauncher.createResourceDownloadTask(RuntimeManager.getInstance(), readyNativeAd.getCategory(), currentDeclination, new ResourceDownloadListener() {
                        @Override
                        public void onResourceDownloaded(Category category, Declination declination) {
                            notifyLoadSuccess(nativeAd, readyNativeAd, listener);
                        }

                        @Override
                        public void onResourceDownloadFailed(Category category, Declination declination, FailReason reason) {
                            if (FailReason.NETWORK_ERROR == reason) {
                                notifyLoadFailed(nativeAd, listener, BatchAdsError.NETWORK_ERROR);
                            } else {
                                notifyLoadFailed(nativeAd, listener, BatchAdsError.UNEXPECTED_ERROR);
                            }
                        }
                    }).run();
                }
            }
        });
    }

    /**
     * Notify the given listener on failure
     *
     * @param adView   concerned ad view
     * @param listener listener to notify
     * @param error    error thrown
     */
    private void notifyLoadFailed(BatchNativeAd adView, BatchNativeAdListener listener, BatchAdsError error) {
        // Listener callbacks are posted through the runtime rather than called from the executor
        // thread.
        RuntimeManager.getInstance().post(new NativeLoadFailedTask(this, adView, listener, error));
    }

    /**
     * Notify the given listener on success
     *
     * @param nativeAdView   concerned ad view
     * @param nativeAd       concerned native ad object
     * @param nativeListener listener to notify
     */
    private void notifyLoadSuccess(BatchNativeAd nativeAdView, NativeAd nativeAd, BatchNativeAdListener nativeListener) {
        try {
            // Populating the view can throw. The listener then gets UNEXPECTED_ERROR instead of
            // success.
            nativeAdView._setInternalData(nativeAd);
        } catch (Exception e) {
            Logger.error("Error while populating native ad data", e);
            notifyLoadFailed(nativeAdView, nativeListener, BatchAdsError.UNEXPECTED_ERROR);
            return;
        }
        RuntimeManager.getInstance().post(new NativeLoadSuccessTask(this, nativeAdView, nativeListener));
    }

    /**
     * Returns declination corresponding to given flags
     *
     * @param flag     LoadFlag
     * @param category Declination's category
     * @return declination
     */
    private Declination findDeclination(int flag, Category category) {
        Declination d;

        try {
            Declination.Type declinationType = Declination.Type.ALL;
            // Only flags 0 and 1 are mapped: 0 gives ALL.value and 1 gives ALL.value - 1. Any
            // other flag keeps ALL.
            switch (flag) {
                case 0:
                case 1:
                    declinationType = Declination.Type.fromValue(Declination.Type.ALL.value - flag);
                    break;
                default:
                    Logger.warning("Unknown flags [" + flag + "], fallback to ALL");
            }

            d = category.getDeclination(declinationType);

            // If the category has no declination of the chosen type, or the lookup throws, ALL is
            // used.
            if (d == null) {
                Logger.warning("Unable to find declination for flag " + flag + ". Fallback on all");
                d = category.getDeclination(Declination.Type.ALL);
            }
        } catch (Exception e) {
            Logger.error("Error while finding declination for flag " + flag + ". Fallback on all", e);
            d = category.getDeclination(Declination.Type.ALL);
        }

        return d;
    }
    //endregion

    //region Core
    protected void applyPlacementResponse(PlacementResponse val) {
        // Both maps are rebuilt under the interstitialAds monitor. Every placement in the response
        // gets a list in both maps, possibly empty, so it counts as known for native lookups.
        synchronized (this.interstitialAds) {
            this.interstitialAds.clear();
            this.nativeAds.clear();
            for (String placement : val.placementAds.keySet()) {
                List<InterstitialAd> tmpInter = new ArrayList<>();
                List<NativeAd> tmpNative = new ArrayList<>();
                for (Ad ad : val.placementAds.get(placement)) {
                    // Ads of any other format are dropped.
                    if (ad.getFormat() == AdFormat.INTERSTITIAL) {
                        tmpInter.add((InterstitialAd) ad);
                    } else if (ad.getFormat() == AdFormat.NATIVE) {
                        tmpNative.add((NativeAd) ad);
                    }
                }
                this.interstitialAds.put(placement, tmpInter);
                this.nativeAds.put(placement, tmpNative);
            }

            this.moduleConfigs.clear();
            this.moduleConfigs.putAll(val.moduleConfigs);
        }

        // The list is replaced by reference and outside the lock.
        this.placements = val.placements;

        List<Ad> orderedAds = new ArrayList<>(val.ads);

        List<Ad> currentAds = getExtraAds();
        if (currentAds != null) {
            orderedAds.addAll(currentAds);
        }
        // Cleaning is given the response ads plus any extra ads from the subclass, so resources
        // for those are the ones it is given to keep.
        AdResources.clean(RuntimeManager.getInstance().getContext(), orderedAds);

        for (Category category : val.categories) {
            // A category whose ALL declination is already present has its ads locked right away.
            // Otherwise a download is started with this cache as listener, and
            // onResourceDownloaded then follows.
            if (AdResources.isAvailable(RuntimeManager.getInstance().getContext(), category, category.getDeclination(Declination.Type.ALL))) {
                lockAdsByDeclination(category);
            } else {
                // Resources are missing: download them.
                WebserviceLauncher.launchResourceDownload(RuntimeManager.getInstance(), category, category.getDeclination(Declination.Type.ALL), this);
            }
        }
    }
    //endregion

    //region lookup

    /**
     * Run on executor thread.
     * Returns the first native ad matching the conditions and removes it from the cache,
     * or null if there is none.
     *
     * @throws UnknownPlacementException if no native ads are known for this placement
     */
    private NativeAd findBestNativeAd(final String placement) throws UnknownPlacementException {
        final AtomicBoolean placementFound = new AtomicBoolean(false);
        final AtomicReference<NativeAd> adReference = new AtomicReference<>();

        RuntimeManager.getInstance().run(new StateAction() {
            @Override
            public void run(State state) {
                // In state OFF nothing is set, so the caller gets null, not an exception.
                if (state == State.OFF) {
                    Logger.debug("Find best native ad for placement called in state OFF");
                    return;
                }

                // Check module
                Conditions moduleConfig = moduleConfigs.get(ModuleType.ADS);
                // Module conditions are checked before placement conditions. Either failing gives
                // null.
                if (moduleConfig != null) {
                    if (!CappingManager.getInstance().matchesModuleConditions(RuntimeManager.getInstance().getContext(), dataSource, ModuleType.ADS, moduleConfig)) {
                        Logger.debug("Module type is not matching the conditions");
                        return;
                    }
                }

                // Check placement
                Conditions placementConfig = placementConfigs.get(PlacementKeys.buildKey(placement, AdFormat.NATIVE));
                if (placementConfig != null) {
                    if (!CappingManager.getInstance().matchesPlacementConditions(RuntimeManager.getInstance().getContext(), dataSource, placementConfig, AdFormat.NATIVE, placement)) {
                        Logger.debug("Format/placement are not matching the conditions");
                        return;
                    }
                }

                List<NativeAd> adList = nativeAds.get(placement);

                // placementFound is set only when the placement has no entry at all, which makes
                // the caller throw UnknownPlacementException. An empty list returns null instead.
                if (adList == null) {
                    placementFound.set(true);
                    return;
                }

                if (adList.isEmpty()) {
                    return;
                }

                // Only the first ad matching its conditions is chosen. List order decides among
                // several matches.
                for (NativeAd nextAd : adList) {
                    // Try to find the first ad matching conditions.
                    if (CappingManager.getInstance().matchesAdConditions(RuntimeManager.getInstance().getContext(), dataSource, nextAd, placement)) {
                        adReference.set(nextAd);
                        return;
                    }
                }

            }
        });

        if (placementFound.get()) {
            throw new UnknownPlacementException();
        }

        NativeAd ad = adReference.get();

        if (ad == null) {
            Logger.debug("No native ad matching conditions available for this placement : " + placement);
            return null;
        } else {
            // The chosen native ad is removed from the cache, so each native ad is handed out
            // once.
            removeNativeAd(adReference.get());
            return adReference.get();
        }

    }

    /**
     * Finds the best interstitial ad for the given placement, and removes it from the cache if lock is true.
     * Returns null when no ad available at this time
     */
    public abstract InterstitialAd findBestInterstitialAd(String placement, boolean lock);
    //endregion

    /**
     * Finds a stored ad of the given format by its id
     *
     * @param viewableId viewableId
     * @param format     format
     * @return the ad, or null
     */
    public Ad findAdById(String viewableId, AdFormat format) {
        // Compares each ad's getId() with the argument. A format other than interstitial or native
        // returns null.
        synchronized (interstitialAds) {
            if (format == AdFormat.INTERSTITIAL) {
                for (List<InterstitialAd> ads : interstitialAds.values()) {
                    for (InterstitialAd ad : ads) {
                        if (ad.getId().equals(viewableId)) {
                            return ad;
                        }
                    }
                }
            } else if (format == AdFormat.NATIVE) {
                for (List<NativeAd> ads : nativeAds.values()) {
                    for (NativeAd ad : ads) {
                        if (ad.getId().equals(viewableId)) {
                            return ad;
                        }
                    }
                }
            }
            return null;
        }
    }

    //region Callbacks
    // Extra list to check
    protected abstract List<Ad> getExtraAds();

    public abstract void onAdAvailable(Ad ad, String placement);

    public abstract void onAdConsumed(Ad ad, String placement);

    @Override
    public void onResourceDownloaded(Category category, final Declination declination) {
        Logger.debug("Ressource downloaded : " + declination.getId());
        // The cache is notified only when the runtime is READY at that moment.
        RuntimeManager.getInstance().runIfState(State.READY, new ResourceReadyTask(this, category));
    }

    @Override
    public void onResourceDownloadFailed(Category category, final Declination declination, FailReason reason) {
        Logger.debug("Ressource download fail : " + declination.getId());
    }
    //endregion
}
