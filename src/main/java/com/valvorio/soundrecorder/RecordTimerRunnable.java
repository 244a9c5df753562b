/*
 * Recording ticker that reruns every 40 ms on the service handler. It computes elapsed time from
 * uptime, broadcasts it with the current amplitude to this app's package, and refreshes the
 * ongoing notification every fourth tick. It reads and writes the service's timing and status
 * fields. It stops the service when the error flag is set, and any exception stops the recording.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;
import android.os.SystemClock;

class RecordTimerRunnable implements Runnable {
	
	final RecordService service;
	int notifyCounter;
	
	RecordTimerRunnable(RecordService recordService) {
		service = recordService;
		notifyCounter = 0;
	}

	@Override
	public void run() {
		try {
			// Elapsed time is current uptime plus pauseStart minus startTime.
			service.accumulatedTime = SystemClock.uptimeMillis() + service.pauseStart
					- service.startTime;
			service.currentElapsed = service.accumulatedTime;
			// Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, so seconds 5 and minutes 2,
			// shown as "01:02:05"; under an hour only "mm:ss" is kept.
			int elapsedSec = (int) (service.currentElapsed / 1000);
			int elapsedMin = elapsedSec / 60;
			int elapsedHrs = elapsedMin / 60;
			elapsedSec = elapsedSec % 60;
			elapsedMin = elapsedMin % 60;
			service.pendingStatus = String.format("%02d", elapsedMin) + ":"
					+ String.format("%02d", elapsedSec);
			if (elapsedHrs > 0) {
				service.pendingStatus = String.format("%02d", elapsedHrs) + ":"
						+ String.format("%02d", elapsedMin) + ":"
						+ String.format("%02d", elapsedSec);
			}
			Intent broadcastIntent = new Intent("valvorio.RECORDER")
					.putExtra("time", service.pendingStatus);
			broadcastIntent.putExtra("ampl", service.recorder.getAmplitude());

			// Limiting the broadcast to this package keeps it from being delivered to other apps.
			broadcastIntent.setPackage("com.valvorio.soundrecorder");

			service.sendBroadcast(broadcastIntent);

			if (service.showNotification) {
				// The counter is compared before it is incremented: ticks at counter 0, 1 and 2
				// are skipped, and the tick at 3 updates and resets it. That gives one
				// notification update about every 160 ms.
				if (notifyCounter++ > 2) {
					service.notification = RecorderUtils.setLatestEventInfo(service, service.notification, service.title, service.statusText
							+ "(" + service.pendingStatus + ")",
							service.pendingIntent);

					service.notificationManager.notify(12345, service.notification);
					notifyCounter = 0;
				}
			}
			
			service.handler.postDelayed(this, 40);
			if (service.hadError) {
				service.stopSelf();
			}
		} catch (Exception e) { service.stopRecording(); }
	}

}
