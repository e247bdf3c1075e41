/*
 * Runs one delayed TimerTask at a time. start cancels any earlier timer and schedules the task
 * once on a new Timer, and stop cancels and drops both.
 */
package com.veldetix.sdk.util;

import java.util.Timer;
import java.util.TimerTask;

public class AFTimer {
	private Timer timer = null;
	private TimerTask timerTask = null;
	public void start(long delay, TimerTask task) {
		// A negative delay returns at once and leaves any running timer as it is.
		if (delay < 0) return;
		stop();
		// A cancelled Timer cannot schedule again, so each start creates a new one. The task must
		// also be a fresh instance, because Timer.schedule rejects a task that was already
		// scheduled or cancelled.
		timer = new Timer();
		timerTask = task;
		timer.schedule(timerTask, delay);
	}
	public void stop() {
		if (timer != null && timerTask != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			timerTask = null;
		}
	}
	public boolean isRunning() {
		// This stays true after the task has run, until stop() is called.
		return (timer != null);
	}
}
