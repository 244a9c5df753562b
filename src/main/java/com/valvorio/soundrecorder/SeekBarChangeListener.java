/*
 * Sends the seek bar's position to PlayService when the user lets go of the thumb. Dragging alone
 * sends nothing.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;
import android.widget.SeekBar;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	
	final PlayerStatusReceiver receiver;
	
	SeekBarChangeListener(PlayerStatusReceiver playerStatusReceiver) {
		receiver = playerStatusReceiver;
	}

    @Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
    }

    @Override
	public void onStartTrackingTouch(final SeekBar seekBar) {	
    }

    @Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
    	try {
	    	// No seek is sent unless AppState.playing is true, so moving the bar while stopped has
	    	// no effect on playback.
	    	if (AppState.playing) {
	            final Intent seekIntent = new Intent(
	            		receiver.activity, PlayService.class);
	            seekIntent.putExtra("seek", true);
	            // Integer division by ten, so progress 12345 sends 1234. Any exception while
	            // starting the service is ignored.
	            seekIntent.putExtra("seek_value", seekBar.getProgress() / 10);
	            receiver.activity.startService(seekIntent);
	    	}
    	} catch (final Exception e) {
    	}
    }
}
