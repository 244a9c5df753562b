/*
 * Fetches a remote settings line, splits it on '|' and copies the fields into the AdWallManager
 * once the task finishes. doInBackground records whether the device is online and sets status to
 * -1 on any read failure. applyParams then skips everything when the device is offline or the read
 * failed. Most fields are applied inside their own guard, so a bad field does not stop the others.
 * The finally block may then start a banner load.
 */
package com.valvorio.soundrecorder;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class ParamsLoadTask extends AsyncTask<Void, Void, Void> {
	final AdWallManager owner;

	int status = 3;
	boolean online;
	String[] params;
	String rawParams = "";

	ParamsLoadTask(AdWallManager manager) {
		owner = manager;
	}

	@Override
	protected void onPostExecute(final Void result) {
		applyParams(result);
	}

	// Applies the '|'-separated settings fetched in doInBackground
	protected void applyParams(final Void result) {
		// status keeps its initial 3 unless a read failed, so only -1 blocks the settings.
		if (!online || status == -1)
			return;
		try {
			try {
				if (params[0].contentEquals("false"))
					owner.loaded = false;
				else
					owner.loaded = true;
			} catch (Exception e) {
			}
			try {
				owner.bannerMode = RecorderUtils.parseIntOr(params[1], 1);
				// An 'E' in field 2 leaves the banner image, title, text and link unchanged.
				if (!params[2].contentEquals("E")) {
					owner.bannerImageUrl = params[2];
					owner.bannerTitle = params[3];
					owner.bannerText = params[4];
					owner.bannerLink = params[5];
				}
			} catch (Exception e) {
			}
			try {
				// Field 6 can only switch the wall off; the resulting flag is saved to preferences
				// either way.
				if (params[6].contentEquals("false"))
					owner.enabled = false;
				RecorderUtils.putBooleanPref(owner.activity,
						"native_apps_show_wall", owner.enabled);
			} catch (Exception e) {
			}
			try {
				if (!params[8].contentEquals("E")) {
					owner.preferredPackages = params[8];
				}
			} catch (Exception e) {
			}
			// These parses have no guard of their own. A line with fewer than ten fields ends
			// parsing here, which skips the exclusion list, categories and scale ratio. The
			// fallbacks are 3 rows and 5 apps.
			owner.maxRows = RecorderUtils.parseIntOr(params[7], 3);
			owner.maxApps = RecorderUtils.parseIntOr(params[9], 5);
			RecorderUtils.putStringPref(owner.activity,
					"native_apps_cnt",
					String.valueOf(owner.maxApps));
			// The exclusion list is replaced by field 10's comma-separated package names and
			// saved, even if the split fails partway.
			if (!params[10].contentEquals("E")) {
				owner.excludedPackages = new ArrayList<String>();
				try {
					for (String pack : params[10].split(",")) {
						owner.excludedPackages.add(pack);
					}
				} catch (Exception e) {
				} finally {
					RecorderUtils.saveList(owner.excludedPackages,
							owner.activity,
							"native_apps_to_skipp");
				}
			}
			try {
				// The literal 'default' keeps the current category list.
				if (!params[11].contentEquals("default")) {
					owner.categoryList = params[11];
				}
			} catch (Exception e) {
			}
			try {
				owner.scaleRatio = Float.valueOf(params[13]);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			try {
				// Runs even when parsing aborted, so a requested banner still loads with whatever
				// settings did apply.
				if (owner.loaded && owner.bannerRequested) {
					new OffersLoadTask(owner).execute();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			online = RecorderUtils.isNetworkConnected(owner.activity);
			if (!online) {
				return null;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(
						RecorderUtils.getStringPref(owner.activity, "params_url", "https://params.example/soundrecorder/appnext/params.txt"))
						.openConnection();
				conn.setConnectTimeout(8000);
				conn.setRequestMethod("GET");
				conn.connect();
				InputStream inStream = conn.getInputStream();
				StringBuilder lines = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				try {
					// Lines are joined without separators, so the whole response is read as one
					// '|'-separated record.
					for (String line; (line = reader.readLine()) != null;)
						lines.append(line);
				} catch (Exception e) {
					status = -1;
				}
				try {
					rawParams = lines.toString();
					this.params = rawParams.split("\\|");
				} catch (Exception e) {
					status = -1;
				}
				reader.close();
				conn.disconnect();
			} catch (Exception e) {
				status = -1;
			}
		} catch (Exception e) {
			status = -1;
		}

		return null;
	}
}
