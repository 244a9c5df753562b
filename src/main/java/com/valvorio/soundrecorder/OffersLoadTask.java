/*
 * Downloads an XML list of offers off the UI thread and passes the parsed entries to
 * ShowOffersRunnable. onPreExecute shows a progress dialog only for the full wall. doInBackground
 * builds the request and parses the body into the owner's offers and/or filteredApps lists. It
 * sets offline when there is no network or the wall is disabled. onPostExecute hands off to the
 * runnable, which reads the owner state written here. Errors are swallowed, so a failure leaves
 * the lists as they were.
 */
package com.valvorio.soundrecorder;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.widget.ListView;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Fetches offers. The owner's isLoading, promoRequested and bannerRequested flags pick the count and the
 * target list.
 */
class OffersLoadTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Set when the network is down or the wall is disabled; no request is made then.
     */
    boolean offline;
    ProgressDialog progressDialog;
    ListView adsList;
    /**
     * Defaults to 5 and is replaced by the owner's maxApps or maxRows in doInBackground.
     */
    int offerCount = 5;
    final AdWallManager owner;

    OffersLoadTask(AdWallManager manager) {
        owner = manager;
    }

    @Override
    protected void onProgressUpdate(Integer... integers) {
        try {
            super.onProgressUpdate(integers);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        showResults(result);
    }

    protected void showResults(Void result) {
        // ShowOffersRunnable builds the list and starts the follow-up loads from the owner state
        // that doInBackground filled.
        owner.activity.runOnUiThread(new ShowOffersRunnable(OffersLoadTask.this));
    }

    @Override
    protected void onPreExecute() {
        try {
            if (owner.isLoading) {
                // The typeface is created once and cached in AppState.
                if (AppState.typeface == null)
                    AppState.typeface = Typeface
                            .createFromAsset(
                                    owner.activity.getAssets(),
                                    "fonts/Exo2_Regular.ttf");
                progressDialog = new ProgressDialog(owner.activity);
                progressDialog.setMessage(owner.activity
                        .getString(R.string.please_wait) + " ...");
                // The negative button only dismisses the dialog, and the download keeps running.
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        owner.activity.getString(R.string.cancel),
                        new DismissDialogListener(OffersLoadTask.this));
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (RecorderUtils.isNetworkConnected(owner.activity)
                    && owner.enabled) {
                HttpParams httpParameters = new BasicHttpParams();

                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 8000);

                DefaultHttpClient httpclient = new DefaultHttpClient(
                        httpParameters);
                httpclient.setParams(httpParameters);

                HttpGet httpGet = new HttpGet();
                if (owner.isLoading)
                    offerCount = owner.maxApps;
                // This check comes second, so maxRows wins when the full wall and a promo or
                // banner are both requested. For example, maxApps 5 and maxRows 3 give cnt=3.
                if (owner.promoRequested || owner.bannerRequested)
                    offerCount = owner.maxRows;
                // The base endpoint can be overridden by the offers_url preference. The query
                // carries the chosen count and the owner's category list.
                httpGet.setURI(new URI(
                        RecorderUtils.getStringPref(owner.activity, "offers_url", "https://admin.appnext.com/offerWallApi.aspx")
                                + "?pimg=1&id=YOUR_APPNEXT_PLACEMENT_ID&cnt="
                                + offerCount + "&cat=" + owner.categoryList
                                + "&type=xml"));
                HttpResponse response;
                response = httpclient.execute(httpGet);
                // A non-200 status ends the task with both lists untouched, after shutting down
                // the client's connections.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    httpclient.getConnectionManager().shutdown();
                    return null;
                }
                HttpEntity entity = response.getEntity();
                String xmlResponse = null;

                if (entity != null) {
                    xmlResponse = EntityUtils.toString(entity);
                    if (owner.isLoading) {
                        owner.offers = new ArrayList<AdEntry>();
                        owner.parseAppList(xmlResponse, owner.offers);
                    }
                    // Both lists may be filled from the same body, and each is parsed into a
                    // freshly created list.
                    if (owner.promoRequested || owner.bannerRequested) {
                        owner.filteredApps = new ArrayList<AdEntry>();
                        owner.parseAppList(xmlResponse, owner.filteredApps);

                    }
                }
                httpclient.getConnectionManager().shutdown();
            } else
                offline = true;
        } catch (Exception e) {
        }
        return null;
    }
}
