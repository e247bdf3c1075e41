package com.veldetix.sdk;

/**
 * Register this listener to be notified when loading starts.
 */
public interface AFLoadListener {

  /**
   * Occurs when loading starts.
   */
	void onStart();
}
