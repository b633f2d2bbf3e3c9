/*
 * Keeps one self-reposting Runnable on a main-looper Handler. The running flag both guards start()
 * and stops an already queued tick from scheduling itself again.
 */
package com.mivorio.dev625086.app648218;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop(); the screens
 * use it to blink the current-time view while playback is stopped or paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				// The first run comes one interval after start(), not at once: starting at 0 runs
				// the task at 500, 1000, 1500 ms and so on.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * A second start() while running does not add a second tick.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
