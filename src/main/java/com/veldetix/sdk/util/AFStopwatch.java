/*
 * A startTime of 0 marks a stopwatch that was never started, and a stopTime of 0 one still
 * running.
 */
package com.veldetix.sdk.util;

/**
 * Measures the time between start() and stop() in milliseconds.
 */
public class AFStopwatch {
	private long startTime = 0;
	private long stopTime = 0;

	public void start() {
		this.startTime = System.currentTimeMillis();
		this.stopTime = 0;
	}

	public void stop() {
		// A stop before any start is ignored.
		if (this.startTime != 0) {
			this.stopTime = System.currentTimeMillis();
		}
	}

	public long getElapsedTime() {
		if (this.startTime == 0) {
			return 0;
		}
		// Running, it gives now minus start; stopped at 1250 after a start at 1000, it gives 250.
		return (this.stopTime == 0 ? System.currentTimeMillis() : this.stopTime) - this.startTime;
	}
}
