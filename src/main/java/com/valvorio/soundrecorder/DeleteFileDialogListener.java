/*
 * Dismisses the dialog on any button and deletes the file whose path is stored under key 0 of the
 * "audio_file_location" map.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

import java.io.File;

class DeleteFileDialogListener
implements
DialogInterface.OnClickListener
{
    final RecorderController screen;
    
    DeleteFileDialogListener( RecorderController screen )
    {
        this.screen = screen;
    }
    
    @Override
    public void onClick( DialogInterface dialog,
                         int which )
    {
        dialog.dismiss();
        
        try
        {
            // If the map or its entry is missing, the exception is swallowed and nothing is
            // deleted. The result of delete is ignored.
            String path = RecorderUtils
                    .loadMap(
                              screen.activity,
                              "audio_file_location" )
                    .get( 0 );

            new File( path ).delete();
        }
        catch ( Exception e )
        {
        }
    }
    
}
