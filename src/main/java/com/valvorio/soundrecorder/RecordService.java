/*
 * Runs audio capture as a started service whose start command switches between beginning a new
 * segment and pausing the current one. The first start with extras builds an AudioRecorder from
 * the intent's format, source, rate, channel and temp-dir extras and posts the timer runnable.
 * When both prepare and start succeed, it also shows a foreground notification. A later start
 * while the recorder is RECORDING stops and releases it, marks it PAUSED and broadcasts a zero
 * amplitude, while the static AppState flags expose recording and pausing to other components.
 * Destruction stops the recorder, cancels the notification, broadcasts a finished event and, after
 * a prepare or start error, reports the unsupported format description.
 */
package com.valvorio.soundrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import org.acra.ACRA;

public class RecordService extends Service {

    /**
     * Recorder for the current segment; each new segment replaces it with a fresh instance, and
     * pause or stop releases it.
     */
    AudioRecorder recorder;
    String pendingStatus;
    Notification notification;
    boolean showNotification;
    String title, statusText;
    String extraText;
    PendingIntent pendingIntent;
    NotificationManager notificationManager;
    //Ticker Runnable - periodic runnable
    long startTime = 0L;
    /**
     * The ticker is posted here 40 ms after a segment starts and removed on pause and on stop.
     */
    Handler handler = new Handler();
    long accumulatedTime = 0L;
    /**
     * Set to currentElapsed when a pause begins and reset to 0 by stopRecording.
     */
    long pauseStart = 0L;
    long currentElapsed = 0L;
    private Runnable ticker = new RecordTimerRunnable(this);

    private String unsupportedConfig; // reported to the UI on destroy
    private boolean recording; // prevent a record event while we record
    /**
     * Passed to each new AudioRecorder and then incremented, so segments in this service instance
     * are numbered from 0.
     */
    private int sessionCount;
    /**
     * Counts exceptions caught in onStartCommand so that only the first one is sent to ACRA.
     */
    private int errorCount;


    @Override
    public void onCreate() { // run once only
        super.onCreate();
        // called when the service gets created
        notificationManager = (NotificationManager)this.getSystemService
			    			 (android.content.Context.NOTIFICATION_SERVICE);

    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	try{
    
        	// Set before any check, so the flag is true even when the command pauses or does
        	// nothing; only onDestroy clears it.
        	AppState.recording = true;
        	
        	 // A start intent with extras opens a segment only while none is running. Otherwise,
        	 // including a null intent, control falls to the pause branch if the recorder is
        	 // RECORDING.
        	 if (intent!=null && intent.getExtras()!=null && !recording){
        		
        		 recording = true;
        		 AppState.recordingPaused = false;

                 // Segment start on the uptime clock, which excludes deep sleep; the ticker first
                 // runs 40 ms later.
                 startTime = SystemClock.uptimeMillis();
                 handler.postDelayed(ticker, 40);

                 // Missing extras default to format 2, source 0, 22050 Hz and one channel.
                 int outputFormat = intent.getIntExtra("recordingType", 2);
                 intent.getBooleanExtra("key_disable_agc", false);
                 int micSource = intent.getIntExtra("audioSource", 0);
                 int sampleRate = intent.getIntExtra("sampleRate", 22050);
                 short channels = intent.getShortExtra("channelConfig",(short) 1);
                 String tmpDir = intent.getStringExtra("tmpdir");

                 showNotification = intent.getBooleanExtra("showNotification", true);
                 // The AGC setting comes from the shared preference, not from the intent.
                 boolean disableAgc = RecorderUtils.getBooleanPref(this, "key_disable_agc", false);

                 // sessionCount++ hands over the current value before advancing it, so the first
                 // segment gets 0 and the next gets 1.
                 recorder = new AudioRecorder(outputFormat, micSource, sampleRate, channels, tmpDir, sessionCount++, disableAgc, this);
                 recorder.prepare();
            
                 // Either prepare or start can leave the recorder in ERROR. Both cases store a
                 // description of the requested format and set hadError for onDestroy, and the
                 // notification, with foreground status, appears only when neither fails.
                 if (recorder.getState() != RecorderState.ERROR){
                	 recorder.start();
                	 if (recorder.getState() != RecorderState.ERROR) {
                		 showNotification();
                	 }
                	 else {
                		 unsupportedConfig = RecorderUtils.getFormatDescription(this, outputFormat, sampleRate, channels);
                		 hadError = true;
                	 }
                 }
                 else {
                	 unsupportedConfig = RecorderUtils.getFormatDescription(this, outputFormat, sampleRate, channels);
                 	 hadError = true; 
                 }
             }

            else if (recorder!=null && recorder.getState() == RecorderState.RECORDING){

                       // Pausing ends the segment rather than suspending it: the recorder is
                       // stopped and released, the ticker removed and recording cleared, so the
                       // next start intent with extras opens a new segment.
                       AppState.recordingPaused = true;
                       pauseStart = currentElapsed;
                       recorder.stop();
                       recorder.release();
                       handler.removeCallbacks(ticker);

                       recording = false;
                       statusText = getString(R.string.rec_paused) +  " ...";
                       // Only rewrites the status text of the notification built by
                       // showNotification, reusing its title, intent and id.
                       if (showNotification) {
                          notification = RecorderUtils.setLatestEventInfo(this, notification, title, statusText, pendingIntent);
                          notificationManager.notify(12345, notification);
                       }

                       // Amplitude 0, sent only to this package, so listeners see silence while
                       // paused.
                       Intent broadcastIntent = new Intent("valvorio.RECORDER");
                       broadcastIntent.putExtra("ampl", 0D);
                       broadcastIntent.setPackage("com.valvorio.soundrecorder");
                       sendBroadcast(broadcastIntent);
                       // Set after release so later commands see PAUSED, not RECORDING, and do not
                       // try to pause again.
                       recorder.state = RecorderState.PAUSED;
            }
        } catch (Exception ex){
        	// report only the first error
        	if (errorCount++ < 1){
        		ACRA.getErrorReporter().handleSilentException(ex);
        	}
        }
        // START_STICKY makes the system recreate the service after it is killed; such a restart
        // may deliver a null intent, which opens no segment.
        return START_STICKY;
    }

