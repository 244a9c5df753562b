/*
 * Runnable that refreshes playback every 100 ms on the service handler and stops the service once
 * a stop is requested.
 */
package com.valvorio.soundrecorder;

class PlayTicker implements Runnable {

	final PlayService service;

	PlayTicker(PlayService ps) {
		service = ps;
	}

	@Override
	public void run() {
		try {
			service.updatePlayback(false);
			// The next tick is queued before the stop check, so it is queued even on the pass that
			// calls stopSelf.
			service.handler.postDelayed(this, 100);
			if (service.stopRequested) {
				service.stopSelf();
			}
		} catch (Exception e) { service.stopPlayback(); }
	}

}
