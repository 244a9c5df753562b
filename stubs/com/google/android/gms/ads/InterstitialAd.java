// Stand-in for the AdMob SDK's interstitial (com.google.android.gms.ads), not the real SDK: there is
// no ad network here, so an interstitial never loads and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Drops the request, where AdMob's loadAd fetches an ad for the unit id.
	 */
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
