/*
 * Preference screen for recording quality: output format, AAC quality, PCM sample rate, microphone
 * and stereo. onCreate fills each summary from its stored value and attaches listener objects that
 * receive this activity and call its package-private methods. It also shows only the preferences
 * that fit the stored format. It ends by writing a size estimate into the data rate preference,
 * computed from the format, the stereo flag and that format's sample value.
 */
package com.valvorio.soundrecorder;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SoundQualityPrefsActivity extends PreferenceActivity{
    
    ListPreference aacQualityPref, pcmRatePref;
    private ListPreference micPref;
	CheckBoxPreference stereoPref;
    private PreferenceScreen prefScreen;
    Preference dataRatePref;
    private ListPreference outputFormatPref;
    /**
     * Read once in onCreate for the size estimate; format 0 leaves sampleQuality at its initial 0.
     */
    int outputFormat, sampleQuality;
    boolean stereo;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        addPreferencesFromResource(R.xml.soundqualityprefs);
        PreferenceManager.setDefaultValues(this, R.xml.soundqualityprefs, false);

        try{
        	// obtain the app tracker
    		((AppSoundRecorder) getApplication()).getTracker(TrackerId.APP_TRACKER);
    	}
    	catch(Exception ex){}

        prefScreen = getPreferenceScreen();
        dataRatePref = findPreference("key_data_rate");
        aacQualityPref = (ListPreference)findPreference("key_aac_quality");
        
        if(aacQualityPref != null){
        	// Values are stored as strings; an unparsable one falls back to 44100 here, to 22050
        	// for the PCM rate and to 0 for the mic.
        	showAacSummary(RecorderUtils.parseIntOr(aacQualityPref.getValue(),44100));
        }
    	aacQualityPref.setOnPreferenceChangeListener(new SampleRateChangeListener(this));
			
        
        pcmRatePref = (ListPreference)findPreference("key_pcm_sample_rate");
        if(pcmRatePref != null){
        	showPcmSummary(RecorderUtils.parseIntOr(pcmRatePref.getValue(),22050));
        }
        pcmRatePref.setOnPreferenceChangeListener(new PcmRateChangeListener(this));
       
        
        micPref =(ListPreference)findPreference("key_mic");
        if(micPref != null){
        	showMicSummary(RecorderUtils.parseIntOr(micPref.getValue(),0));
        }
        micPref.setOnPreferenceChangeListener(new MicChangeListener(this));
         
        stereoPref =(CheckBoxPreference) findPreference("key_stereo");
        stereoPref.setOnPreferenceClickListener(new StereoToggleClickListener(this));
                
        outputFormatPref = (ListPreference)findPreference("key_output_format");
        if(outputFormatPref != null){
        	updatePrefsForFormat(RecorderUtils.parseIntOr(outputFormatPref.getValue(),1));
        }
        outputFormatPref.setOnPreferenceChangeListener(new OutputFormatChangeListener(this));
       
    
		// Format 1 takes the AAC quality value, e.g. 32000, as the sample value, and format 2
		// takes the PCM rate.
		outputFormat = 	RecorderUtils.parseIntOr(outputFormatPref.getValue(), 1);
		if(outputFormat != 0){
			if (outputFormat == 1){
				sampleQuality = RecorderUtils.parseIntOr(aacQualityPref.getValue(), 32000);
			}
			if (outputFormat == 2){ // 2 to calc and show
				sampleQuality = RecorderUtils.parseIntOr(pcmRatePref.getValue(), 22050);
			}
		}

        // stereo follows the checkbox whatever the format, since a hidden box keeps its checked
        // state.
        if(stereoPref != null && stereoPref.isChecked()){stereo = true;}
    	dataRatePref.setSummary(RecorderUtils.getSizeEstimate(this, outputFormat, stereo, sampleQuality ));

    } // end oncreate

    /**
     * Format 0 removes the stereo, AAC and PCM choices; 1 shows only AAC quality; 2 shows stereo
     * and PCM rate. Removed preferences stay in their fields, so a later format change can add
     * them back, and an unknown format changes nothing.
     */
    final void updatePrefsForFormat(int format){
    	switch (format){
    	case 0:
    	   	if(stereoPref != null){
    	   		prefScreen.removePreference(stereoPref);
    	   	}
    		if(aacQualityPref != null){
    			prefScreen.removePreference(aacQualityPref);
    		}
    		if(pcmRatePref != null) {
    			prefScreen.removePreference(pcmRatePref);
    		}
    		outputFormatPref.setSummary(getString(R.string.amr_small_size));
    		break;
    	case 1:
    	   	if(stereoPref != null) {prefScreen.removePreference(stereoPref); }
    	   	if(aacQualityPref != null){
		    	prefScreen.addPreference(aacQualityPref); 
		    }
    		if(pcmRatePref != null) {prefScreen.removePreference(pcmRatePref); }
    		outputFormatPref.setSummary(getString(R.string.aac_balanced_size));
    		break;
    	case 2:
    		if(stereoPref != null) {
    			prefScreen.addPreference(stereoPref);
    		}
    		if(aacQualityPref != null) {prefScreen.removePreference(aacQualityPref); }
    		if(pcmRatePref != null) {
    			prefScreen.addPreference(pcmRatePref);
    		}    		
    		outputFormatPref.setSummary(getString(R.string.pcm_high_quality));
    		break;
    	}
	}
    
    /**
     * Only 22050, 32000 and 44100 Hz map to low, medium and high; any other rate leaves the
     * summary as it is.
     */
    final void showAacSummary(int sr){
    	switch(sr){
			case 22050: aacQualityPref.setSummary(getString(R.string.low));
			break;
			case 32000: aacQualityPref.setSummary(getString(R.string.medium));
			break;
			case 44100: aacQualityPref.setSummary(getString(R.string.high));
			break;
		}
    }
    
    /**
     * Each of the six rates from 8000 to 44100 Hz gets a quality label; any other rate leaves the
     * summary unchanged.
     */
    final void showPcmSummary(int sr){
    	switch(sr){
			case 8000: pcmRatePref.setSummary(getString(R.string.telephone_quality));
			break;
			case 11025: pcmRatePref.setSummary(getString(R.string.lower_quality));
			break;
			case 16000: pcmRatePref.setSummary(getString(R.string.voip_quality));
			break;
			case 22050: pcmRatePref.setSummary(getString(R.string.am_radio_quality));
			break;
			case 32000: pcmRatePref.setSummary(getString(R.string.fm_radio_quality));
			break;
			case 44100: pcmRatePref.setSummary(getString(R.string.cd_quality));
			break;
		}
    }
    
    /**
     * Mic 0 is front, 1 rear and 2 the device default; other values leave the summary unchanged.
     */
    final void showMicSummary(int mic){    	
    	switch(mic){
		case 0: micPref.setSummary(getString(R.string.front_mic));
		break;
		case 1: micPref.setSummary(getString(R.string.rear_mic));
		break; 
		case 2: micPref.setSummary(getString(R.string.device_default));
		break;
    	}
    }
    
     @Override
    public void onStart() {
        super.onStart();
        // Screen tracking is reported only while the analytics preference, on by default, is set;
        // onStop checks the same preference.
        if (RecorderUtils.getBooleanPref(this, "analytics", true)){
        	GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (RecorderUtils.getBooleanPref(this, "analytics", true)){
        	GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
    }
    
}
