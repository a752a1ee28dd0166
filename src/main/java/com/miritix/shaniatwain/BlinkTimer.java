package com.miritix.shaniatwain;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread while started, for something that blinks.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Rescheduled after the action runs, so each interval counts from the end of the
				// action.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Runs the action now and every half second after, until stop(); starting again restarts it. */
	public void start() {
		// Removing the pending tick first keeps a second start() from running two chains of ticks.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
