/*
 * On any button, dismisses the dialog and starts UploadDownloadService with "type" 0, the same
 * extra SaveRecordingTask sends after saving to location 1.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;
import android.content.Intent;

class UploadDialogListener
implements
DialogInterface.OnClickListener
{
    final RecorderController screen;
    
    UploadDialogListener( RecorderController screen )
    {
        this.screen = screen;
    }
    
    @Override
    public void onClick( DialogInterface dialog,
                         int which )
    {
        dialog.dismiss();
        
        final Intent serviceIntent = new Intent( screen.activity,
                                                UploadDownloadService.class );
        
        serviceIntent.putExtra( "type",
                                0 );

        screen.activity.startService( serviceIntent );
    }
    
}
