/*
 * Runs recording end to end under Robolectric. Taps on the activity become intents for
 * RecordService, and the test builds the service from those intents and feeds it audio through
 * ShadowAudioRecord and reflective position events. It then checks the timer, the notification,
 * the temporary mRecTmpFileN segments and the finished file. Segments are joined, or moved, into
 * the final name when the "finished" broadcast arrives; joinRules triggers that directly through
 * saveAs. Preferences are written before the activity starts because the record tap reads them
 * into the start intent, and folderDialog covers the case where no folder is set.
 */
package com.valvorio.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Recording: record, pause and resume, finish and save; the join rules; the folder dialog. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * The application context, used for preferences, strings and the notification service.
	 */
	private Context app;
	/**
	 * Recording folder on the shadow external storage; temporary segments and finished files are
	 * created here.
	 */
	private File folder;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The recording flags are static, so they are cleared before each test for the activity to
		// begin idle.
		AppState.recording = false;
		AppState.recordingPaused = false;
		AppState.selectedRow = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run where they are started; their results still go through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		folder = new File(Environment.getExternalStorageDirectory(), "Rec");
		folder.mkdirs();
	}

	@Test
	public void recordPauseResumeFinishSavesOneNamedWav() throws Exception {
		// The record tap reads these settings. Format "2" produces a .wav file, naming mode "0"
		// with the Take prefix gives Take1.wav, and stereo appears as channelConfig 2 in the
		// intent.
		RecorderUtils.putStringPref(app, "rec_folder_sdcard", folder.getPath());
		RecorderUtils.putStringPref(app, "key_output_format", "2");
		RecorderUtils.putStringPref(app, "key_pcm_sample_rate", "8000");
		RecorderUtils.putStringPref(app, "key_file_naming", "0");
		RecorderUtils.putStringPref(app, "key_text_prefix", "Take");
		RecorderUtils.putBooleanPref(app, "key_stereo", true);
		// Each read of the stand-in microphone gives a buffer of one value: 20, 21, 22 ...
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Every read fills the whole requested range with the current value and returns size,
			// so each read succeeds in full and each buffer can be told apart by its value.
			byte next = 20;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, next++);
				return size;
			}
		});
		SoundRecorderActivity activity = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		TextView timer = (TextView) activity.findViewById(R.id.textTimerRecorder);

		activity.findViewById(R.id.record_button).performClick();
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(RecordService.class.getName(), start.getComponent().getClassName());
		assertEquals(2, start.getIntExtra("recordingType", -1));
		assertEquals(8000, start.getIntExtra("sampleRate", -1));
		assertEquals(2, start.getShortExtra("channelConfig", (short) 0));
		assertEquals(folder.getPath(), start.getStringExtra("tmpdir"));
		assertEquals("Take1.wav", ((TextView) activity.findViewById(R.id.fileName)).getText().toString());

		// The first command, with start id 1, creates the first segment, mRecTmpFile0.wav, and
		// puts the service in the foreground.
		ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class, start).create()
				.startCommand(0, 1);
		RecordService service = controller.get();
		assertEquals(RecorderState.RECORDING, service.recorder.getState());
		assertTrue(new File(folder, "mRecTmpFile0.wav").isFile());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One period is one full buffer in bytes. Every read fills a buffer, so the saved data
		// length is a whole number of periods.
		int period = service.recorder.buffer.length;
		deliverPeriods(service.recorder.audioRecord, 2);
		ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 0);
		// The 40 ms plus 2060 ms make 2.1 s, which the timer shows as "00:02".
		ShadowLooper.idleMainLooper(2060, TimeUnit.MILLISECONDS);
		assertEquals("00:02", timer.getText().toString());

		// The second tap pauses; time paused does not count. The third tap records a second segment.
		activity.findViewById(R.id.record_button).performClick();
		// Each later command uses a new start id on the same service, which switches it between
		// RECORDING and PAUSED.
		controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
		assertEquals(RecorderState.PAUSED, service.recorder.getState());
		// The foreground notification, id 12345, is updated in place with the paused text.
		assertEquals(app.getString(R.string.rec_paused) + " ...",
				shadowOf(shadowOf(notifications).getNotification(12345)).getContentText().toString());
		// Five paused seconds pass here. The timer later reads "00:03" (2.1 s + 1 s), which shows
		// the pause is not counted.
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		activity.findViewById(R.id.record_button).performClick();
		controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 3);
		assertEquals(RecorderState.RECORDING, service.recorder.getState());
		// Resuming opens a new segment file numbered one higher than the last.
		assertTrue(new File(folder, "mRecTmpFile1.wav").isFile());
		deliverPeriods(service.recorder.audioRecord, 1);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("00:03", timer.getText().toString());

		activity.findViewById(R.id.record_finish).performClick();
		assertEquals(RecordService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// The stop request alone does not write the file. Destroying the service and idling the
		// looper lets the segments be joined into Take1.wav and the result reach the activity.
		controller.destroy();
		ShadowLooper.idleMainLooper();

		File saved = new File(folder, "Take1.wav");
		assertFalse(new File(folder, "mRecTmpFile0.wav").exists());
		assertFalse(new File(folder, "mRecTmpFile1.wav").exists());
		// The file is a 44-byte WAV header plus three periods of data. The RIFF size at offset 4
		// is 36 plus the data size, and the data size itself sits at offset 40.
		assertEquals(44 + 3 * period, saved.length());
		assertEquals(36 + 3 * period, readIntLE(saved, 4));
		assertEquals(3 * period, readIntLE(saved, 40));
		// The channel count takes two bytes at offset 22. readIntLE reads four, so the mask
		// discards the start of the sample rate that follows.
		assertEquals(2, readIntLE(saved, 22) & 0xFFFF);
		assertEquals(8000, readIntLE(saved, 24));
		// The first read of each segment is dropped; the data follow in recording order.
		byte[] data = Files.readAllBytes(saved.toPath());
		// Segment one read 20 (dropped), 21 and 22; segment two read 23 (dropped) and 24. That
		// leaves 21, 22, 24, one value per period.
		assertArrayEquals(new byte[] { 21, 22, 24 }, new byte[] { data[44], data[44 + period], data[44 + 2 * period] });
		assertEquals(app.getString(R.string.saved_successfully, app.getString(R.string.app_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The saved file becomes row 0 of the stored audio_list.
		assertEquals(saved.getPath(), RecorderUtils.loadMap(app, "audio_list").get(0));
	}

	@Test
	public void unsupportedFormatShowsItsMessage() {
		RecorderUtils.putStringPref(app, "rec_folder_sdcard", folder.getPath());
		RecorderUtils.putStringPref(app, "key_output_format", "2");
		// AudioRecord refuses this rate, as a device refuses a setting it cannot record.
		RecorderUtils.putStringPref(app, "key_pcm_sample_rate", "1000");
		SoundRecorderActivity activity = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
		activity.findViewById(R.id.record_button).performClick();
		ServiceController<RecordService> controller = Robolectric
				.buildService(RecordService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		// The refusal is seen during the start command itself, so the state is already ERROR here.
		assertEquals(RecorderState.ERROR, controller.get().recorder.getState());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// After 100 ms of looper time the service has stopped itself. Destroying it lets the
		// activity show the error and reset its controls.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		ShadowLooper.idleMainLooper();

		// The description says Mono because key_stereo is left unset in this test.
		String message = app.getString(R.string.format_not_supported, "1000 Hz, PCM, Mono");
		boolean shown = false;
		// Other dialogs may have been shown after this one, so every dialog shown is searched
		// rather than only the latest.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown |= dialog instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
		}
		assertTrue(shown);
		// After the error the record button shows its idle label again.
		assertEquals(app.getString(R.string.record),
				((TextView) activity.findViewById(R.id.record_button)).getText().toString());
	}

	@Test
	public void joinRules() throws Exception {
		RecorderUtils.putStringPref(app, "rec_folder_sdcard", folder.getPath());
		SoundRecorderActivity activity = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();

		// Two AAC segments of 5 and 3 frames join into one MP4 of 8 frames.
		writeAacMp4(new File(folder, "mRecTmpFile0.mp4"), 5);
		writeAacMp4(new File(folder, "mRecTmpFile1.mp4"), 3);
		File joined = new File(folder, "joined.mp4");
		saveAs(activity, joined);
		assertFalse(new File(folder, "mRecTmpFile0.mp4").exists());
		assertFalse(new File(folder, "mRecTmpFile1.mp4").exists());
		// The joined file is read back: 8 samples are the 5 + 3 frames, and the duration is 8 ×
		// 1024 in units of a 44100 timescale.
		Movie movie = MovieCreator.build(joined.getPath());
		Track track = movie.getTracks().get(0);
		assertEquals("soun", track.getHandler());
		assertEquals(8, track.getSamples().size());
		assertEquals(8 * 1024, track.getDuration());
		assertEquals(44100, track.getTrackMetaData().getTimescale());
		track.close();

		// One segment is moved into place as it is.
		byte[] segment = { 1, 2, 3, 4, 5 };
		Files.write(new File(folder, "mRecTmpFile0.3gp").toPath(), segment);
		File single = new File(folder, "single.3gp");
		saveAs(activity, single);
		// With only one segment, its bytes arrive unchanged under the final name and the temporary
		// file is gone.
		assertArrayEquals(segment, Files.readAllBytes(single.toPath()));
		assertFalse(new File(folder, "mRecTmpFile0.3gp").exists());
	}

	@Test
	public void folderDialog() throws Exception {
		// With no folder stored, the record tap must ask for a folder before any service starts.
		RecorderUtils.removeDefaultPrefKeys(app, new String[] { "rec_folder_sdcard" });
		SoundRecorderActivity activity = Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();

		activity.findViewById(R.id.record_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedService());
		// A path of spaces only is refused: nothing is stored and recording does not start.
		folderField(dialog).setText("  ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(RecorderUtils.getStringPref(app, "rec_folder_sdcard", null));
		assertNull(shadowOf(activity).getNextStartedService());

		// A folder that cannot be written is not taken, also where no SD card folder is offered.
		Robolectric.setupContentProvider(WritableMediaStore.class, "media");
		// plain is a regular file, so plain/sub cannot be created as a folder.
		File plain = new File(folder, "plain");
		assertTrue(plain.createNewFile());
		activity.findViewById(R.id.record_button).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		folderField(dialog).setText(plain.getPath() + "/sub");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(RecorderUtils.getStringPref(app, "rec_folder_sdcard", null));
		assertNull(shadowOf(activity).getNextStartedService());

		activity.findViewById(R.id.record_button).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Mine does not exist yet. Once accepted, it is stored and recording starts at once with
		// it as tmpdir.
		String written = new File(folder, "Mine").getPath();
		folderField(dialog).setText(written);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(written, RecorderUtils.getStringPref(app, "rec_folder_sdcard", null));
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(RecordService.class.getName(), start.getComponent().getClassName());
		assertEquals(written, start.getStringExtra("tmpdir"));
	}

	/**
	 * The dialog's view is a layout whose child at index 1 is the path field.
	 */
	private static EditText folderField(AlertDialog dialog) {
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		return (EditText) layout.getChildAt(1);
	}

	// Finishes as the "finished" broadcast does, with the final path that recording saved.
	private void saveAs(SoundRecorderActivity activity, File target) {
		// The final path goes under key 0 of the rec_filepath map. The broadcast is limited to
		// this package, and idling the looper delivers it and posts the result of the join, which
		// the inline AsyncTask executor has already run.
		HashMap<Integer, String> path = new HashMap<Integer, String>();
		path.put(0, target.getPath());
		RecorderUtils.saveMap(path, app, "rec_filepath");
		app.sendBroadcast(new Intent("valvorio.RECORDER").putExtra("finished", true).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertTrue(target.isFile());
	}

	// An MP4 with one AAC track of the given number of 1024-sample frames at 44100 Hz, mono.
	private static void writeAacMp4(File file, int frames) throws Exception {
		ByteArrayOutputStream adts = new ByteArrayOutputStream();
		// Each frame is 17 bytes: a 7-byte header followed by 10 zero payload bytes. The header's
		// length field is filled from this value by the shifts below.
		int length = 7 + 10;
		for (int i = 0; i < frames; i++) {
			adts.write(new byte[] { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
					(byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC });
			adts.write(new byte[10]);
		}
		// AACTrackImpl parses the frames from memory, and DefaultMp4Builder writes them as a
		// one-track MP4 through the file's channel.
		Movie movie = new Movie();
		movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
		try (FileOutputStream out = new FileOutputStream(file)) {
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		}
	}

	// Calls the position listener as the platform does after each notification period.
	private static void deliverPeriods(AudioRecord record, int count) {
		for (int i = 0; i < count; i++) {
			// postEventFromNative is private and static, so it is called by reflection; it takes
			// the AudioRecord wrapped in a WeakReference.
			ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<AudioRecord>(record)),
					ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
					ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
		}
		// Idling the looper runs the listener callbacks posted by the calls above.
		ShadowLooper.idleMainLooper();
	}

	private static int readIntLE(File file, int offset) throws Exception {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(offset);
			// readInt reads big-endian, while WAV header fields are little-endian, so the bytes
			// are reversed.
			return Integer.reverseBytes(in.readInt());
		}
	}
}
