/*
 * Preference screen for how recordings are named and where they are stored, on local storage or
 * Google Drive. onCreate loads defaults, fills each summary from its stored value, removes the
 * preference that the chosen naming mode or location makes irrelevant, and attaches listener
 * objects that get this activity and call back into its package-private methods. Drive linking
 * runs through connectDrive, which reuses the account saved in the "drivecred" named preferences
 * and offers to disconnect, or else opens the account chooser. onActivityResult starts a
 * DriveConnectTask for a chosen account on request 2, and saves the account and checks the box on
 * request 1. Folder choice runs through showFolderDialog and isFolderWritable, which can offer an
 * app-specific directory instead.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingsPrefsActivity extends PreferenceActivity {

    PreferenceScreen prefScreen;
    ListPreference fileNamingPref, datePref, locationPref;
    EditTextPreference textPrefixPref;
    Preference folderPref;
    CheckBoxPreference drivePref;
    /**
     * Account name picked in the chooser or read from saved prefs; request 1 saves it as the
     * username.
     */
    String driveAccount;
	com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential driveCredential;
	/**
	 * Counts exceptions from credential setup in connectDrive; nothing else reads it here.
	 */
	private int driveErrorCount;

    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle s) {
        super.onCreate(s);
        addPreferencesFromResource(R.xml.recoringsprefs);
        // With false, XML defaults are written only for keys never set, so the reads below find
        // values on first run.
        PreferenceManager.setDefaultValues(this, R.xml.recoringsprefs, false);
        
        // Wrapped so that failing to get the tracker does not stop the screen from loading; the
        // result is not kept.
        try{
        	// obtain the app tracker
    		((AppSoundRecorder) getApplication()).getTracker(TrackerId.APP_TRACKER);
    	}
    	catch(Exception ex){} 

        prefScreen = getPreferenceScreen();
        textPrefixPref = (EditTextPreference) findPreference("key_text_prefix");
        fileNamingPref = (ListPreference) findPreference("key_file_naming");
        datePref = (ListPreference) findPreference("key_recording_date");
        locationPref = (ListPreference) findPreference("key_location_of_recording");
        drivePref = (CheckBoxPreference) findPreference("drive_connected");
        folderPref = findPreference("key_folder_of_recording");
        
               	
        // Naming mode 0 uses a text prefix and removes the date format; mode 1 uses the date and
        // removes the prefix. An unparsable value becomes -1 and removes neither.
        if (fileNamingPref != null){
        	if(RecorderUtils.parseIntOr(fileNamingPref.getValue(), -1) == 0){
            	fileNamingPref.setSummary(getString(R.string.text_prefix)); 
            	prefScreen.removePreference(datePref);
            }
            if(RecorderUtils.parseIntOr(fileNamingPref.getValue(),-1) == 1){
            	fileNamingPref.setSummary(getString(R.string.recording_date));
                prefScreen.removePreference(textPrefixPref);
            }   
        }       
        
		fileNamingPref.setOnPreferenceChangeListener( new NamingModePrefChangeListener(this));
                                         
        if (datePref != null) {
            // The summary previews the stored pattern applied to the current time, e.g. a pattern
            // yyyy-MM-dd shows today's date as year-month-day.
            datePref.setSummary(DateFormat.format(datePref.getValue(), System.currentTimeMillis()));
        } // end datepref if
        
        datePref.setOnPreferenceChangeListener( new DateFormatChangeListener (this));

    	String prefix = textPrefixPref.getText();
        // With no stored prefix the default name is both shown and saved, so later reads find a
        // value.
        if (prefix != null) {
    		textPrefixPref.setSummary(prefix);
        } else{
        	textPrefixPref.setSummary(getString(R.string.my_recording));
        	textPrefixPref.setText(getString(R.string.my_recording));
        }   
    	textPrefixPref.setOnPreferenceChangeListener(new RecordingNameChangeListener(this));
        
    	// Location 0 is the SD card, which removes the Drive connection preference; 1 is Google
    	// Drive; anything else leaves the summary untouched.
    	int loc = RecorderUtils.parseIntOr(locationPref.getValue(), -1);
    	if(loc == 0){
    		locationPref.setSummary(getString(R.string.sd_card));
    		prefScreen.removePreference(drivePref);
    	}
    	if(loc == 1){locationPref.setSummary(getString(R.string.google_drive));}
        locationPref.setOnPreferenceChangeListener(new StorageLocationChangeListener (this));
    
        // folder pref
        String folder = RecorderUtils.getStringPref(this,  "rec_folder_sdcard", RecorderUtils.getAppFolder(this));
        // On API 19 and later, a saved folder that can no longer be written is replaced in the
        // summary by a folder named after the app beside the cache dir, i.e. under
        // Android/data/<package>/. Nothing here saves that value.
        try{
        	// prevent error if prev saved custom folder is no longer there
        	File  dir = new File(folder);
        	if (dir != null && !dir.canWrite()){
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        			folder = getExternalCacheDir().getParent() + "/" + getString(R.string.app_name);
        		}
        	}
        }catch(Exception ex){}
        
             // if drive is the loc at start up, folder is for drive
		if (loc == 1){
	        folder = RecorderUtils.getStringPref(this, "rec_folder_drive", getString(R.string.app_name));
		}
	   	folderPref.setSummary(folder);

	    folderPref.setOnPreferenceClickListener(new FolderPreferenceClickListener(this));
		drivePref.setOnPreferenceClickListener(new DrivePreferenceClickListener(this));
		
		// An already checked box shows the saved user name, or an empty name if none is stored.
		if(drivePref.isChecked()){
	    	drivePref.setSummary(getString(R.string.connected_as,
	    				RecorderUtils.getStringFromNamedPrefs(this, "drivecred", "username", "")));	    	
	    }  // end drive pref
    } //end on Create
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode){
		// On success the summary prefers the saved name and falls back to driveAccount, and
		// driveAccount is then saved so the connection is enabled. Any other result unchecks the
		// box.
		case 1: {
			if (resultCode == RESULT_OK) {
				drivePref.setSummary(getString(R.string.connected_as,
								RecorderUtils.getStringFromNamedPrefs(this, "drivecred", "username", driveAccount)));
				drivePref.setChecked(true);
				// save it immediately to enable
					RecorderUtils.putStringInNamedPrefs(this, "drivecred", "username", driveAccount);
				} else {
					drivePref.setChecked(false);
				}
				break;
			}

			// Result of the account chooser opened by connectDrive; authAccount is the standard
			// extra key for the chosen account name. A non-null name starts DriveConnectTask; a
			// cancelled or empty result unchecks the box.
			case 2: {
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getStringExtra("authAccount");
					driveAccount = accountName;
					if (accountName != null) {
						new DriveConnectTask(this).execute();
					}
				} else {
				drivePref.setChecked(false);
				}
				break;
			}
    	}
    }

    /**
     * Without a network it shows a toast and resets the checkbox to match whether a user name is
     * saved. With a network it builds an OAuth2 credential for the full Drive scope. A saved
     * account is then selected, the box kept checked and the disconnect dialog shown, while an
     * empty saved name opens the chooser under request 2. An exception here only increments
     * driveErrorCount.
     */
    final void connectDrive() {

			if(RecorderUtils.isNetworkConnected(this)){
			
	       	driveAccount = RecorderUtils.getStringFromNamedPrefs(this, "drivecred", "username", "");
	        try {  		

	            List<String> lst = new ArrayList<String>();
	            lst.add("https://www.googleapis.com/auth/drive"); // full drive scope
	            driveCredential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(this, lst);
	            if(!driveAccount.contentEquals("")){

	            	// use the saved account
		        	driveCredential.setSelectedAccountName(driveAccount);
					drivePref.setChecked(true);
					showDisconnectDialog();

				}
	            else {
	            	// let the user pick an account
	        		this.startActivityForResult(driveCredential.newChooseAccountIntent(), 2);
	           	}// end if else    
			} catch (Exception ex) {
	            driveErrorCount++;     
	            }

			} else{
				Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
				if(RecorderUtils.getStringFromNamedPrefs(this, "drivecred", "username", "").contentEquals("")){drivePref.setChecked(false);}
				else{drivePref.setChecked(true);}
			}
    }
    
	/**
	 * Yes and Cancel go to listener objects that receive this activity.
	 */
	private void showDisconnectDialog() {
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	builder.setIcon(R.drawable.ic_launcher);
	builder.setTitle(R.string.app_name);
	builder.setMessage(getString(R.string.disconnect_msg, getString(R.string.google_drive)))
	.setPositiveButton(getString(R.string.yes), new DriveDisconnectDialogListener(this))
	.setNegativeButton(getString(R.string.cancel), new DriveDisconnectCancelListener(this));
	builder.show();
}
    
    /**
     * Refuses with a toast when the location is SD card and external storage is not mounted. A
     * null folder falls back to the saved SD folder or the app folder, and for Drive the saved
     * Drive folder replaces whatever was passed. For SD card, one radio button per storage volume,
     * at most three, sits above the text field; each listener gets the field and the volume list.
     * OK hands the field and the location to FolderSaveDialogListener.
     */
    final void showFolderDialog(String folder){
    	        	                
    	int loc = RecorderUtils.parseIntOr(locationPref.getValue(), -1);
    	if(loc == 0 && !RecorderUtils.isExternalStorageMounted()){
        	Toast.makeText(this, getString(R.string.no_external_storage), Toast.LENGTH_LONG).show();
        } else{

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			String title = getString(R.string.sd_card) + " " + getString(R.string.folder); // sd card folder
			if(folder == null){folder = RecorderUtils.getStringPref(this, "rec_folder_sdcard", RecorderUtils.getAppFolder(this));}
			if (loc == 1) {
				title = getString(R.string.google_drive) + " " + getString(R.string.folder); // drive folder
				folder = RecorderUtils.getStringPref(this, "rec_folder_drive", getString(R.string.app_name));
			}
			builder.setTitle(title); // Sd card folder/ GDrive folder
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(pms);
			final EditText input = new EditText(this);
			
			final RadioGroup rg = new RadioGroup(this);
			rg.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
										RadioGroup.LayoutParams.WRAP_CONTENT));
			rg.setOrientation(RadioGroup.VERTICAL);
			
			if(loc == 0){ // add storage volume choices
				
				final ArrayList<String> sdcards = RecorderUtils.listStorageVolumes(this);
				
				// add the appropriate ones with listener of its own
				for(int i = 0; i < sdcards.size(); i++){
					if (i == 0 ){
						RadioButton rb0 = new RadioButton(this);
						rb0.setText(getString(R.string.default_storage)); // 'default storage' string
						rb0.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, 
											RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
						rb0.setTextColor(Color.WHITE); // make white	
						rb0.setOnClickListener(new FolderPathClickListener(this, input, sdcards));
						rg.addView(rb0);
						// Matching is by string prefix, so any folder below the volume path checks
						// that volume's button.
						if(folder.startsWith(sdcards.get(0))){rb0.setChecked(true);}  // index 0
					}
					if (i == 1){
					RadioButton rb1 = new RadioButton(this);
					rb1.setText(getString(R.string.external_storage));
					rb1.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, 
								RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					rb1.setTextColor(Color.WHITE); // make white	
					rb1.setOnClickListener(new FirstFolderSuggestionListener(this, input, sdcards));

					rg.addView(rb1);
					if(folder.startsWith(sdcards.get(1))){rb1.setChecked(true);}
					}
					if (i == 2){
					RadioButton rb2 = new RadioButton(this);
					rb2.setText(getString(R.string.external_storage) + " 2");
					rb2.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, 
								RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					rb2.setTextColor(Color.WHITE); // make white	
					rb2.setOnClickListener(new SecondFolderSuggestionListener(this, input, sdcards));
					
					rg.addView(rb2);
					
					if(folder.startsWith(sdcards.get(2))){rb2.setChecked(true);}
					}
				}
			}
			
			if(input != null){input.setText(folder);}
			ll.addView(rg);
			ll.addView(input);
			builder.setView(ll);
			builder.setPositiveButton(R.string.ok, new FolderSaveDialogListener(this, input, loc));
			builder.setNegativeButton(R.string.cancel, new CancelDialogListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			
			// The platform title view is looked up by its resource name in the android package and
			// set to 15 sp; if the lookup fails, the title keeps its size.
			TextView dialogTitle = (TextView) alert.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
			if (dialogTitle != null) {
				dialogTitle.setTextSize(15);
			}

		}
    } // end show folder dialog  
    
    /**
     * Returns true only when a test file can be written under the folder. Otherwise, on API 19 and
     * later, the first app-specific external dir that cannot be written opens the SD card dialog;
     * the result is false, also when no dialog opens or the check throws.
     */
    @SuppressLint("NewApi")
	final boolean isFolderWritable(String folder){
    	try{
    		// The probe file is the folder plus /tmpFile, e.g. folder /sdcard/Rec is probed as
    		// /sdcard/Rec/tmpFile.
    		if (!RecorderUtils.canWriteToPath(RecordingsPrefsActivity.this, folder + "/tmpFile" )){
    			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
    				File[] fs = getExternalFilesDirs(null);
    				if (fs != null){
    					for (File f:fs){
    						if (!RecorderUtils.canWriteFolder(this, f.getPath())){   							    							
    							showSdCardKitkatDialog(f.getPath());
    							return false;
    						}
    					} // end for
    				}
    			} else{
    				try{
    					// Below API 19 a toast explains the failure instead of a dialog.
    					Toast.makeText(this, getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
        				return false;
    				}catch(Exception ex){}
        		}
    			return false;
    		} // end if folder is writable
    	} catch(Exception ex){
    		return false;
    	}
    	return true;
    }
    
	/**
	 * appSpecificPath is shown as the location that can still be written and is handed to the OK listener.
	 * The message is HTML with a link.
	 */
	private void showSdCardKitkatDialog(final String appSpecificPath){
		try{
			
	    String msg = getString(R.string.sd_card_kitkat_info) + " ";
	    msg = msg + getString(R.string.except_for_this_location) + ":<br><br>";
	    // The path is shown in color with a trailing slash appended.
	    msg = msg + "<font color=" + "\"#65C5E8\"" + ">" + appSpecificPath + "/" +"</font><br><br>";
	    msg = msg + getString(R.string.use_to_this_location);
	    msg = msg + "<br><br><small><font color=\"#8BAEBB\">"+"(" +
	    									getString(R.string.see_more_info_link) + ":<br>" +
	    									"<a href=\"https://posts.example/sdcard-write-access\">"
	    									+ "https://posts.example/sdcard-write-access</a>)" +
	    									"</font></small><br>";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton(R.string.ok, new FolderSelectDialogListener(this,  appSpecificPath));
		builder.setNegativeButton(R.string.cancel,  new PrefsDismissListener(this));
	
		AlertDialog alert = builder.create();
		alert.show();
	    // The message view only exists once the dialog is shown; LinkMovementMethod then makes the
	    // HTML anchor clickable.
	    TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		}catch(Exception ex){}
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
    
} // end activity
