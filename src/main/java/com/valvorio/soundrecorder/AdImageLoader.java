package com.valvorio.soundrecorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Loads one promo image and its texts off the main thread, then shows a promo dialog in
 * onPostExecute. bannerMode picks the mode: 0 uses the config banner fields, 1 picks an entry from
 * filteredApps.
 */
class AdImageLoader extends AsyncTask<Void, Void, Void> {

	Drawable image;
	final AdWallManager config;
	String title = null;
	String description = null;
	String actionText = null;
	String packageName = null;
	String iconUrl = null;
	String trackingId = null;

	AdImageLoader(AdWallManager config) {
		this.config = config;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The texts are set in finally, so they are filled even when the image download or
			// decode fails.
			if (config.bannerMode == 0) {
				try (InputStream in = new URL(config.bannerImageUrl).openConnection().getInputStream()) {
					Bitmap bitmapImage;
					bitmapImage = BitmapFactory
							.decodeStream(in);
					// The image is always scaled to 200 by 200 pixels without filtering, whatever
					// its aspect ratio.
					Bitmap scaled = Bitmap.createScaledBitmap(bitmapImage, 200,
							200, false);
					image = new BitmapDrawable(config.activity.getResources(),
							scaled);
				} catch (Exception e1) {
					image = null;
				} finally {
					title = config.bannerTitle;
					description = config.bannerText;
					actionText = config.bannerLink;
				}
			}
			if (config.bannerMode == 1) {
				try {
					try {
						ArrayList<String> ls;
						// preferredPackages is a comma-separated list of package names. When it is null, the
						// first loop never matches.
						if (config.preferredPackages != null) {
							ls = new ArrayList<>(Arrays.asList(config.preferredPackages.split(",")));
						}
						else ls = null;

						for (AdEntry entry : config.filteredApps) {
							// An entry qualifies only if isAppNotInstalled returns true and its
							// package is in the list. The first match ends the loop.
							if (config.preferredPackages != null && AdWallManager.isAppNotInstalled(entry.packageName, config.activity)) {
								if (ls.contains(entry.packageName)) {
									try {
										try (InputStream in = new URL(entry.imageUrl).openConnection().getInputStream()) {
											Bitmap bitmap;
											bitmap = BitmapFactory
													.decodeStream(in);
											Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
											image = new BitmapDrawable(config.activity.getResources(), scaled);
										} catch (Exception e1) {
											image = null;
										}
									} finally {
										title = entry.title;
										description = entry.description;
										actionText = entry.actionText;

										try {
											packageName = entry.packageName;
											iconUrl = entry.iconUrl;
											trackingId = entry.trackingId;
										} catch (Exception e) { /* do nothing */ }
									}
									break;
								}
								else
									continue;
							}
						}
					} finally {
						// Fallback when no listed entry matched. It sorts filteredApps in place by
						// sortByRating and takes the first entry for which isAppNotInstalled is true.
						if (title == null && description == null && actionText == null) {
							Collections.sort(config.filteredApps, AdWallManager.sortByRating);

							for (AdEntry entry : config.filteredApps) {
								if (AdWallManager.isAppNotInstalled(entry.packageName, config.activity)) {
									try {
										try (InputStream in = new URL(entry.imageUrl).openConnection().getInputStream()) {
											Bitmap bitmap;
											bitmap = BitmapFactory
													.decodeStream(in);
											Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
											image = new BitmapDrawable(config.activity.getResources(), scaled);
										} catch (Exception e1) {
											image = null;
										}
									} finally {
										title = entry.title;
										description = entry.description;
										actionText = entry.actionText;

										try {
											packageName = entry.packageName;
											iconUrl = entry.iconUrl;
											trackingId = entry.trackingId;
										} catch (Exception e) { /* do nothing */ }
									}
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure leaves the fields as they are. showResult decides from the texts
					// alone.
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		this.showResult(v);
	}

	protected void showResult(Void v) {
		try {
			// All three texts must be non-null, or nothing is shown.
			if (title != null && description != null && actionText != null) {
				if (config.bannerMode == 1) {
					// iconUrl is read as a float, with 0.1 as the fallback. The dialog shows only
					// if that value is at least scaleRatio.
					float icon_scale_ratio = RecorderUtils.parseFloatOr(iconUrl, 0.1f);
					if (Float.compare(icon_scale_ratio, config.scaleRatio) >= 0) {
						RecorderUtils.showPromoDialog(config.activity, image, title, description, actionText, config, packageName, iconUrl, trackingId);
						// The show time is stored in milliseconds as a string under
						// native_ads_time.
						RecorderUtils.putStringPref(config.activity, "native_ads_time", String.valueOf(System.currentTimeMillis()));
					}
				}
				if (config.bannerMode == 0) {
					RecorderUtils.showPromoDialog(config.activity, image, title, description, actionText, config, packageName, iconUrl, trackingId);
					RecorderUtils.putStringPref(config.activity, "native_ads_time", String.valueOf(System.currentTimeMillis()));
				}
			}
		} catch (Exception e) { /* do nothing */ }
	}

}
