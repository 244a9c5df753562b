/*
 * Background playback service driven entirely by start intents. Each command either seeks, toggles
 * pause or loads a track. Loading reads the path from the saved map and prepares the MediaPlayer
 * asynchronously. onPrepared then starts playback and posts PlayTicker on the main-looper handler
 * after 100 ms. Completion moves through the saved row list. Errors, failed commands and the end
 * of the list all lead to stopPlayback, which releases the player, broadcasts "finished" once and
 * stops the service. Flags in AppState tell the UI and later commands whether a track is prepared,
 * paused or playing.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;

import org.acra.ACRA;

/**
 * Plays entry 0 of the saved "audio_file_location" map and reports progress on "valvorio.PLAYER".
 * A command with "extras" starts that entry, or pauses and resumes a loaded track unless
 * "new_start" is set; a command with "seek" moves the position. Positions and durations go out in
 * tenths of a second, the seek bar's unit.
 */
@SuppressLint("UseSparseArrays")
public class PlayService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * A main-looper handler, so the ticker runs on the main thread whichever thread posts it.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	// Set at the end of the last track; PlayTicker then stops the service.
	boolean stopRequested;
	private MediaPlayer player;
	private Runnable ticker = new PlayTicker(this);
	/**
	 * Counts failed commands. Only the first three are reported, but every failure still stops
	 * playback.
	 */
	private int errorCount;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null) {
				// A seek is checked first, so an intent that carries both seek and extras only
				// seeks.
				if (intent.getBooleanExtra("seek", false)) {
					seekPlayback(intent.getBooleanExtra("rewind_forward", false),
							intent.getIntExtra("seek_value", 0));
				} else if (intent.hasExtra("extras")) {
					// Toggling pause needs a prepared player. While a track is still preparing, or
					// when new_start is set, the track is loaded from scratch.
					if (player != null && AppState.playerPrepared
							&& !intent.getBooleanExtra("new_start", false)) {
						togglePause();
					} else {
						startPlayback();
					}
				}
			}
			// A command that leaves nothing loaded (a seek, a null intent) ends the service.
			if (player == null) {
				stopPlayback();
			}
		} catch (Exception e) {
			if (errorCount++ < 3) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
			// Any failure ends playback, so the UI receives "finished" instead of waiting on a
			// half-built player.
			stopPlayback();
		}
		// A killed player is not restarted: it would come back with nothing loaded.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Covers the system destroying the service. The player is released and the UI is told,
		// unless stopPlayback already did both.
		endPlayback();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sends the position, and with setDuration also the duration and the "prepared" flag. The
	 * duration is kept in AppState for RecordingInfoTask, which restores the labels on resume.
	 */
	final void updatePlayback(boolean setDuration) {
		Intent intent = new Intent("valvorio.PLAYER");
		if (setDuration) {
			// Clamped at 0 because getDuration reports a negative value when the duration is
			// unknown.
			int duration = Math.max(0, player.getDuration());
			AppState.durationText = RecorderUtils.formatDuration(String.valueOf(duration));
			// Milliseconds become tenths of a second: 95,400 ms gives 954.
			AppState.durationTenths = duration / 100;
			intent.putExtra("prepared", true);
			intent.putExtra("setAudioDuration", true);
			intent.putExtra("audioDuration", AppState.durationText);
			intent.putExtra("cDuration", AppState.durationTenths);
		}
		int position = Math.max(0, player.getCurrentPosition());
		intent.putExtra("currentTime", RecorderUtils.formatDuration(String.valueOf(position)));
		intent.putExtra("cPosition", position / 100);
		// Addressing the broadcast to this app's package keeps it from reaching other apps.
		intent.setPackage("com.valvorio.soundrecorder");
		sendBroadcast(intent);
	}

	final void stopPlayback() {
		endPlayback();
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that releasePlayer has already replaced are ignored.
		if (mp != player) {
			return;
		}
		try {
			AppState.playerPrepared = true;
			AppState.paused = false;
			player.start();
			updatePlayback(true);
			// Removing the ticker first keeps two ticker chains from running when a new track
			// prepares while an old tick is still queued.
			handler.removeCallbacks(ticker);
			handler.postDelayed(ticker, 100);
		} catch (Exception e) {
			stopPlayback();
		}
	}

	/**
	 * At the end of a track the next row of "audio_list" plays. After the last one the ticker
	 * sends a final position and stops the service.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		try {
			if (!playNext()) {
				stopRequested = true;
			}
		} catch (Exception e) {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		stopPlayback();
		return true;
	}

	private void startPlayback() throws Exception {
		// Drops any previous player and its ticker before making a new one, so only one player
		// exists at a time.
		releasePlayer();
		stopRequested = false;
		// Set before preparing, so a failure during preparation still leads endPlayback to send
		// "finished".
		AppState.playing = true;

		// Entry 0 holds the path or URL chosen by the caller. If the map is missing, the exception
		// ends the command through the catch in onStartCommand.
		String location = RecorderUtils.loadMap(this, "audio_file_location").get(0);
		int source = RecorderUtils.getIntPref(this, "audio_source", 0);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// 0 and 10 are local files (10 a Drive file downloaded first); 1 streams the Drive download
		// URL with the token TokenFetchThread saved.
		if (source == 1) {
			String token = null;
			try {
				token = RecorderUtils.loadMap(this, "token").get(0);
			} catch (Exception e) {
			}
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + (token == null ? "" : token));
			player.setDataSource(this, Uri.parse(location), headers);
		} else {
			player.setDataSource(location);
		}
		// Asynchronous, so the command returns at once and playback begins in onPrepared.
		player.prepareAsync();
	}

	private void togglePause() {
		if (player.isPlaying()) {
			player.pause();
			AppState.paused = true;
		} else {
			// Also restarts a track that has ended while the service was stopping.
			player.start();
			AppState.paused = false;
			stopRequested = false;
		}
	}

	/**
	 * With rewindForward the position moves by seconds, otherwise it goes to seconds; either way
	 * it stays within the track. The ticker reports the new position.
	 */
	private void seekPlayback(boolean rewindForward, int seconds) {
		if (player == null || !AppState.playerPrepared) {
			return;
		}
		// Seconds become milliseconds. For example, a rewind of -10 s from 25,000 ms lands at
		// 15,000, and a target past the end is held at the duration.
		int position = seconds * 1000;
		if (rewindForward) {
			position += player.getCurrentPosition();
		}
		position = Math.max(0, Math.min(position, player.getDuration()));
		player.seekTo(position);
	}

	/**
	 * Moves AppState.selectedRow to the next row of "audio_list" and plays it. A downloaded Drive
	 * file (source 10) has no local next entry, so it ends the playback.
	 */
	private boolean playNext() throws Exception {
		if (RecorderUtils.getIntPref(this, "audio_source", 0) == 10) {
			return false;
		}
		HashMap<Integer, String> rows = RecorderUtils.loadMap(this, "audio_list");
		// If there is no row after the current one, the list is finished.
		if (rows == null || rows.get(AppState.selectedRow + 1) == null) {
			return false;
		}
		AppState.selectedRow++;
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(0, rows.get(AppState.selectedRow));
		// Written back so that startPlayback, which always reads entry 0 of this map, picks up the
		// next file.
		RecorderUtils.saveMap(map, this, "audio_file_location");
		startPlayback();

		Intent intent = new Intent("valvorio.PLAYER");
		intent.putExtra("nextInPlayList", true);
		intent.setPackage("com.valvorio.soundrecorder");
		sendBroadcast(intent);
		return true;
	}

	private void releasePlayer() {
		handler.removeCallbacks(ticker);
		if (player != null) {
			try {
				player.release();
			} catch (Exception e) {
			}
			// Nulling the field makes later callbacks from the released player fail the mp !=
			// player checks.
			player = null;
		}
		// Cleared together with the player, so the next command loads a track afresh instead of
		// toggling pause.
		AppState.playerPrepared = false;
		AppState.paused = false;
	}

	/**
	 * Releases the player and, once per playback, sends "finished", which resets the seek bar, the
	 * labels and the play icon.
	 */
	private void endPlayback() {
		releasePlayer();
		if (AppState.playing) {
			AppState.playing = false;
			Intent intent = new Intent("valvorio.PLAYER");
			intent.putExtra("finished", true);
			intent.setPackage("com.valvorio.soundrecorder");
			sendBroadcast(intent);
		}
	}

}
