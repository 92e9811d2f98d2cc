/*
 * Keeps a chain going in which each run calls the runnable and then posts itself again. The
 * running flag only stops start from posting a second chain.
 */
package com.brameto.lagukoesplusoffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every half second on the main thread between start() and stop(). */
public class TitleBlinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	public TitleBlinker(final Runnable runnable) {
		blink = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Posting again after the call keeps the loop alive; stop() ends it by removing
				// the post that is pending.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// Without this guard, a second start() would queue a second chain and double the pace.
		if (!running) {
			running = true;
			handler.postDelayed(blink, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(blink);
	}
}
