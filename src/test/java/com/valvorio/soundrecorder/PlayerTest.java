/*
 * Drives the player tab of SoundRecorderActivity under Robolectric, against a folder of empty
 * files whose playback lengths are registered with the shadow media player. setUp builds the
 * folder, points the rec_folder_sdcard preference at it, opens the tab and waits for the list to
 * fill. Each test then checks three things: the rows on screen, the audio_list and
 * audio_file_location maps that RecorderUtils stores, and the intents the activity starts.
 * Playback runs by handing each started intent to one PlayService built by hand and then advancing
 * the main looper's clock. Progress, labels and the move to the next row therefore follow
 * simulated time, not real time.
 */
package com.valvorio.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player page: the local list of recordings, playback through PlayService, and the file options. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Recordings folder under the shadow external storage; path() builds the expected row paths
	 * from it.
	 */
	private File dir;
	private SoundRecorderActivity activity;
	/**
	 * The audio_list view. Its children are only the laid-out rows, so positions go through row()
	 * once the list has scrolled.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// AppState fields are static and can carry over from an earlier test in the same class
		// loader. The playback flags and the selected row are reset before the activity reads
		// them.
		AppState.playing = AppState.paused = AppState.playerPrepared = false;
		AppState.selectedRow = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "rec");
		dir.mkdirs();
		// Newest first: row 0 is a.3gp.
		String[] names = { "a.3gp", "b.WAV", "c.mp4", "d.mp3", "f.3gp", "mRecTmpFile0.3gp", "notes.txt", "e.Mp3" };
		// Each file is one minute older than the one before it: a.3gp gets 1500000000000 − 60000,
		// b.WAV one minute less, and so on. This makes the order of the names array the
		// newest-to-oldest order the list uses.
		long time = 1500000000000L;
		for (String name : names) {
			File file = new File(dir, name);
			new FileOutputStream(file).close();
			file.setLastModified(time -= 60000);
			// Every file, listed or not, plays as 20000 ms with no preparation delay. The seek-bar
			// arithmetic in the playback test rests on this length.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
		}
		// Only a.3gp gets a duration from the metadata retriever, and the list row shows it as
		// "01:05". This is separate from the 20 s the player reports.
		ShadowMediaMetadataRetriever.addMetadata(new File(dir, "a.3gp").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		RecorderUtils.putStringPref(RuntimeEnvironment.getApplication(), "rec_folder_sdcard", dir.getPath());
		activity = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		activity.findViewById(R.id.tab_player).performClick();
		list = (ListView) activity.findViewById(R.id.audio_list);
		// The list is filled by work that does not finish within one looper idle, so this polls
		// until an adapter is set and more than one row is laid out.
		idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
	}

	/**
	 * Repeats up to 500 times: idle the main looper, then sleep 10 ms of real time, which gives
	 * about five seconds in all. It then idles once more and fails if done is still false.
	 */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent nextService() {
		return shadowOf(activity).getNextStartedService();
	}

	/**
	 * Delivers one intent to the hand-built service as start id 1, then advances the main looper
	 * 100 ms. That adds one seek-bar unit of playback on each call while a track is playing.
	 */
	private void play(ServiceController<PlayService> service, Intent intent) {
		service.withIntent(intent).startCommand(0, 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void listsTheRecordingsOfTheFolder() {
		// Only five of the eight files are expected, in age order. The temporary mRecTmpFile0.3gp,
		// notes.txt and e.Mp3 are left out.
		HashMap<Integer, String> rows = RecorderUtils.loadMap(activity, "audio_list");
		assertEquals(5, rows.size());
		assertEquals(path("a.3gp"), rows.get(0));
		assertEquals(path("b.WAV"), rows.get(1));
		assertEquals(path("c.mp4"), rows.get(2));
		assertEquals(path("d.mp3"), rows.get(3));
		assertEquals(path("f.3gp"), rows.get(4));
		assertEquals(5, list.getAdapter().getCount());
		// Row 0 is a.3gp. Its size label reads "0" because setUp creates every file empty.
		ViewHolder row = (ViewHolder) list.getChildAt(0).getTag();
		assertEquals("3GP", row.typeView.getText().toString());
		assertEquals("a.3gp", row.nameView.getText().toString());
		assertEquals(path("a.3gp"), row.nameView.getTag());
		assertEquals("01:05", row.durationView.getText().toString());
		assertEquals("0", row.sizeView.getText().toString());
		assertEquals("WAV", ((ViewHolder) list.getChildAt(1).getTag()).typeView.getText().toString());
		// Free and total sizes depend on the host, so only the shape of the label is matched.
		assertTrue(text(R.id.locationTextView), text(R.id.locationTextView).matches("SD card  \\|  .*B free of .*B"));
	}

	@Test
	public void playsTheTappedRowAndFollowsTheControls() {
		// The tap stores b.WAV under key 0 of audio_file_location before the service is built, and
		// PlayService works from that stored path.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = nextService();
		assertEquals(PlayService.class.getName(), intent.getComponent().getClassName());
		assertEquals(path("b.WAV"), RecorderUtils.loadMap(activity, "audio_file_location").get(0));
		// One service instance is created here, and every later control intent is sent to this
		// same instance.
		ServiceController<PlayService> service = Robolectric.buildService(PlayService.class, intent).create();
		play(service, intent);
		// The 100 ms idled inside play() plus these 1900 ms make 2000 ms of a 20000 ms track. With
		// a maximum of 200 each unit is 100 ms, so progress is 20 and the label reads "00:02".
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.audio_status);
		assertEquals(200, bar.getMax());
		assertEquals(20, bar.getProgress());
		assertEquals("00:02", text(R.id.current_time));
		assertEquals("00:20", text(R.id.duration));

		// Play pauses, and again resumes.
		activity.findViewById(R.id.player_play).performClick();
		play(service, nextService());
		assertTrue(AppState.paused);
		// While paused, another second leaves the progress at 20.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(20, bar.getProgress());
		activity.findViewById(R.id.player_play).performClick();
		play(service, nextService());
		// After resuming, the 100 ms in play() plus 900 ms add ten units, so 20 becomes 30.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertEquals(30, bar.getProgress());

		activity.findViewById(R.id.player_forward).performClick();
		play(service, nextService());
		// Forward moves 50 units (five seconds), and play() idles one more unit: 30 + 50 + 1 = 81.
		// Rewind then gives 81 − 50 + 1 = 32.
		assertEquals(81, bar.getProgress());
		activity.findViewById(R.id.player_rewind).performClick();
		play(service, nextService());
		assertEquals(32, bar.getProgress());
		// setProgress alone moves only the bar. The seek request is sent when the stop-tracking
		// callback fires, and dividing by ten allows for the unit added by play()'s idle.
		bar.setProgress(150);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		play(service, nextService());
		assertEquals(15, bar.getProgress() / 10);

		// At the end of the track the next row plays and is highlighted.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(2, AppState.selectedRow);
		assertEquals(path("c.mp4"), RecorderUtils.loadMap(activity, "audio_file_location").get(0));
		assertEquals(0xAA4F4F4F, ((ColorDrawable) row(2).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) row(1).getBackground()).getColor());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("00:01", text(R.id.current_time));

		// After the last row the service stops itself.
		list.setSelection(4);
		ShadowLooper.idleMainLooper();
		list.performItemClick(row(4), 4, 4);
		play(service, nextService());
		assertEquals(path("f.3gp"), RecorderUtils.loadMap(activity, "audio_file_location").get(0));
		// f.3gp is the last row, so when its 20 s run out no further row is started. The service
		// stops itself and the selection stays at 4.
		ShadowLooper.idleMainLooper(20000, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(4, AppState.selectedRow);

		// Stop resets the labels and the play icon.
		activity.findViewById(R.id.player_stop).performClick();
		assertEquals(PlayService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		ShadowLooper.idleMainLooper();
		assertFalse(AppState.playing);
		assertEquals(0, bar.getProgress());
		assertEquals("00:00", text(R.id.current_time));
		assertEquals("00:00", text(R.id.duration));
		assertEquals(R.drawable.player_play, shadowOf(((ImageView) activity.findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Converts an adapter position into a child index by subtracting the first visible position.
	 * Before any scrolling the two are equal.
	 */
	private View row(int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Opens a row's long-press options and taps the option at that index; the tests use 0 to
	 * rename, 1 to play and 2 to delete. It returns whichever dialog that option opened.
	 */
	private AlertDialog longPress(int position, int option) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void fileOptionsRenamePlayAndDelete() throws Exception {
		// The rename field holds the name without its extension. "f" would give f.3gp, which
		// already exists, so a toast appears and a.3gp is left in place.
		AlertDialog rename = longPress(0, 0);
		EditText name = (EditText) shadowOf(rename).getView();
		assertEquals("a", name.getText().toString());
		name.setText("f");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dir, "a.3gp").exists());

		rename = longPress(0, 0);
		((EditText) shadowOf(rename).getView()).setText("z");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "a.3gp").exists());
		// The list is reloaded in the background after the rename, so the test waits for row 0 to
		// read z.3gp.
		idleUntil(() -> path("z.3gp").equals(RecorderUtils.loadMap(activity, "audio_list").get(0)));

		// The play option behaves like a tap on the row: it starts PlayService, stores the row's
		// path and selects the row.
		longPress(1, 1);
		Intent intent = nextService();
		assertEquals(PlayService.class.getName(), intent.getComponent().getClassName());
		assertEquals(path("b.WAV"), RecorderUtils.loadMap(activity, "audio_file_location").get(0));
		assertEquals(1, AppState.selectedRow);

		// After the delete confirmation the list reloads with four rows, keys 0 to 3, so key 4 is
		// gone.
		AlertDialog delete = longPress(0, 2);
		assertEquals("Delete z.3gp?", shadowOf(delete).getMessage().toString());
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "z.3gp").exists());
		idleUntil(() -> RecorderUtils.loadMap(activity, "audio_list").size() == 4);
		assertNull(RecorderUtils.loadMap(activity, "audio_list").get(4));
	}
}
