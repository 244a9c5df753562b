/*
 * Restores the recorder screen's views after a 300 ms delay off the UI thread. The delay publishes
 * progress, so refreshConfig runs first on the UI thread and restores the record button and the
 * format line. updateViews then runs from onPostExecute and restores the file name, reloads the
 * local or drive recording list, restores the player views and may offer to resume an upload. Both
 * steps read shared state from AppState and preferences rather than from the task.
 */
package com.valvorio.soundrecorder;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

class RecordingInfoTask
extends
AsyncTask<Void, Void, Void>
{
    final RecorderController screen;
    
    RecordingInfoTask( RecorderController screen )
    {
        this.screen = screen;
    }
    
    @Override
    protected void onPostExecute( Void result )
    {
        updateViews( result );
    }
    
    protected void updateViews( Void result )
    {
        try
        {
            TextView fileNameView = (TextView) screen.activity.findViewById( R.id.fileName );
            
            // Stays empty when the "rec_filepath" map cannot be read.
            String path = "";
            
            try
            {
                path = RecorderUtils.loadMap( screen.activity, "rec_filepath" ).get( 0 );
            }
            catch ( Exception e )
            {
            }
            
            if ( fileNameView != null )
            {
                fileNameView.setText( RecorderUtils.getLastPathSegment( path ) );
            }
            
            // Names longer than 30 characters scroll. Shorter names get new WRAP_CONTENT layout
            // params centred with Gravity.CENTER.
            if ( RecorderUtils.getLastPathSegment( path )
                    .length() > 30 )
            {
                RecorderUtils.startScrollAnimation( screen.activity );
            }
            else
            {
                FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                                                                                          FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                                          FrameLayout.LayoutParams.WRAP_CONTENT );
                layoutParameters.gravity = Gravity.CENTER;
                
                if ( fileNameView != null )
                {
                    fileNameView.setLayoutParams( layoutParameters );
                }
                
            }
            
            TextView locationView = (TextView) screen.activity.findViewById( R.id.locationTextView );
            
            if ( locationView != null )
            {
                locationView.setSelected( true );
            }
            
            // The location is stored as a string and falls back to 0. A value of 0 reloads the
            // local list and 1 loads from the drive, while any other value reloads neither.
            int locationpref = RecorderUtils.parseIntOr(
                                                        RecorderUtils.getStringPref(
                                                                                     screen.activity,
                                                                                     "key_location_of_recording",
                                                                                     "0" ),
                                                        0 );
            
            if ( locationpref == 0 )
            {
                RecorderUtils.updateStorageInfo( screen.activity );

                RecordingListManager listManager = RecordingListManager.getInstance();
                listManager.init( screen.activity );
                listManager.loadFiles();

                // While playback is active, the playing row at AppState.selectedRow is selected again
                // after the reload.
                if ( AppState.playing )
                {
                    listManager.highlightRow( AppState.selectedRow );
                }
            }
            
            if ( locationpref == 1 )
            {
                FileListController fileController = FileListController.getInstance();
                fileController.init( screen.activity );
                fileController.loadFromDrive();
                
                // As with the local list, the playing row is selected again after the drive list
                // loads.
                if ( AppState.playing )
                {
                    fileController.selectItem( AppState.selectedRow );
                }
            }
            
            if ( AppState.playing )
            {
                // These views are not null-checked. If one is missing, the outer catch skips
                // everything after it, including the upload check.
                TextView playerTimeView = (TextView) screen.activity.findViewById( R.id.duration );
                playerTimeView.setText( AppState.durationText );
                
                SeekBar playerSeekBar = (SeekBar) screen.activity.findViewById( R.id.audio_status );
                playerSeekBar.setMax( AppState.durationTenths );
                
                // Shows the pause image only once the player is prepared.
                if ( AppState.playerPrepared )
                {
                    ImageView playIcon = (ImageView) screen.activity.findViewById( R.id.player_play );
                    playIcon.setImageDrawable( screen.activity.getResources()
                            .getDrawable( R.drawable.player_pause ) );
                }
            }
            
            if ( RecorderUtils.isNetworkConnected( screen.activity ) )
            {
                // Status 1 shows the resume dialog and then sets the status to 0, so the dialog
                // appears once. With no network the status stays 1 for a later run.
                if ( RecorderUtils.getIntPref( screen.activity, "upload_status", 0 ) == 1 )
                {
                    screen.showResumeUploadDialog();
                    RecorderUtils.putIntPref( screen.activity, "upload_status", 0 );
                }
            }
        }
        catch ( Exception e )
        {
        }
    }
    
    @Override
    protected void onProgressUpdate( Void... values )
    {
        refreshConfig( values );
    }
    
    protected void refreshConfig( Void... values )
    {
        try
        {
            if ( AppState.recording )
            {
                // With recordingPaused set during a recording, the button shows resume with the record
                // image and the saved timer text. Otherwise it shows pause.
                if ( AppState.recordingPaused )
                {
                    RecorderController.setRecordButtonText( screen.activity, R.string.resume );
                    
                    ( (ImageView) screen.activity.findViewById( R.id.record_img_button ) )
                            .setBackgroundResource( R.drawable.record );
                    
                    TextView timeView = (TextView) screen.activity.findViewById( R.id.textTimerRecorder );
                    timeView.setText( AppState.timeText );
                }
                else
                {
                    RecorderController.setRecordButtonText( screen.activity, R.string.pause );
                    
                    ( (ImageView) screen.activity.findViewById( R.id.record_img_button ) )
                            .setBackgroundResource( R.drawable.player_pause );
                }
                
                // The finish buttons are enabled whenever recording is set, whether or not it is
                // paused.
                RecorderController.enableFinishButtons( screen.activity );
            }
            
            TextView configView = (TextView) screen.activity.findViewById( R.id.recordingConfig );
            
            // Format 1 reads key_aac_quality and format 2 reads key_pcm_sample_rate. Any other
            // format, such as 0, leaves sampleRate at 0 for the description.
            final int format = RecorderUtils.getIntPrefSafe(
                                                             screen.activity,
                                                             "key_output_format",
                                                             1 );
            
            int sampleRate = 0;
            
            if ( format == 1 )
            {
                sampleRate = RecorderUtils.getIntPrefSafe(
                                                           screen.activity,
                                                           "key_aac_quality",
                                                           44100 );
            }
            
            if ( format == 2 )
            {
                sampleRate = RecorderUtils.getIntPrefSafe(
                                                           screen.activity,
                                                           "key_pcm_sample_rate",
                                                           44100 );
            }
            
            // Number of channels: 2 for stereo, 1 for mono
            int channelConfig = RecorderUtils.getBooleanPref(
                                                              screen.activity,
                                                              "key_stereo",
                                                              false ) ? 2 : 1;
            
            configView.setText( RecorderUtils.getFormatDescription(
                                                                    screen.activity,
                                                                    format,
                                                                    sampleRate,
                                                                    (short) channelConfig ) );
        }
        catch ( Exception e )
        {
        }
    }
    
    @Override
    protected Void doInBackground( Void... params )
    {
        return waitAndPublish( params );
    }
    
    protected Void waitAndPublish( Void... params )
    {
        try
        {
            // publishProgress sits in finally, so an interrupted sleep still triggers
            // refreshConfig before the early return.
            Thread.sleep( 300 );
        }
        catch ( Exception e )
        {
            return null;
        }
        finally
        {
            publishProgress();
        }
        
        return null;
    }
    
}
