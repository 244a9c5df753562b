/*
 * Dialog button handler that only closes the dialog it is clicked in; it serves as the Cancel
 * button of the offers progress dialog.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final OffersLoadTask task;

    DismissDialogListener(OffersLoadTask offersLoadTask) {
        task = offersLoadTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
