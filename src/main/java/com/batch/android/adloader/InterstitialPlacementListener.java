/*
 * Receives placement webservice results for an interstitial load: a success is wrapped, with this
 * listener, in a task run with State.READY, while a failure is only logged.
 */
package com.batch.android.adloader;

import com.batch.android.FailReason;
import com.batch.android.core.Logger;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.webservice.placement.PlacementListener;
import com.batch.android.webservice.placement.PlacementResponse;

class InterstitialPlacementListener implements PlacementListener {
    final InterstitialLoadTask task;

    InterstitialPlacementListener(InterstitialLoadTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(PlacementResponse placementResponse) {
        RuntimeManager.getInstance().runIfState(State.READY, new InterstitialPlacementReadyTask(this, placementResponse));
    }

    @Override
    public void onFailure(FailReason reason) {
        // The failure reason is not stored or passed on, so nothing beyond this log reports it.
        Logger.errorMessage("Error on PlacementWebservice, reason : " + reason);
    }
}
