package com.veldetix.sdk;

/**
 * Register this listener to notify exception occurrences.
 */
public interface AFExceptionListener {

	/**
	 * An exception has occurred.
	 * 
	 * @param e the caught exception.
	 */
	void onExceptionCaught(AFException e);
}
