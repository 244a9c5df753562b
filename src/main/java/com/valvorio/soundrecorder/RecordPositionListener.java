/*
 * Handles AudioRecord's periodic notifications for an AudioRecorder in WAV mode and does the
 * capture work. Each callback reads one buffer, appends it to the WAV file, adds its length to
 * dataLength and raises peakLevel, which readAmplitude() later clears. Write failures are
 * swallowed, leaving dataLength unchanged for that buffer.
 */
package com.valvorio.soundrecorder;

import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;

class RecordPositionListener implements OnRecordPositionUpdateListener {
	
	final AudioRecorder recorder;
	
	RecordPositionListener(AudioRecorder audioRecorder){
		recorder = audioRecorder;
	}
		
	
	@Override
	public void onPeriodicNotification(AudioRecord audioRecord) {
		recorder.audioRecord.read(recorder.buffer, 0, recorder.buffer.length); //read the PCM audio data into the buffer
		try {
			recorder.wavFile.write(recorder.buffer);
			recorder.dataLength = recorder.dataLength + recorder.buffer.length;			
			
        	//track the peak sample value of the buffer
        	//16 bit samples are built from two bytes each    		
    		if(recorder.bitsPerSample == 16){    			
    			// Only samples above the current peak count, and the peak starts at 0, so negative
    			// swings never raise peakLevel.
    			for (int i = 0; i < recorder.buffer.length / 2; i++) { 	
    				short curSample = recorder.toShort(recorder.buffer[i*2], recorder.buffer[i*2+1]);    	
    				if (curSample > recorder.peakLevel) {
    					recorder.peakLevel = curSample;
    				}
    			}
    		}else{ //8 bit
    			for (int i = 0; i < recorder.buffer.length; i++) {          			
    				if (recorder.buffer[i]  > recorder.peakLevel){
    					recorder.peakLevel = recorder.buffer[i];        					
    				}            		
    			}
    		}			
		} catch (Exception e) {}
	}
	@Override
	public void onMarkerReached(AudioRecord audioRecord) {}
}
