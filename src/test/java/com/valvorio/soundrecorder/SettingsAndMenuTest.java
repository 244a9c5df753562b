/*
 * Checks the main screen's start-up dialogs, its side menu and the three preference screens under
 * Robolectric. Everything is driven through views, key events, preference list items and dialog
 * buttons. Preferences stored through RecorderUtils last across the activities built within one
 * test, which is how start counts, version checks and reopened screens are verified. The helpers
 * at the bottom find a preference by its position in the screen's list adapter, so a preference
 * counts as shown only while the screen keeps it in that list. click and choose act on that
 * position and idle the looper so that dialogs and summaries update before the next assertion.
 */
package com.valvorio.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 5: the side menu, the three settings screens and the first-start dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenuTest {

	/**
	 * The application, used for preferences, strings and the activities it records as started.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These fields are static and the main screen reads them at start, so they are reset
		// before each test.
		AppState.currentPage = 0;
		AppState.showAboutOnResume = false;
		AdWallManager.adShown = false;
		// Offline, so the ad wall that the main screen starts asks no server.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void firstStartShowsAboutOnceThenLaterStartsAskToRateAndShare() {
		List<AlertDialog> shown = new ArrayList<>();
		List<String> messages = new ArrayList<>();
		// Each pass builds a new main screen. Stored preferences count the starts, so the dialog
		// order holds only when all 14 run in sequence.
		for (int start = 1; start <= 14; start++) {
			AlertDialog dialog = startMainScreen();
			shown.add(dialog);
			// A start that shows no dialog adds null, keeping index = start number − 1.
			messages.add(dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getMessage()));
		}
		String about = app.getString(R.string.aboutmessage);
		String rate = app.getString(R.string.ask_to_rate_app);
		String share = app.getString(R.string.ask_to_share_app);
		// Start 1 shows the about text, start 8 the rate question and start 13 the share question;
		// the other starts show nothing.
		assertEquals(Arrays.asList(about, null, null, null, null, null, null, rate, null, null, null, null, share, null),
				messages);

		// "Rate it" in the about dialog and "Sure" in the rate question open the store page.
		press(shown.get(0), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.example.soundrecorder", nextStarted().getDataString());
		press(shown.get(7), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.example.soundrecorder", nextStarted().getDataString());
		// The rate dialog closes after its positive button, which also opens the store page.
		assertFalse(shown.get(7).isShowing());
		// "Sure" in the share question opens a share chooser.
		press(shown.get(12), AlertDialog.BUTTON_POSITIVE);
		// The share action starts a chooser, so the real send intent is read from its EXTRA_INTENT
		// extra.
		Intent shareIntent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shareIntent.getAction());

		// A stored version other than the current one shows the about dialog once more.
		RecorderUtils.putIntPref(app, "last_ver", 16);
		assertEquals(about, String.valueOf(Shadows.shadowOf(startMainScreen()).getMessage()));
		// Once the about dialog has shown for that version, the next start shows nothing.
		assertNull(startMainScreen());
	}

	@Test
	public void sideMenuItemsStartWhatTheySay() {
		SoundRecorderActivity activity = quietMainScreen();

		// Each menuItem call opens the menu, taps one item and returns the next activity started.
		assertEquals(PrefsActivity.class.getName(), menuItem(activity, R.id.menu_settings).getComponent().getClassName());

		// Feedback also goes through a chooser, wrapping a send intent of type message/rfc822 with
		// a single recipient.
		Intent feedback = menuItem(activity, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertEquals("message/rfc822", feedback.getType());
		assertArrayEquals(new String[] { "support@mail.example" }, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent rate = menuItem(activity, R.id.menu_five_star);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.example.soundrecorder", rate.getDataString());

		Intent share = menuItem(activity, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.soundrecorder",
				share.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals("market://search?q=pub:Example+Studio", menuItem(activity, R.id.menu_more_apps).getDataString());

		// About starts no activity, so nextStarted returns null and the about dialog is shown
		// instead.
		assertNull(menuItem(activity, R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.aboutmessage), String.valueOf(Shadows.shadowOf(about).getMessage()));
	}

	@Test
	public void sideMenuOpensAndClosesByButtonMenuKeyShadeAndBack() {
		SoundRecorderActivity activity = quietMainScreen();
		assertFalse(menuOpen(activity));
		// The settings button toggles the menu open and shut.
		activity.findViewById(R.id.mysettings).performClick();
		assertTrue(menuOpen(activity));
		activity.findViewById(R.id.mysettings).performClick();
		assertFalse(menuOpen(activity));

		// menuKey sends a full down-and-up press, and each press toggles the menu.
		menuKey(activity);
		assertTrue(menuOpen(activity));
		menuKey(activity);
		assertFalse(menuOpen(activity));

		menuKey(activity);
		// A tap on the padding beside the open menu closes it.
		activity.findViewById(R.id.right_padding_menu).performClick();
		assertFalse(menuOpen(activity));

		// Back closes the menu first and leaves the screen only when no menu is open.
		menuKey(activity);
		activity.onBackPressed();
		assertFalse(menuOpen(activity));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// With ads off the window has a title bar whose own first menu call only arms the key.
		RecorderUtils.putBooleanPref(app, "ads", false);
		// Built after the ads preference is turned off, so this window is set up with a title bar.
		SoundRecorderActivity noAds = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		menuKey(noAds);
		assertTrue(menuOpen(noAds));
	}

	@Test
	public void mainSettingsOpenTheOtherScreensTheAboutAndTheAdsDialog() {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();

		// Each sub-screen entry starts its own activity, which is built from that intent to
		// confirm it carries its preferences.
		click(prefs, "key_recordings_settings");
		Intent recordings = nextStarted();
		assertEquals(RecordingsPrefsActivity.class.getName(), recordings.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(RecordingsPrefsActivity.class, recordings).setup().get()
				.findPreference("key_file_naming"));
		click(prefs, "key_sound_quality_settings");
		Intent quality = nextStarted();
		assertEquals(SoundQualityPrefsActivity.class.getName(), quality.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(SoundQualityPrefsActivity.class, quality).setup().get()
				.findPreference("key_output_format"));

		click(prefs, "key_about");
		assertEquals(app.getString(R.string.aboutmessage),
				String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// Turning ads off shows a dialog that only its button or Back (on key-up) closes.
		click(prefs, "ads");
		// The ads flag is written as soon as the checkbox is tapped, before the dialog is closed.
		assertFalse(RecorderUtils.getBooleanPref(app, "ads", true));
		AlertDialog adsOff = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pref_ads_off_message), String.valueOf(Shadows.shadowOf(adsOff).getMessage()));
		// A Back key-down alone leaves the dialog open; the key-up closes it.
		adsOff.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(adsOff.isShowing());
		adsOff.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(adsOff.isShowing());
		// Turning them on again asks nothing.
		click(prefs, "ads");
		assertTrue(RecorderUtils.getBooleanPref(app, "ads", false));
		// The latest dialog is still the one from turning ads off, so turning them on opened no
		// new dialog.
		assertSame(adsOff, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recordingsScreenShowsOnlyWhatNamingModeAndLocationUse() {
		RecordingsPrefsActivity screen = Robolectric.buildActivity(RecordingsPrefsActivity.class).setup().get();
		// Defaults: named by date, kept on the SD card.
		assertTrue(shown(screen, "key_recording_date"));
		assertFalse(shown(screen, "key_text_prefix"));
		assertFalse(shown(screen, "drive_connected"));
		assertEquals(app.getString(R.string.sd_card), summary(screen, "key_location_of_recording"));

		// Naming mode 0 shows the text prefix entry and hides the date entry; the prefix summary
		// starts as the default my_recording string.
		choose(screen, "key_file_naming", 0);
		assertTrue(shown(screen, "key_text_prefix"));
		assertFalse(shown(screen, "key_recording_date"));
		assertEquals(app.getString(R.string.my_recording), summary(screen, "key_text_prefix"));
		click(screen, "key_text_prefix");
		((EditTextPreference) screen.findPreference("key_text_prefix")).getEditText().setText(" Memo ");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Memo", summary(screen, "key_text_prefix"));
		// Location 1 is the drive option: drive_connected appears and the folder summary shows the
		// app name.
		choose(screen, "key_location_of_recording", 1);
		assertTrue(shown(screen, "drive_connected"));
		assertEquals(app.getString(R.string.app_name), summary(screen, "key_folder_of_recording"));

		// Opened again, the screen follows the stored choices.
		RecordingsPrefsActivity again = Robolectric.buildActivity(RecordingsPrefsActivity.class).setup().get();
		assertTrue(shown(again, "key_text_prefix"));
		assertFalse(shown(again, "key_recording_date"));
		assertTrue(shown(again, "drive_connected"));
		assertEquals(app.getString(R.string.google_drive), summary(again, "key_location_of_recording"));
		assertEquals(app.getString(R.string.app_name), summary(again, "key_folder_of_recording"));

		// Switching back to the date naming and the SD card location hides the entries they do not
		// use.
		choose(again, "key_file_naming", 1);
		assertTrue(shown(again, "key_recording_date"));
		assertFalse(shown(again, "key_text_prefix"));
		choose(again, "key_location_of_recording", 0);
		assertFalse(shown(again, "drive_connected"));
	}

	@Test
	public void sdCardFolderIsSavedWhenWritableElseTheAppFolderIsOffered() throws Exception {
		// Storage reports as mounted so that the folder dialog can offer storage volumes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecordingsPrefsActivity screen = Robolectric.buildActivity(RecordingsPrefsActivity.class).setup().get();
		// The folder dialog opens filled with the app folder from RecorderUtils.getAppFolder.
		String appFolder = RecorderUtils.getAppFolder(screen);
		EditText input = openFolderDialog(screen);
		assertEquals(appFolder, input.getText().toString());
		List<String> volumes = RecorderUtils.listStorageVolumes(screen);
		// The dialog layout has the storage radio group at child 0, one button per volume. Picking
		// the first gives that volume plus "/" plus the app name.
		RadioGroup storages = (RadioGroup) ((ViewGroup) input.getParent()).getChildAt(0);
		assertEquals(volumes.size(), storages.getChildCount());
		storages.getChildAt(0).performClick();
		assertEquals(volumes.get(0) + "/" + app.getString(R.string.app_name), input.getText().toString());

		// A folder inside the app's files directory can be created, so it is stored and shown as
		// the summary.
		String writable = new File(app.getFilesDir(), "records").getPath();
		input.setText(writable);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(writable, RecorderUtils.getStringPref(app, "rec_folder_sdcard", null));
		assertEquals(writable, summary(screen, "key_folder_of_recording"));

		// A folder that cannot be made is not saved; the SD card dialog offers the app's own
		// folder, and its OK opens the folder dialog with that folder filled in.
		File plain = new File(app.getFilesDir(), "plain");
		// plain is a regular file, so plain/sub cannot be created.
		assertTrue(plain.createNewFile());
		openFolderDialog(screen).setText(plain.getPath() + "/sub");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(writable, RecorderUtils.getStringPref(app, "rec_folder_sdcard", null));
		AlertDialog sdCard = ShadowAlertDialog.getLatestAlertDialog();
		String offered = screen.getExternalFilesDirs(null)[0].getPath();
		// The offered folder is the first entry of getExternalFilesDirs, and the dialog message
		// includes it followed by "/".
		assertTrue(String.valueOf(Shadows.shadowOf(sdCard).getMessage()).contains(offered + "/"));
		// The negative button only closes the SD card dialog; no other dialog opens, since the
		// latest is still the same one.
		press(sdCard, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(sdCard.isShowing());
		assertSame(sdCard, ShadowAlertDialog.getLatestAlertDialog());
		openFolderDialog(screen).setText(plain.getPath() + "/sub");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The first press is the folder dialog's OK, which fails again and opens the SD card
		// dialog. The second is that dialog's OK, which reopens the folder dialog under the SD
		// card title, filled with the offered folder plus the app name.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sd_card) + " " + app.getString(R.string.folder),
				String.valueOf(Shadows.shadowOf(reopened).getTitle()));
		assertEquals(offered + "/" + app.getString(R.string.app_name), folderInput(reopened).getText().toString());

		// Where the app's folders all take writes, no SD card dialog opens and the folder is still
		// not saved.
		Robolectric.setupContentProvider(WritableMediaStore.class, "media");
		// The same unusable path is refused again, and the stored folder is unchanged.
		openFolderDialog(screen).setText(plain.getPath() + "/sub");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(writable, RecorderUtils.getStringPref(app, "rec_folder_sdcard", null));
	}

	@Test
	public void datePatternSummaryShowsTheCurrentTimeInThatPattern() {
		// The time is taken before the screen is built, so the summary must match either this
		// moment or the moment of the check.
		long before = System.currentTimeMillis();
		RecordingsPrefsActivity screen = Robolectric.buildActivity(RecordingsPrefsActivity.class).setup().get();
		assertTimeIn("MM.dd.yyyy_kk-mm-ss", before, summary(screen, "key_recording_date"));

		before = System.currentTimeMillis();
		// Entry 2 stores the pattern itself, and the summary then shows the current time in that
		// pattern.
		choose(screen, "key_recording_date", 2);
		assertEquals("yyyy.MM.dd_kk-mm-ss", RecorderUtils.getStringPref(app, "key_recording_date", null));
		assertTimeIn("yyyy.MM.dd_kk-mm-ss", before, summary(screen, "key_recording_date"));
	}

	@Test
	public void soundQualityScreenFollowsTheFormatAndUpdatesTheDataRate() {
		SoundQualityPrefsActivity screen = Robolectric.buildActivity(SoundQualityPrefsActivity.class).setup().get();
		// Default: AAC at 44100 Hz.
		assertTrue(shown(screen, "key_aac_quality"));
		assertFalse(shown(screen, "key_pcm_sample_rate"));
		assertFalse(shown(screen, "key_stereo"));
		// The default AAC setting estimates about 950 kB a minute; quality entry 0 about halves
		// it.
		assertEquals("~950 kB/minute", summary(screen, "key_data_rate"));
		choose(screen, "key_aac_quality", 0);
		assertEquals("~490 kB/minute", summary(screen, "key_data_rate"));

		choose(screen, "key_mic", 1);
		// Mic entry 1 sets the summary to the rear mic string.
		assertEquals(app.getString(R.string.rear_mic), summary(screen, "key_mic"));

		// Format 2 hides the AAC quality and shows the PCM rate and stereo options. The estimate
		// goes from about 2.5 to 5 MB a minute with stereo, and to about 10.2 MB with rate entry
		// 5.
		choose(screen, "key_output_format", 2);
		assertFalse(shown(screen, "key_aac_quality"));
		assertTrue(shown(screen, "key_pcm_sample_rate"));
		assertTrue(shown(screen, "key_stereo"));
		assertEquals("~2.5 MB/minute", summary(screen, "key_data_rate"));
		click(screen, "key_stereo");
		assertEquals("~5 MB/minute", summary(screen, "key_data_rate"));
		choose(screen, "key_pcm_sample_rate", 5);
		assertEquals("~10.2 MB/minute", summary(screen, "key_data_rate"));

		// Opened again, the stored WAV format, rate and stereo give the same estimate.
		SoundQualityPrefsActivity again = Robolectric.buildActivity(SoundQualityPrefsActivity.class).setup().get();
		assertTrue(shown(again, "key_stereo"));
		assertFalse(shown(again, "key_aac_quality"));
		assertEquals("~10.2 MB/minute", summary(again, "key_data_rate"));

		// Format 0 hides all three quality options, and its estimate is a range instead of a
		// single figure.
		choose(again, "key_output_format", 0);
		assertFalse(shown(again, "key_aac_quality"));
		assertFalse(shown(again, "key_pcm_sample_rate"));
		assertFalse(shown(again, "key_stereo"));
		assertEquals("~40-100 kB/minute", summary(again, "key_data_rate"));
	}

	/** Taps the folder entry; returns the path field of the folder dialog it opens. */
	private static EditText openFolderDialog(RecordingsPrefsActivity screen) {
		// The folder entry's click opens the folder dialog, which is the latest dialog afterwards.
		click(screen, "key_folder_of_recording");
		return folderInput(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static EditText folderInput(AlertDialog dialog) {
		// The path field is the child at index 1 of the dialog's layout; the storage radio group
		// sits before it.
		return (EditText) ((ViewGroup) Shadows.shadowOf(dialog).getView()).getChildAt(1);
	}

	/** Starts the main screen; returns the dialog that start showed, or null. */
	private AlertDialog startMainScreen() {
		// The latest dialog is compared by identity before and after, so a dialog left from an
		// earlier start is not counted again. A new dialog is assumed to be an AlertDialog.
		Dialog before = ShadowDialog.getLatestDialog();
		Robolectric.buildActivity(SoundRecorderActivity.class).setup();
		// Idling runs any dialog that the start posted instead of showing at once.
		ShadowLooper.idleMainLooper();
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest == before ? null : (AlertDialog) latest;
	}

	/** The main screen on a later start with both questions already asked: no dialog. */
	private SoundRecorderActivity quietMainScreen() {
		// Not a first start, a stored version of 17, and both questions already asked: together
		// these keep every start-up dialog away.
		RecorderUtils.putBooleanPref(app, "first_start", false);
		RecorderUtils.putIntPref(app, "last_ver", 17);
		RecorderUtils.putBooleanPref(app, "not_asked_rate", false);
		RecorderUtils.putBooleanPref(app, "not_asked_share", false);
		return Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
	}

	/** Opens the side menu with the settings button, taps the item; returns what it started. */
	private Intent menuItem(SoundRecorderActivity activity, int item) {
		activity.findViewById(R.id.mysettings).performClick();
		activity.findViewById(item).performClick();
		// Tapping an item also closes the menu.
		assertFalse(menuOpen(activity));
		return nextStarted();
	}

	private static void press(AlertDialog dialog, int button) {
		// The click handlers post work, so the looper is idled before the caller checks the
		// result.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static boolean menuOpen(SoundRecorderActivity activity) {
		// The menu_settings view can be found only while the side menu is open, so its presence
		// stands for the menu's state.
		return activity.findViewById(R.id.menu_settings) != null;
	}

	private static void menuKey(SoundRecorderActivity activity) {
		// The down and up events both go to the decor view, matching a full key press.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
	}

	private Intent nextStarted() {
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	private static int position(PreferenceActivity screen, String key) {
		// Idling first lets the list drop or add entries from the last change before it is
		// scanned.
		ShadowLooper.idleMainLooper();
		ListAdapter items = screen.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				return i;
			}
		}
		// -1 means the screen has not put the preference in its list, which shown() reads as
		// hidden.
		return -1;
	}

	private static boolean shown(PreferenceActivity screen, String key) {
		return position(screen, key) >= 0;
	}

	@SuppressWarnings("deprecation")
	private static String summary(PreferenceActivity screen, String key) {
		// findPreference is deprecated on PreferenceActivity, hence the suppression. The summary
		// is turned into a string because it may be null.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	/** Taps the preference in the screen's list. */
	private static void click(PreferenceActivity screen, String key) {
		int position = position(screen, key);
		// Fails with the key's name if the preference is not currently in the list.
		assertTrue(key + " is on screen", position >= 0);
		// The click goes through the list with no view and id 0, by position only.
		screen.getListView().performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Opens a list preference and picks the entry at index. */
	private static void choose(PreferenceActivity screen, String key, int index) {
		click(screen, key);
		// The list preference's dialog is the latest one, and the tap on an entry stores that
		// value.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	private static void assertTimeIn(String pattern, long before, String summary) {
		// Both the start and end times are formatted, so a clock tick between building the screen
		// and checking it still passes.
		String first = String.valueOf(DateFormat.format(pattern, before));
		String now = String.valueOf(DateFormat.format(pattern, System.currentTimeMillis()));
		assertTrue(summary + " is " + first + " or " + now, summary.equals(first) || summary.equals(now));
	}
}