    /**
     * Set when prepare or start fails; read only by onDestroy.
     */
    boolean hadError;

	@Override
    public void onDestroy() {
        stopRecording();
        AppState.recording = false;
        if(hadError){
            // unsupportedConfig holds the format description captured at the failure.
            Intent i = new Intent("valvorio.RECORDER").putExtra("configNotSupported", unsupportedConfig);
            i.setPackage("com.valvorio.soundrecorder");
            sendBroadcast(i);
        }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through start intents.
        return null;
    }


    /**
     * Builds the notification with id 12345, the id the pause update reuses and stopRecording
     * cancels, then moves the service to the foreground. With notifications turned off the service
     * still goes foreground, but with a transparent icon, empty texts and a content intent aimed
     * at this service.
     */
    private void showNotification() {

        title = getString(R.string.app_name);
        int icon = R.drawable.ic_launcher;       
        statusText = getString(R.string.recording) +  " ... ";     
        Intent intent = new Intent(this, SoundRecorderActivity.class);

        if(!showNotification) {
           icon = R.drawable.transparent;
           title = "";
           statusText = "";

           intent = new Intent(this, RecordService.class);
        }      
        notification = new Notification();
        notification.tickerText = title;
        notification.icon = icon;

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // current target applies.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.flags |=  Notification.FLAG_AUTO_CANCEL;

        notification = RecorderUtils.setLatestEventInfo(this, notification, title, statusText, pendingIntent);
        notificationManager.notify(12345, notification);

        startForeground(12345, notification);

    } // end showNotification


   // called from onDestroy
   final void stopRecording() {
    	pauseStart = 0;
        try {
        	handler.removeCallbacks(ticker);

           // If stop or release throws, the exception is swallowed and the cancel, stopSelf and
           // finished broadcast below are skipped as well.
           if (recorder != null) {     
              recorder.stop();
              recorder.release();
              recording = false;
                 
              notificationManager.cancel(12345);
              stopSelf();   

              Intent broadcastIntent = new Intent("valvorio.RECORDER");
              broadcastIntent.putExtra("ampl", 0D);
              // finished sets this broadcast apart from the pause broadcast, which carries only
              // the amplitude.
              broadcastIntent.putExtra("finished", true);
              broadcastIntent.setPackage("com.valvorio.soundrecorder");            
              sendBroadcast(broadcastIntent);
           }
        } catch (Exception e){}
    }


}
