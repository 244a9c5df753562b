/*
 * Finishes a recording that was captured in segments. onPreExecute shows an indeterminate progress
 * dialog. processRecording runs in the background: it reads the target path from the
 * "rec_filepath" map and the location preference into merger.fileLocation, counts the temporary
 * segment files, renames a single segment or has AudioMerger join several by type, and deletes the
 * leftovers. finishSave then runs on the UI thread, dismisses the dialog, either reports and
 * broadcasts or stores the path and starts an upload, and clears "rec_filepath".
 */
package com.valvorio.soundrecorder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;

class SaveRecordingTask
extends
AsyncTask<Void, Void, Void>
{
    final AudioMerger merger;
    
    ProgressDialog progressDialog;
    
    /**
     * Read in the background and used by finishSave for the upload path.
     */
    String recordPath;
    
    /**
     * Holds 0, 1 or 2 for .3gp, .mp4 or .wav segments. As an int field it starts at 0.
     */
    int detectedFormat;
    
    boolean saveFailed;
    
    SaveRecordingTask( AudioMerger merger )
    {
        this.merger = merger;
    }
    
    @Override
    protected void onPreExecute()
    {
        // The message reads as the saving text, ". ", the please-wait text and " ...". The last
        // argument makes the dialog indeterminate.
        progressDialog = ProgressDialog.show( merger.activity,
                                              null,
                                              new StringBuilder( String.valueOf( merger.activity.getString( R.string.saving ) ) ).append( ". " )
                                                      .append( merger.activity.getString( R.string.please_wait ) )
                                                      .append( " ..." )
                                                      .toString(),
                                              true );
    }
    
    @Override
    protected void onPostExecute( Void result )
    {
        finishSave( result );
    }
    
    protected void finishSave( Void result )
    {
        try
        {
            
            if ( progressDialog != null )
            {
                progressDialog.dismiss();
            }
            
            // fileLocation holds the "key_location_of_recording" value set in processRecording.
            // Value 0 shows the result and broadcasts a playlist reload; value 1 stores the path
            // and starts an upload, unless the save failed.
            if ( merger.fileLocation == 0 )
            {
                if ( !saveFailed )
                {
                    RecorderUtils.showSafeMessageDialog( merger.activity,
                                                         merger.activity.getString( R.string.saved_successfully,
                                                                                        merger.activity.getString( R.string.app_name ) ),
                                                         null,
                                                         0,
                                                         R.string.ok,
                                                         0,
                                                         false,
                                                         false );
                }

                // This broadcast is sent even when the save failed. It carries amplitude 0 and
                // asks for a playlist reload, and setPackage limits it to the app's own package.
                Intent bcIntentRecorderFinished = new Intent( "valvorio.RECORDER" );
                bcIntentRecorderFinished.putExtra( "ampl", 0. );
                bcIntentRecorderFinished.putExtra( "reloadPlayList", true );
                bcIntentRecorderFinished.setPackage( "com.valvorio.soundrecorder" );
                merger.activity.sendBroadcast( bcIntentRecorderFinished );
            }
            
            if ( merger.fileLocation == 1 && !saveFailed )
            {
                HashMap<Integer, String> locationMap = new HashMap<Integer, String>();
                locationMap.put( 0, recordPath );
                
                RecorderUtils.saveMap( locationMap, merger.activity, "audio_file_location" );
                
                Intent serviceIntent = new Intent( merger.activity, UploadDownloadService.class );
                serviceIntent.putExtra( "type", 0 );
                merger.activity.startService( serviceIntent );
            }
            
            // The stored path is reset to an empty string in both location cases whenever no
            // exception occurs first.
            HashMap<Integer, String> pathMap = new HashMap<Integer, String>();
            pathMap.put( 0, "" );
            
            RecorderUtils.saveMap( pathMap, merger.activity, "rec_filepath" );
            
        }
        catch ( Exception e )
        {
        }
    }
    
    @Override
    protected Void doInBackground( Void... params )
    {
        return processRecording( params );
    }
    
    protected Void processRecording( Void... params )
    {
        
        try
        {
            recordPath = RecorderUtils.loadMap( merger.activity, "rec_filepath" )
                    .get( 0 );
        }
        catch ( Exception e )
        {
            // A null path skips all file work below, and the save counts as failed.
            recordPath = null;
        }
        
        try
        {
            String baseFolder = RecorderUtils.getSdFolder( merger.activity );
            
            // This is written on the background thread and read by finishSave on the UI thread
            // after the task completes.
            merger.fileLocation = RecorderUtils.parseIntOr(
                                                              RecorderUtils.getStringPref(
                                                                                           merger.activity,
                                                                                           "key_location_of_recording",
                                                                                           "0" ),
                                                              0 );
            
            if ( recordPath != null && baseFolder != null )
            {
                int n = 0;
                File sdCard = new File( baseFolder );
                // listFiles returns null when the folder cannot be listed. The loop below then
                // throws, and the outer catch marks the save as failed.
                File[] list = sdCard.listFiles( new TempRecordingFilter( this ) );
                
                // Each file that matches overwrites detectedFormat, so with mixed types the last
                // one in listing order wins. For example, a.3gp followed by b.wav gives 2.
                for ( File file : list )
                {
                    
                    if ( file.getName()
                            .endsWith( ".3gp" ) )
                    {
                        detectedFormat = 0;
                    }
                    
                    if ( file.getName()
                            .endsWith( ".mp4" ) )
                    {
                        detectedFormat = 1;
                    }
                    
                    if ( file.getName()
                            .endsWith( ".wav" ) )
                    {
                        detectedFormat = 2;
                    }
                    
                    // Counts every file the filter accepts, including any that end in none of the
                    // three extensions.
                    n++;
                }
                
                // With exactly one segment it is renamed to recordPath, and the rename result is
                // ignored. With n equal to 0, nothing is renamed or merged and saveFailed stays
                // false.
                if ( n == 1 )
                {
                    sdCard = new File( baseFolder );
                    list = sdCard.listFiles( new SingleSegmentFilter( this ) );
                    
                    for ( File file : list )
                    {
                        file.renameTo( new File( recordPath ) );
                    }
                }
                
                if ( n > 1 )
                {
                    // If no accepted file had a known extension, detectedFormat keeps its initial
                    // 0 and the .3gp merge is used.
                    if ( detectedFormat == 0 )
                    {
                        merger.mergeAudioTracks( baseFolder, recordPath, n, ".3gp" );
                    }
                    
                    if ( detectedFormat == 1 )
                    {
                        merger.mergeAudioTracks( baseFolder, recordPath, n, ".mp4" );
                    }
                    
                    if ( detectedFormat == 2 )
                    {
                        merger.concatWavFiles( baseFolder, recordPath, n );
                    }
                    
                }
                
                // Cleanup runs after the rename or merge, whatever its outcome, and a failed
                // delete only skips that one file.
                sdCard = new File( baseFolder );
                list = sdCard.listFiles( new RecTmpFileFilter( this ) );
                
                for ( File file : list )
                {
                    try
                    {
                        file.delete();
                    }
                    catch ( Exception e )
                    {
                    }
                }
                
            }
            else
            {
                saveFailed = true;
            }
            
        }
        catch ( Exception e )
        {
            saveFailed = true;
        }
        return null;
    }
}
