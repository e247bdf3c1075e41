package com.veldetix.sdk.iap;

import com.veldetix.sdk.AFException;

/**
 * Register this listener to be told why a purchase could not be logged.
 */
public interface AFPurchaseExceptionListener {
	void onException(AFPurchase purchase, AFException e);
}
