/*
 * Robolectric tests of the Google Drive storage path against a local HTTP server. setUp writes the
 * server's Drive, revoke, offers, params and stats URLs into default preferences with ads and
 * analytics off, adds a Google account to the device, marks Wi-Fi as connected and external
 * storage as mounted, and resets static state to the player page. The tests cover connecting and
 * disconnecting in settings, listing the chosen folder with quota, playing by download URL, rename
 * and delete through the row menu, uploading a finished recording, offering a cut-short upload
 * again at the next start, and downloading to a temp file before playback. The helpers drive
 * preference clicks, row menus and dialogs, and poll until background work shows in the UI.
 */
package com.valvorio.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvorio.standin.StandInServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Google Drive: connect, upload, list, play, rename, delete and download against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	private static final String ACCOUNT = "user@example.com";
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() {
		server = new StandInServer();
		server.start();
		app = RuntimeEnvironment.getApplication();
		// commit() writes the preferences synchronously, so the activities built later in the test
		// read these values; the ad URLs also point at the local server.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("drive_root_url", server.driveRootUrl()).putString("revoke_url", server.revokeUrl())
				.putString("offers_url", server.offersUrl()).putString("params_url", server.paramsUrl())
				.putString("stats_url", server.statsUrl()).putBoolean("ads", false).putBoolean("analytics", false)
				.putBoolean("first_start", false).putInt("last_ver", 17).commit();
		// The account name must match what the picker returns; the connect test shows that a name
		// not on the device fails.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// The download test flips this to unmounted and back, so every test starts with storage
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These fields are static and survive across tests in one JVM; page 1 is the player page.
		// The FileListController singleton's busy flag is also cleared, so a load left busy by an
		// earlier test is not carried over.
		AppState.currentPage = 1;
		AppState.selectedRow = 0;
		AppState.playing = false;
		AppState.progressHidden = false;
		FileListController.getInstance().busy = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void connectAndDisconnect() {
		// More root folders than one page holds: the access check pages through them all.
		for (int i = 0; i < 101; i++)
			server.putFile("Folder " + i, StandInServer.FOLDER_MIME, null, null);
		RecordingsPrefsActivity prefs = Robolectric.buildActivity(RecordingsPrefsActivity.class).setup().get();
		// Google Drive as the location brings the Drive checkbox onto the screen.
		assertTrue(prefs.locationPref.getOnPreferenceChangeListener().onPreferenceChange(prefs.locationPref, "1"));
		// Calling the change listener directly does not store the value, so it is set here as
		// well; otherwise the location would not be Drive.
		prefs.locationPref.setValue("1");
		clickPreference(prefs, prefs.drivePref);
		ShadowActivity shadow = shadowOf(prefs);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		// Request code 2 is the one the account-picker result is matched on in receiveResult.
		assertEquals(2, picker.requestCode);

		// The picker closed without an account: not connected.
		shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.drivePref.isChecked());

		// An account the device does not hold cannot reach Drive.
		clickPreference(prefs, prefs.drivePref);
		picker = shadow.getNextStartedActivityForResult();
		// "authAccount" is the key of AccountManager.KEY_ACCOUNT_NAME, the name the picker
		// returns.
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "other@example.com"));
		waitFor(() -> app.getString(R.string.cant_access_drive).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.drivePref.isChecked());

		clickPreference(prefs, prefs.drivePref);
		picker = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", ACCOUNT));
		// Connecting runs in the background, so the test waits for the account name to be saved in
		// the "drivecred" named prefs.
		waitFor(() -> ACCOUNT.equals(RecorderUtils.getStringFromNamedPrefs(app, "drivecred", "username", "")));
		assertEquals(app.getString(R.string.connected_as, ACCOUNT), prefs.drivePref.getSummary().toString());
		assertTrue(prefs.drivePref.isChecked());
		assertTrue(RecorderUtils.getBooleanPref(app, "drive_connected", false));

		// With the account saved, a click asks to disconnect; yes revokes the token.
		clickPreference(prefs, prefs.drivePref);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !prefs.drivePref.isChecked());
		// Exactly one token is revoked by the single disconnect.
		assertEquals(1, server.revokedTokens().size());
		assertEquals("", RecorderUtils.getStringFromNamedPrefs(app, "drivecred", "username", ""));
		assertEquals(app.getString(R.string.connect_to_drive), prefs.drivePref.getSummary().toString());

		// The same account connects again with a new token, and its folder is listed.
		clickPreference(prefs, prefs.drivePref);
		picker = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", ACCOUNT));
		waitFor(() -> ACCOUNT.equals(RecorderUtils.getStringFromNamedPrefs(app, "drivecred", "username", "")));
		assertTrue(prefs.drivePref.isChecked());
		SoundRecorderActivity main = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		TextView location = main.findViewById(R.id.locationTextView);
		// The main screen writes " free of " into the location text once the Drive quota has been
		// read, which shows the reconnected account works.
		waitFor(() -> location.getText().toString().contains(" free of "));
	}

	@Test
	public void listPlayRenameDelete() throws Exception {
		connected("My Recs");
		// With a capacity of 10240 bytes, the 2048-byte and 3072-byte files make 5120 used, which
		// the assertions below expect as 5 KB free of 10 KB and a progress of 50.
		server.setCapacity(10240);
		SoundRecorderActivity main = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		TextView location = main.findViewById(R.id.locationTextView);
		ListView list = main.findViewById(R.id.audio_list);
		// The missing folder is created in the Drive root and remembered; it is empty.
		waitFor(() -> location.getText().toString().contains(" free of "));
		StandInServer.DriveFile folder = server.findByTitle("My Recs");
		assertTrue(folder.isFolder());
		assertEquals(folder.id, RecorderUtils.getStringPref(app, "drive_folder_id", null));
		// An empty folder hides the list (GONE) rather than showing zero rows.
		assertEquals(View.GONE, list.getVisibility());

		server.putFile("a.3gp", "audio/3gpp", folder.id, new byte[2048]);
		String b = server.putFile("b.3gp", "audio/3gpp", folder.id, new byte[3072]);
		// This file sits in the Drive root, not in the folder, so only two rows are expected.
		server.putFile("elsewhere.3gp", "audio/3gpp", null, new byte[10]);
		// The reloadPlayList extra asks the activity to list the folder again; setPackage limits
		// delivery to this app.
		main.sendBroadcast(new Intent("valvorio.RECORDER").putExtra("reloadPlayList", true).setPackage(app.getPackageName()));
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals("Google Drive  |  5 KB free of 10 KB", location.getText().toString());
		assertEquals(50, ((ProgressBar) main.findViewById(R.id.progressBarSpace)).getProgress());
		assertEquals("a.3gp", rowText(list, 0, R.id.audio_name));
		assertEquals("2 KB", rowText(list, 0, R.id.audio_size));
		assertEquals("3 KB", rowText(list, 1, R.id.audio_size));
		// The date is a three-letter month, a two-digit day, a comma, a four-digit year and a
		// two-digit time of day.
		assertTrue(rowText(list, 1, R.id.audio_date_created).matches("[A-Z][a-z]{2} \\d\\d, \\d{4} \\d\\d:\\d\\d:\\d\\d"));

		// A tap plays the row: PlayService streams its download URL with the token saved for the account.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent play = shadowOf(main).getNextStartedService();
		assertEquals(PlayService.class.getName(), play.getComponent().getClassName());
		// Playing a Drive row stores its download URL as entry 0 of the audio_file_location map
		// and sets audio_source to 1.
		assertEquals(server.url("download/" + b), RecorderUtils.loadMap(app, "audio_file_location").get(0));
		assertEquals(1, RecorderUtils.getIntPref(app, "audio_source", 0));
		waitFor(() -> RecorderUtils.loadMap(app, "token") != null);
		HttpURLConnection get = (HttpURLConnection) new URL(server.url("download/" + b)).openConnection();
		get.setRequestProperty("Authorization", "Bearer " + RecorderUtils.loadMap(app, "token").get(0));
		// A GET with the saved token as a bearer header returns all 3072 bytes, which shows that
		// the stored token is accepted by the server.
		assertEquals(3072, get.getInputStream().readAllBytes().length);

		// Rename: to a title already listed is refused, to a new one changes Drive and the row.
		rename(list, 0, "b");
		assertEquals(app.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		// Offline nothing reaches Drive: the row keeps its title and no success is shown.
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// A null active network is how offline is shown to the app.
		shadowOf(network).setActiveNetworkInfo(null);
		rename(list, 0, "c");
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
		assertEquals("a.3gp", rowText(list, 0, R.id.audio_name));
		// The latest toast is still the earlier file_exists one, so no new toast was shown for the
		// offline attempt.
		assertEquals(app.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(online);
		rename(list, 0, "c");
		// "c" becomes c.3gp with the old extension, and the old title is gone from the server.
		waitFor(() -> server.findByTitle("c.3gp") != null && "c.3gp".equals(rowText(list, 0, R.id.audio_name)));
		assertEquals(null, server.findByTitle("a.3gp"));

		// Delete removes the renamed file from Drive and its row from the list.
		longClick(list, 0);
		// Item 2 of the row menu is delete; the positive button then confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.findByTitle("c.3gp") == null);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("b.3gp", rowText(list, 0, R.id.audio_name));

		// A title with no extension is renamed whole.
		server.putFile("ab", "audio/3gpp", folder.id, new byte[10]);
		main.sendBroadcast(new Intent("valvorio.RECORDER").putExtra("reloadPlayList", true).setPackage(app.getPackageName()));
		waitFor(() -> list.getChildCount() == 2);
		rename(list, 1, "xy");
		waitFor(() -> server.findByTitle("xy") != null && "xy".equals(rowText(list, 1, R.id.audio_name)));
	}

	@Test
	public void finishedRecordingIsUploaded() throws Exception {
		connected("My Recs");
		SoundRecorderActivity main = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		// The player page's Drive load has made the folder named in settings.
		waitFor(() -> RecorderUtils.getStringPref(app, "drive_folder_id", null) != null);
		String folderId = RecorderUtils.getStringPref(app, "drive_folder_id", null);
		File recording = new File(RecorderUtils.getSdFolder(app), "rec1.3gp");
		byte[] audio = new byte[300000];
		Arrays.fill(audio, (byte) 7);
		// The recording is written under a name with the mRecTmpFile prefix that
		// SingleSegmentFilter accepts, beside the final rec1.3gp path stored in rec_filepath.
		Files.write(new File(recording.getParent(), "mRecTmpFile0.3gp").toPath(), audio);
		RecorderUtils.saveMap(new HashMap<>(Map.of(0, recording.getPath())), app, "rec_filepath");

		// The finished extra reports that recording has ended, which leads to the upload service
		// being started.
		main.sendBroadcast(new Intent("valvorio.RECORDER").putExtra("finished", true).setPackage(app.getPackageName()));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// Robolectric records the service start but does not run it, so the test builds the
		// service from that intent and calls startCommand itself; type 0 is upload and type 1 is
		// download.
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(0, upload.getIntExtra("type", 1));
		Robolectric.buildService(UploadDownloadService.class, upload).create().startCommand(0, 1);
		// upload_status reaches 2 after a successful upload; the next test shows that a refused
		// upload leaves it at 1.
		waitFor(() -> RecorderUtils.getIntPref(app, "upload_status", 0) == 2);

		StandInServer.DriveFile saved = server.findByTitle("rec1.3gp");
		assertEquals(List.of(folderId), saved.parents);
		assertTrue(Arrays.equals(audio, saved.bytes));
		// After the upload, the local file is deleted.
		assertFalse(recording.exists());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.saved_successfully,
				app.getString(R.string.app_name)).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(main.exportDialog.isShowing());
		ListView list = main.findViewById(R.id.audio_list);
		waitFor(() -> list.getChildCount() == 1 && "rec1.3gp".equals(rowText(list, 0, R.id.audio_name)));
	}

	@Test
	public void cutShortUploadIsOfferedAtNextStart() throws Exception {
		connected("My Recs");
		// A capacity of 50 bytes is below the 100-byte file, so the server refuses the upload.
		server.setCapacity(50);
		File recording = new File(RecorderUtils.getSdFolder(app), "rec2.3gp");
		Files.write(recording.toPath(), new byte[100]);
		// The upload takes its file from entry 0 of the audio_file_location map.
		RecorderUtils.saveMap(new HashMap<>(Map.of(0, recording.getPath())), app, "audio_file_location");
		SoundRecorderActivity main = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		waitFor(() -> RecorderUtils.getStringPref(app, "drive_folder_id", null) != null);
		// Drive refuses the upload (quota): the failure is shown, the file kept, upload_status left at 1.
		Intent upload = new Intent(app, UploadDownloadService.class).putExtra("type", 0);
		Robolectric.buildService(UploadDownloadService.class, upload).create().startCommand(0, 1);
		String failed = app.getString(R.string.upload_failed, app.getString(R.string.google_drive));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertTrue(recording.exists());
		assertEquals(1, RecorderUtils.getIntPref(app, "upload_status", 0));

		// The next start offers it once: no deletes the file, yes uploads it again.
		Robolectric.buildActivity(SoundRecorderActivity.class).setup();
		// upload_status dropping to 0 shows the offer was made and the flag cleared, so it is
		// offered only once per cut-short upload.
		waitFor(() -> RecorderUtils.getIntPref(app, "upload_status", 1) == 0);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.resume_upload), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(recording.exists());

		// The file and status 1 are restored, and a capacity of 1000 now fits the 100 bytes, so
		// the yes path can succeed.
		Files.write(recording.toPath(), new byte[100]);
		RecorderUtils.putIntPref(app, "upload_status", 1);
		server.setCapacity(1000);
		main = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		waitFor(() -> RecorderUtils.getIntPref(app, "upload_status", 1) == 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		upload = shadowOf(main).getNextStartedService();
		assertEquals(0, upload.getIntExtra("type", 1));
		Robolectric.buildService(UploadDownloadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> RecorderUtils.getIntPref(app, "upload_status", 0) == 2);
		assertEquals(100, server.findByTitle("rec2.3gp").bytes.length);
	}

	@Test
	public void downloadWritesTheTempFileAndPlaysIt() throws Exception {
		connected("My Recs");
		byte[] audio = new byte[600000];
		Arrays.fill(audio, (byte) 3);
		// The file is put in the Drive root; the download goes by URL alone and does not depend on
		// the folder.
		String id = server.putFile("long.3gp", "audio/3gpp", null, audio);
		Intent download = new Intent(app, UploadDownloadService.class).putExtra("type", 1);
		// A file gone from Drive: the service stops and nothing plays.
		RecorderUtils.saveMap(new HashMap<>(Map.of(0, server.url("download/gone"))), app, "audio_file_location");
		// No external storage: a toast, and the service stops.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		UploadDownloadService noStorage = Robolectric.buildService(UploadDownloadService.class, download).create()
				.startCommand(0, 1).get();
		assertEquals(app.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(noStorage).isStoppedBySelf());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UploadDownloadService service = Robolectric.buildService(UploadDownloadService.class, download).create()
				.startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// With the file gone from Drive, the service stops itself without starting PlayService.
		assertEquals(null, shadowOf(app).peekNextStartedService());

		RecorderUtils.saveMap(new HashMap<>(Map.of(0, server.url("download/" + id))), app, "audio_file_location");
		Robolectric.buildService(UploadDownloadService.class, download).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(PlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		File tmp = new File(RecorderUtils.getSdFolder(app), "mPlayTmpFile");
		// The downloaded bytes are written to mPlayTmpFile, and audio_file_location is rewritten
		// to that local path for the player.
		assertTrue(Arrays.equals(audio, Files.readAllBytes(tmp.toPath())));
		assertEquals(tmp.getPath(), RecorderUtils.loadMap(app, "audio_file_location").get(0));
	}

	/**
	 * Sets the state of an already connected account: location "1" is Drive, and it carries the
	 * folder name and the username. No token is stored, so one is fetched for the account when
	 * needed.
	 */
	private void connected(String folder) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_location_of_recording", "1")
				.putBoolean("drive_connected", true).putString("rec_folder_drive", folder).commit();
		RecorderUtils.putStringInNamedPrefs(app, "drivecred", "username", ACCOUNT);
	}

	private static String rowText(ListView list, int row, int id) {
		// Idles first so pending adapter updates are drawn before the row's text is read.
		ShadowLooper.idleMainLooper();
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static void longClick(ListView list, int row) {
		// Calls the list's long-click listener directly, as a real long press would, and idles so
		// the menu dialog is shown.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
		ShadowLooper.idleMainLooper();
	}

	private static void rename(ListView list, int row, String name) {
		longClick(list, row);
		// Item 0 of the row menu is rename; its dialog's view is the EditText that the new name
		// goes into.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Finds the preference's position in the adapter and clicks by position, so a null view is
	 * enough. It throws if the preference is not listed, for example the Drive checkbox before
	 * Drive is chosen as the location.
	 */
	private static void clickPreference(RecordingsPrefsActivity prefs, Preference preference) {
		ShadowLooper.idleMainLooper();
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("preference not on screen: " + preference.getKey());
	}

	/**
	 * Polls against a 40-second deadline, idling the main looper and sleeping 20 ms between
	 * checks; an interrupt becomes an assertion failure.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
