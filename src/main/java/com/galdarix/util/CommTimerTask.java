package com.galdarix.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's periodic tasks: each is an anonymous subclass overriding run(), scheduled with
 * Timer.schedule(task, 0, period) and stopped with cancel(). A task scheduled with its own
 * schedule(delay, period) runs on a Timer of its own, which cancel() ends with it.
 */
public abstract class CommTimerTask extends TimerTask {

	private Timer timer = null;

	public void schedule(long delay, long period) {
		// A TimerTask can be scheduled only once; a second call throws IllegalStateException.
		timer = new Timer();
		timer.schedule(this, delay, period);
	}

	@Override
	public boolean cancel() {
		// Null when the task runs on an outside Timer; only the task is cancelled then and that
		// Timer keeps running.
		if (timer != null) {
			timer.cancel();
		}
		return super.cancel();
	}
}
