/*
 * Background task that sends one GET request to a stats URL when the network is connected.
 * AppState.shareInfo is appended as the appnext_stats query parameter. The base URL comes from the
 * "stats_url" preference, with a built-in default. The response body is not read, and the pre- and
 * post-execute steps do nothing.
 */
package com.valvorio.soundrecorder;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

class StatsReporter extends AsyncTask<Void, Void, Void> {

	boolean online;
	final AdWallManager config;

	StatsReporter(AdWallManager config) {
		this.config = config;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The connectivity result is also kept in the online field.
			online = RecorderUtils.isNetworkConnected(config.activity);
			if (online) {
				try {
					// shareInfo is concatenated as is, without URL encoding.
					String statsUrl = RecorderUtils.getStringPref(config.activity, "stats_url", "http://stats.example/soundrecorder/appnext/update_stats.php") + "?appnext_stats="
							+ AppState.shareInfo;
					HttpURLConnection conn = (HttpURLConnection) new URL(statsUrl)
							.openConnection();
					// Only the connect step is limited to 5 seconds.
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.connect();
					conn.getInputStream().close();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) { /* do nothing */ }
		
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		showResult(v);
	}

	protected void showResult(Void v) { }
}
