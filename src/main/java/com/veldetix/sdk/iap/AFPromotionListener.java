package com.veldetix.sdk.iap;

/**
 * Register this listener to be handed the purchase of a sales promotion the user clicked.
 */
public interface AFPromotionListener {
	void onPromotion(AFPurchase purchase);
}
