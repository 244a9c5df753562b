/*
 * Main screen: a two-page ViewPager for recorder and player with tab markers, a slide-in side
 * menu, ads and analytics. Clicks are routed through onClick to a RecorderController that does the
 * recording and playback work. Receivers for the valvorio.RECORDER and valvorio.PLAYER broadcasts
 * are created and registered in each onResume and unregistered in onPause. The ads preference,
 * default true, gates the title-less window, the banner area, interstitial loading and the ad
 * wall; the analytics preference gates usage reporting.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.batch.android.Batch;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.acra.ACRA;

@SuppressLint("UseSparseArrays")
public class SoundRecorderActivity extends FragmentActivity {

	TextView recordTimer, currentTimeView, durationView;	
	SeekBar positionBar;
	/**
	 * Static, so the dialog listeners reach it; it is only replaced when absent or not yet loaded,
	 * and released when the activity that built it is destroyed.
	 */
	protected static InterstitialAd interstitialAd;	
	/**
	 * True between onStart and onStop; static, so it can be read without an activity instance.
	 */
	protected static boolean inForeground = false;
	
	
	ProgressDialog progressDialog, exportDialog;
	ProgressBar progressBar;
	private RecorderController controls;
	private ViewPager pager;	
	boolean finishEnabled;	
	View recorderTabSelector, playerTabSelector;
	private MainPagerAdapter adapter;	
	private AdWallManager nativeAds;	
	/**
	 * Set in onCreate when ads are on and by every onCreateOptionsMenu call; it decides whether
	 * that call toggles the side menu.
	 */
	private boolean adsFeatureRequested;	
	/**
	 * Non-null and attached while the side menu shows; hideSideMenu() nulls it so the next toggle
	 * inflates a fresh one.
	 */
	private LinearLayout sideMenu;	
	private BroadcastReceiver recorderReceiver;
	private BroadcastReceiver playerReceiver;	
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is removed only with ads on; requestWindowFeature has to run before
		// setContentView.
		if (RecorderUtils.getBooleanPref(this, "ads", true)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			adsFeatureRequested = true;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soundrec_activity);		
		try {
			((AppSoundRecorder) getApplication()).getTracker(TrackerId.APP_TRACKER);			
			if (!RecorderUtils.getBooleanPref(this, "analytics", true)) {
				if (!GoogleAnalytics.getInstance(this).getAppOptOut()) {
					GoogleAnalytics.getInstance(this).setAppOptOut(true);
				}
			}
		} catch (Exception e) {}		
		
		initViews();
		setupNativeAds();
	}

	/**
	 * Shared click handler for the player, record, finish and tab views; each id goes to the
	 * controller, the pager or the ad wall, and unknown ids are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.player_rewind:
			controls.rewindPlayback();
			break;
			
		case R.id.player_play:
			controls.playSelected();
			break;
			
		case R.id.player_forward:
			controls.forwardPlayback();
			break;
			
		case R.id.player_stop:
			controls.stopPlayback(progressDialog);
			break;
			
		case R.id.record_btn:
		case R.id.record_img_button:
		case R.id.record_button:
			controls.startRecording(recordTimer);
			try {
				if (RecorderUtils.getBooleanPref(SoundRecorderActivity.this,
						"ads", true)) {
					// A fresh interstitial is built and loaded only when none exists or the
					// current one has not loaded, so a loaded ad is kept for later.
					if (interstitialAd == null
							|| (interstitialAd != null && (!interstitialAd
									.isLoaded()))) {
						interstitialAd = new InterstitialAd(
								SoundRecorderActivity.this);
						interstitialAd
								.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						interstitialAd.loadAd(RecorderUtils.buildAdRequest());
					}
				}
			} catch (Exception e) {}
			break;
			
		case R.id.finish_btn:
		case R.id.finish_img_button:
		case R.id.record_finish:
			controls.stopRecording();
			break;
			
		case R.id.tab_recorder:
			pager.setCurrentItem(0);			
			try {
				// Changing tabs also hides any open ad wall; a missing ad manager or other failure
				// is ignored.
				nativeAds.hideAdView();
			} catch (Exception e) {}
			break;
			
		case R.id.tab_player:
			pager.setCurrentItem(1);			
			try {
				nativeAds.hideAdView();
			} catch (Exception e) {}
			break;
			
		case R.id.tab_picks:			
			try {				
				// setupNativeAds creates the manager only with ads on, so it may be created here,
				// with its list loaded before the wall.
				if(nativeAds == null){
					nativeAds = new AdWallManager(this);
					nativeAds.loadAdList();
				}
				nativeAds.loadAdWall();
			} catch (Exception e) {}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Runs the chosen menu action, then toggles the side menu: an attached menu is hidden,
	 * otherwise a new one is inflated and slid in. A null view, as passed from
	 * onCreateOptionsMenu, only toggles.
	 */
	public void OnClickMenu(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.menu_settings:
				startActivity(new Intent(SoundRecorderActivity.this, PrefsActivity.class));
				break;
			case R.id.menu_feedback:
				RecorderUtils.sendFeedbackEmail(SoundRecorderActivity.this);
				break;
			case R.id.menu_five_star:
				try {
					Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.soundrecorder"));
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(launchIntent);
				} catch (Exception e) {}
				break;
			case R.id.menu_share:				
				RecorderUtils.shareText(SoundRecorderActivity.this,	"https://play.google.com/store/apps/details?id=com.example.soundrecorder", getString(R.string.app_name));
				break;
			case R.id.menu_more_apps:
				try {
					Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(launchIntent);
				} catch (Exception e) {}
				break;
			case R.id.menu_about:
				RecorderUtils.showAboutDialog(this);
				break;
			default:
				break;
			}
		}

		try {
			if (sideMenu != null && sideMenu.getParent() != null) {
				hideSideMenu();
			} else {
				RelativeLayout adBanner = (RelativeLayout) findViewById(R.id.placeforads);
				LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs_on_top);
				sideMenu = (LinearLayout) View.inflate(this,R.layout.side_menu, null);
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.main_activity);
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The top margin is the measured height of the ad banner plus the tab bar plus 5
				// pixels, so the menu opens below both.
				params.setMargins(0,	
						adBanner.getMeasuredHeight() + tabs.getMeasuredHeight() + 5, 0, 0);
				rl.addView(sideMenu, params);				
				Animation slideFromLeftIn = AnimationUtils.loadAnimation(this,R.anim.tr_from_left_to_right);
				sideMenu.startAnimation(slideFromLeftIn);
				LinearLayout hider = (LinearLayout) findViewById(R.id.right_padding_menu);
				// Taps on the padding beside the menu close it.
				hider.setOnClickListener(new HideSideMenuClickListener(SoundRecorderActivity.this));
			}
		} catch (Exception e) {}
	}

	/**
	 * Starts the slide-out animation, removes the menu from its parent and drops the reference;
	 * the field is also cleared on failure so the next toggle starts over.
	 */
	final void hideSideMenu() {
		// remove view
		try {
			if (sideMenu != null && sideMenu.getParent() != null) {
				Animation slideFromRightOut = AnimationUtils.loadAnimation( this, R.anim.tr_from_right_to_left);
				sideMenu.startAnimation(slideFromRightOut);
				((ViewManager) sideMenu.getParent()).removeView(sideMenu);
				sideMenu = null;
			}
		} catch (Exception e) {
			sideMenu = null;
		}
	}	

	/**
	 * Hides the ad area when ads are off, then builds the controller and pager, restores the saved
	 * page and tab marker, and resets AppState.launchCount. Failures after the first block are
	 * reported through ACRA.
	 */
	private void initViews() {
		try {			
			if (!RecorderUtils.getBooleanPref(this, "ads", true)) {
				findViewById(R.id.placeforads).setVisibility(View.GONE);
				findViewById(R.id.linemargin).setVisibility(View.INVISIBLE);
			}			
		} catch (Exception e) {}
		try {
			new RecorderUtils(this).checkFirstStart();			
			controls = new RecorderController(SoundRecorderActivity.this);			
			recorderTabSelector = findViewById(R.id.tab_selector_left);			
			playerTabSelector = findViewById(R.id.tab_selector_right);

			pager = (ViewPager) findViewById(R.id.viewPager);
			adapter = new MainPagerAdapter(this, getSupportFragmentManager());
			pager.setAdapter(adapter);
			// AppState.currentPage picks the start page and the visible tab marker. Values other than 0
			// and 1 leave both markers as laid out.
			pager.setCurrentItem(AppState.currentPage);			
			switch (AppState.currentPage) {
			case 1:			
				recorderTabSelector.setVisibility(View.INVISIBLE);
				playerTabSelector.setVisibility(View.VISIBLE);
				break;
			case 0:				
				recorderTabSelector.setVisibility(View.VISIBLE);
				playerTabSelector.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			
			pager.setOnPageChangeListener(new PagerPageChangeListener(this));			
			AppState.launchCount = 0;
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}
	
	//initialize ads
	private void setupNativeAds() {
		// With ads on, creates the ad manager and refreshes its wall, resets
		// AppState.interstitialCount and installs the long-click listener on the settings button.
		try {
			if (RecorderUtils.getBooleanPref(this, "ads", true)) {
				try {
					nativeAds = new AdWallManager(this);
					nativeAds.refreshAdWall();
				} catch (Exception e) {}
				AppState.interstitialCount = 0;
				
				ImageButton trigger = (ImageButton) findViewById(R.id.mysettings);
				trigger.setOnLongClickListener(new SettingsLongClickListener(SoundRecorderActivity.this));
			}
		} catch (Exception e) {}
	}

	public void closeNativeAds(View view) {
		try {
			nativeAds.hideAdView();
		} catch (Exception e) {}
	}
	
	public void OnClickShowAd(View view) {
		
		try {			
			nativeAds.loadAdWall();
		} catch (Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With ads on every call toggles the side menu; with ads off every call after the first
		// does. Returning false keeps the platform options menu from showing.
		if (adsFeatureRequested) {
			OnClickMenu(null);
		}
		adsFeatureRequested = true;
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			if(adView!=null)
				adView.resume();
		} catch (Exception e) {}
		
		// New receivers are built on every resume and unregistered in onPause, keeping
		// registrations paired.
		try {						
			IntentFilter recorderfilter = new IntentFilter("valvorio.RECORDER");
			IntentFilter playerfilter = new IntentFilter("valvorio.PLAYER");			
			recorderReceiver = new RecorderStatusReceiver(SoundRecorderActivity.this);			
			registerReceiver(recorderReceiver, recorderfilter);		
			playerReceiver = new PlayerStatusReceiver(SoundRecorderActivity.this);			
			registerReceiver(playerReceiver, playerfilter);		
			// A separate RecorderController instance, not controls, runs the background task.
			new RecorderController(SoundRecorderActivity.this).runBackgroundTask();
		} catch (Exception e) {}
		
		// One-shot flag, cleared before the dialog so it appears once.
		if (AppState.showAboutOnResume) {
			AppState.showAboutOnResume = false;
			RecorderUtils.showAboutDialog(SoundRecorderActivity.this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open ad wall, then an open side menu, and leaves the activity only
		// when neither is open; if hiding the ad wall throws, the default back action runs.
		if (AdWallManager.adShown) {
			try {
				nativeAds.hideAdView();
			} catch (Exception e) {
				super.onBackPressed();
			}			
		} else {
			try {
				if (sideMenu != null && sideMenu.getParent() != null) {
					hideSideMenu();
				} else {
					super.onBackPressed();
				}
			} catch (Exception e) {
				super.onBackPressed();
			}			
		}
	}
	
	@Override
	protected void onPause() {		
		try {
			if(adView!=null)
				adView.pause();
		} catch (Exception e) {}
		super.onPause();
		
		// Failures, such as receivers that were never registered, are ignored so the dialogs still
		// get a chance to close.
		try {			
			unregisterReceiver(recorderReceiver);
			unregisterReceiver(playerReceiver);			
			if (progressDialog!=null)
				progressDialog.dismiss();
			if(exportDialog!=null)
				exportDialog.dismiss();
		} catch (Exception e) {}
	}

	@Override
	public void onStart() {
		super.onStart();
		inForeground = true;		
		if (RecorderUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			Batch.onStart(this);
		}
	}

	@Override
	public void onStop() {		
		inForeground = false;		
		// The analytics preference is read again on each call, so start and stop reports follow
		// its current value.
		if (RecorderUtils.getBooleanPref(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
			Batch.onStop(this);
		}		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {		
		try {
			if(adView!=null)
				adView.destroy();
			interstitialAd = null;
			
			if (RecorderUtils.getBooleanPref(this, "analytics", true)) {
				Batch.onDestroy(this);
			}
		} catch (Exception e) {}		
		super.onDestroy();		
	}


}
