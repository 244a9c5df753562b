/*
 * Records audio into a temporary file in one of three formats chosen by an integer. Format 0 gives
 * 3GP with AMR wideband and format 1 gives mono AAC in MP4, both through MediaRecorder, while
 * format 2 gives 16-bit PCM WAV through AudioRecord. Callers go constructor, prepare(), start(),
 * stop(), then release(); each step checks the RecorderState left by the one before and sets ERROR
 * when called out of turn. In WAV mode prepare() writes a 44-byte header with zero sizes,
 * RecordPositionListener appends each buffer and updates dataLength and peakLevel, and stop()
 * writes the final sizes back into the header.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

import org.acra.ACRA;

public class AudioRecorder {       
   
	/**
	 * Set by the constructor for formats 0 to 2; in WAV mode prepare() opens this path and
	 * release() may delete it.
	 */
	String tempFilePath;
    
    private Context context;
    protected RecorderState state;
    /**
     * errorCount caps silent ACRA reports at three per instance, counted across the constructor,
     * prepare() and stop().
     */
    private int format, sampleRate, errorCount;    
    private MediaRecorder mediaRecorder;
    private String directory;
    private int audioSource; 
    private double amplitude = 0.0;    
    /**
     * Package-visible, like buffer, wavFile, peakLevel, bitsPerSample and dataLength, because
     * RecordPositionListener reads the audio and writes the file through these fields.
     */
    AudioRecord audioRecord;    
    private short channels; 
    /**
     * Largest positive sample since the last readAmplitude() call in WAV mode; the listener raises
     * it and readAmplitude() resets it to 0.
     */
    int peakLevel;
    byte[] buffer;
    private int bufferSize; //recording buffer 
    private int framesPerBuffer; //frames per buffer
    RandomAccessFile wavFile;    
    short bitsPerSample; 
    /**
     * Bytes of PCM data appended since start(); stop() derives both header size fields from it.
     */
    int dataLength;    
    
    /**
     * Built during field initialisation, before the constructor body runs; the listener
     * constructor only stores this reference.
     */
    private OnRecordPositionUpdateListener positionListener = new RecordPositionListener(AudioRecorder.this);
    
    

    public RecorderState getState() {
        return state;
    }

    /**
     * Maps the settings onto a configured recorder and leaves state at INITIALIZING, or at ERROR
     * if any step throws, including an AudioRecord that fails to initialise. A format outside 0 to
     * 2 creates neither recorder.
     */
    @SuppressWarnings("deprecation")
	protected AudioRecorder(int outputFormat, int micSource, int sampleRate, short channels,
                         String directory, int outputfileid,boolean voiceRecognitionMode, Context context) {
        try {
        	this.format = outputFormat;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.directory = directory;
            this.context = context;
            
            // micSource 2 selects DEFAULT, 1 selects CAMCORDER and any other value MIC; voice
            // recognition mode overrides all three.
            int localAudioSource = micSource == 2 ? MediaRecorder.AudioSource.DEFAULT : micSource == 1 ? 
            		MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC;           
            audioSource = voiceRecognitionMode ? MediaRecorder.AudioSource.VOICE_RECOGNITION : localAudioSource;
            
            if (outputFormat == 0) {                
                tempFilePath = directory + File.separator + "mRecTmpFile" + outputfileid + ".3gp";
                
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(audioSource);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                mediaRecorder.setOutputFile(tempFilePath);
            }

            if (outputFormat == 1) { 
                tempFilePath = directory + File.separator + "mRecTmpFile" + outputfileid + ".mp4";
                               
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(audioSource);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(sampleRate);
                // 44100 Hz gives 131072 bit/s, 22050 Hz gives 65536 and any other rate 98304.
                int rate = sampleRate == 44100 ? 131072 : sampleRate == 22050 ? 65536 : 98304;
                mediaRecorder.setAudioChannels(1); //for mp4 files mono is used
                mediaRecorder.setAudioEncodingBitRate(rate);
                mediaRecorder.setOutputFile(tempFilePath);
            }
            
            if (outputFormat == 2) {
                tempFilePath = directory + File.separator + "mRecTmpFile" + outputfileid + ".wav";
                bitsPerSample = 16;                
                int recorderChannels = AudioFormat.CHANNEL_IN_MONO;
                
                if (this.channels==2) { 
                	recorderChannels = AudioFormat.CHANNEL_IN_STEREO;
                }

                //calculate buffer size; set as number of frames multiplied by 2 (16 bit recording)     
                framesPerBuffer = (sampleRate*120)/1000; //frames for 120 ms of recording; remmeber 1 sec = 1000 ms
       
                // For 5292 mono frames: 5292 * 2 * 16 * 1 / 8 = 21168 bytes, twice the 10584 bytes
                // prepare() allocates for one read.
                bufferSize = framesPerBuffer * 2 * bitsPerSample * this.channels / 8;  
                
                // When the platform minimum is larger, bufferSize is raised to it and
                // framesPerBuffer recomputed with the same ratio, so the buffer stays twice one
                // read and notifications come less often than every 120 ms.
                if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, recorderChannels, AudioFormat.ENCODING_PCM_16BIT)) {
                  bufferSize = AudioRecord.getMinBufferSize(sampleRate, recorderChannels, AudioFormat.ENCODING_PCM_16BIT);
                  framesPerBuffer = bufferSize / ( 2 * bitsPerSample * this.channels / 8 );
                  Log.w(AudioRecorder.class.getName(), "Increasing buffer size to " +
                    		        Integer.toString(bufferSize));
                }
                
                audioRecord = new AudioRecord(audioSource, sampleRate, 
                		recorderChannels, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                
                // The constructor does not throw for unusable settings, so the state is checked;
                // the exception lands in the catch below and sets ERROR.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                	throw new Exception("AudioRecord initialization failed");
                } 
                audioRecord.setRecordPositionUpdateListener(positionListener);
                audioRecord.setPositionNotificationPeriod(framesPerBuffer); //set to send updates every 120 ms
            }            
            peakLevel = 0;
            state = RecorderState.INITIALIZING;            
        } catch (Exception e) {
        	// The comparison uses the old count, so failures 0, 1 and 2 are reported and later
        	// ones only change state.
        	if (errorCount++ < 3) {
        		ACRA.getErrorReporter().handleSilentException(e);
        	}
            state = RecorderState.ERROR;
        }
    }

    /**
     * Returns the peak since the previous call, or 0 when not recording. WAV mode reads and clears
     * peakLevel; otherwise getMaxAmplitude() supplies the maximum, and an IllegalStateException
     * yields 0.
     */
    protected int readAmplitude() {
        int result=0;
        if (state == RecorderState.RECORDING) {
        	if(format==2){
        		result = peakLevel;
        		peakLevel = 0;
        	}else{
        		try {
        			result = mediaRecorder.getMaxAmplitude(); //for 3gp and mp4 files
        		} catch (IllegalStateException ignored) {}
        	}
        }
        return result;
    }

    protected double getAmplitude() {
        // readAmplitude() / 2700 is integer division, so a peak of 8100 adds 3 * 0.6 = 1.8 and any
        // peak under 2700 adds 0; a steady peak of 8100 settles at 3, since a = 0.4a + 1.8.
        amplitude = 0.4 * amplitude + readAmplitude() / 2700 * 0.6; //calculate a weighted average
        return amplitude;
    }

    /**
     * Moves INITIALIZING to READY. WAV mode truncates the file, writes the header, allocates the
     * read buffer and saves buffer size, byte rate and sample rate as int preferences. Any other
     * starting state releases the recorder and sets ERROR.
     */
    protected void prepare() {
        try {
            if (state == RecorderState.INITIALIZING) {                                               
                if (format==2) {                    	
                	if((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) & 
                			(tempFilePath != null)) {                    		
                		wavFile = new RandomAccessFile(tempFilePath, "rw");
                		wavFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
                    
                		wavFile.writeBytes("RIFF");
                    
                		// File size after the first 8 bytes, to be filled in (dataLength + 36) at the end of recording
                		wavFile.writeInt(0);   

                		wavFile.writeBytes("WAVE");
                		wavFile.writeBytes("fmt ");
                		// RandomAccessFile writes big-endian but WAV fields are little-endian, so
                		// numbers go through reverseBytes; the zero placeholders need no swap. 16
                		// is the length of this fmt chunk.
                		wavFile.writeInt(Integer.reverseBytes(16)); 
                		wavFile.writeShort(Short.reverseBytes((short) 1)); //1 for PCM format
                		wavFile.writeShort(Short.reverseBytes(channels)); 
                		wavFile.writeInt(Integer.reverseBytes(sampleRate)); 
                		// For 44100 Hz stereo: 44100 * 16 * 2 / 8 = 176400 bytes per second, with
                		// block-align 4.
                		wavFile.writeInt(Integer.reverseBytes(sampleRate*bitsPerSample*this.channels/8)); // Byte-rate, sr*c*bps/8, or sr*f
                		wavFile.writeShort(Short.reverseBytes((short) (this.channels*bitsPerSample/8))); // Block-align, c*bps/8
                		wavFile.writeShort(Short.reverseBytes(bitsPerSample));
                		wavFile.writeBytes("data"); 
                		wavFile.writeInt(0); //size, to be filled at end of recording
                		// One read of framesPerBuffer frames; the listener reads and writes
                		// exactly this many bytes each period.
                		buffer = new byte[framesPerBuffer*bitsPerSample/8*this.channels];
                		
                		RecorderUtils.putIntPref(context, "buffer_size", 
                				framesPerBuffer*bitsPerSample/8*this.channels);
                		
                		RecorderUtils.putIntPref(context, "byte_rate", 
                				sampleRate*bitsPerSample*this.channels/8);
                		RecorderUtils.putIntPref(context, "sample_rate", sampleRate);                		
                    state = RecorderState.READY;
                	}else{
                		state = RecorderState.ERROR;                		 
                	}
                } else {
                	mediaRecorder.prepare();
                    state = RecorderState.READY;
                }
            } else {
                release();
                state = RecorderState.ERROR;                
            }
        } catch (Exception e) {
        	if (errorCount++ < 3) {
        		ACRA.getErrorReporter().handleSilentException(e);
        	}
        	state = RecorderState.ERROR;
        }
    }
        
    /**
     * Begins capture from READY and moves to RECORDING; any other state becomes ERROR. Exceptions
     * set ERROR without a report.
     */
    protected void start() {
        try {
            if (state == RecorderState.READY) {
                if (format==2) {
                	// Restarting at 0 makes stop() write sizes for this take only.
                	dataLength = 0;
                	audioRecord.startRecording();
                	// These samples are never written; the listener reads into buffer again before
                	// each write.
                	audioRecord.read(buffer, 0, buffer.length);
                }else{
                	mediaRecorder.start();
                }                    
                state = RecorderState.RECORDING;
                amplitude = 0;
            }else{
            	state = RecorderState.ERROR;
            }
        } catch (Exception e) {            	
            state = RecorderState.ERROR;            
        }
    }

    /**
     * From RECORDING, stops capture and in WAV mode patches the header and closes the file, ending
     * in STOPPED unless the patch failed. PAUSED is left as it is; any other state becomes ERROR.
     */
    protected void stop() {    
        try {
            if (state == RecorderState.RECORDING) {                
            	if(format==2){
            		audioRecord.stop();            		
            		try {            			
            			wavFile.seek(4); //write file size - skip 4 chunkID bytes
						// RIFF size is the data plus the 36 header bytes after this field: one
						// second of 44100 Hz mono gives 88200 data bytes and 88236 here.
						wavFile.writeInt(Integer.reverseBytes(36+dataLength));
						
	            		// Offset 40 holds the data chunk size, just after the data tag.
	            		wavFile.seek(40);
						wavFile.writeInt(Integer.reverseBytes(dataLength));
						
	            		audioRecord.setRecordPositionUpdateListener(null);
	            		wavFile.close();
					} catch (Exception e) {
						state = RecorderState.ERROR;
						wavFile.close();
					}
            	}else{
            		mediaRecorder.stop();
            	}                             
            	// An ERROR set by a failed header patch is kept.
            	if (state != RecorderState.ERROR)
                state = RecorderState.STOPPED;
            }else { 
            	if(state != RecorderState.PAUSED){
            		state = RecorderState.ERROR;
            	}
            }
        } catch (Exception e) {
            if (errorCount++ < 3) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
    }    

    /**
     * Frees the platform recorder. A RECORDING recorder is stopped first so the WAV header gets
     * its sizes; a READY WAV recorder, whose file holds only the header, closes and deletes it. A
     * MediaRecorder is kept while PAUSED; all exceptions are swallowed.
     */
    protected void release() {
        try {        	
            if(state == RecorderState.RECORDING){
            	stop();
            }else{
            	if((state==RecorderState.READY) & (format==2)){
            		try {
						wavFile.close();						
					} catch (Exception e) {
					}
            		new File(tempFilePath).delete();
            	}
            }
            
            if(format==2){
            	if (audioRecord != null) {
            		audioRecord.release();
            		audioRecord = null;
            	}
            }else{
            	// Nulling the field makes a repeated release() skip this block.
            	if ((mediaRecorder != null) && (state!=RecorderState.PAUSED)) {            	
            		mediaRecorder.reset();
            		mediaRecorder.release();
            		mediaRecorder = null;
            	}
            }
        } catch (Exception e) {}
    }
    
    /**
     * Joins two little-endian bytes into a signed sample: a is the low byte, masked so its sign
     * does not spread, b the high byte. a = 0x34, b = 0x12 gives 4660; b = 0xFF gives -204.
     */
    final short toShort(byte a, byte b) { // bytes from little endian
        return (short) (b<<8 | (a & 0xff));
    }
    
}
