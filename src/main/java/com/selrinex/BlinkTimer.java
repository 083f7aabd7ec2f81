/*
 * Repeats the given tick on the main looper every 500 ms by reposting one Runnable while a running
 * flag is set; start and stop only flip the flag and post or remove that Runnable. The loop reads
 * the flag on the main thread and the field is not volatile, so start and stop belong on that
 * thread too.
 */
package com.selrinex;

import android.os.Handler;
import android.os.Looper;

/**
 * BlinkTimer runs a tick on the main thread every half second between start() and stop(). One
 * on/off cycle of a blinking view takes two ticks, so a paused time blinks once a second.
 */
public class BlinkTimer {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	/**
	 * A single shared Runnable, so removeCallbacks in stop finds every pending post.
	 */
	private final Runnable loop = new Runnable() {
		public void run() {
			// A loop already taken off the queue when stop ran sees running false and ends.
			if (running) {
				tick.run();
				// The tick may have called stop(), so the next one is posted only if still running.
				if (running) {
					handler.postDelayed(this, PERIOD_MILLIS);
				}
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking, the first tick one period from now. Calling it while running changes nothing,
	 * so there is never a second loop.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	/** Cancels any pending tick; safe when not running. Views are left as they are. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
