/*
 * Holds the SDK's process-wide listeners in static fields and the hooks that other parts call on
 * session, user, logic and push events. Every listener starts as null, and a setter replaces the
 * previous one, so passing null removes it. onExceptionCaught and onStartLoad forward to their
 * listener only when one is set; the promotion, reward-claim and content-request listeners are
 * only stored and handed out through getters. The other hooks call into the request, purchase,
 * push, reward and config managers in a fixed order.
 */
package com.veldetix.sdk.etc;

import android.content.Context;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFExceptionListener;
import com.veldetix.sdk.AFLoadListener;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardClaimListener;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

/**
 * The SDK's shared types, listeners and the hooks that join its parts.
 */
public class AFGlobal {

	public enum OS_TYPE {
		INVALID, ANDROID, IOS,
	}

	public enum NETWORK_STATUS {
		NONE, WI_FI, MOBILE,
	}

	public enum DEFAULT_VIEW_TYPE {
		INVALID, NATIVE, WEB, DEEP_LINK, NO_MESSAGE,
	}

	private static AFExceptionListener exceptionListener = null;
	private static AFLoadListener loadListener = null;
	private static AFPromotionListener promotionListener = null;
	private static AFRewardClaimListener rewardClaimListener = null;
	private static AFContentRequestListener contentRequestListener = null;

	public static void setExceptionListener(AFExceptionListener listener) {
		exceptionListener = listener;
	}

	public static void onExceptionCaught(AFException e) {
		// The exception is logged even when no listener is registered.
		AFLogger.d("onExceptionCaught: " + e.getMessage());
		if (exceptionListener != null) {
			exceptionListener.onExceptionCaught(e);
		}
	}

	public static void setLoadListener(AFLoadListener listener) {
		loadListener = listener;
	}

	public static void onStartLoad() {
		if (loadListener != null) {
			loadListener.onStart();
		}
	}

	public static void setPromotionListener(AFPromotionListener listener) {
		promotionListener = listener;
	}

	public static AFPromotionListener getPromotionListener() {
		return promotionListener;
	}

	public static void setRewardClaimListener(AFRewardClaimListener listener) {
		rewardClaimListener = listener;
	}

	public static AFRewardClaimListener getRewarClaimListener() {
		return rewardClaimListener;
	}

	public static void setContentRequestListener(AFContentRequestListener listener) {
		contentRequestListener = listener;
	}

	public static AFContentRequestListener getContentRequestListener() {
		return contentRequestListener;
	}

	/**
	 * Clears the purchase manager's retry state at session start, before onFinishSession may start
	 * the purchase request.
	 */
	public static void onStartSession() {
		AFPurchaseManager.getInstance().resetRetry();
	}

	/**
	 * Called on the network thread after the session response: sends what waited for a session.
	 */
	public static void onFinishSession() {
		AFRequestManager.getInstance().sendQueuedRequests();

		// Purchase sending starts only when the purchase manager holds pending items.
		if (!AFPurchaseManager.getInstance().isEmpty()) {
			AFPurchaseManager.getInstance().startRequest();
		}

		// With a registration id present, any pending registration request is cancelled before a
		// new one is asked for.
		if (AFPushManager.hastPushRegistrationId()) {
			AFPushManager.getInstance().cancelRegistrationRequest();
			AFPushManager.getInstance().requestRegistration();
		}

		Context context = AFActivityManager.getInstance().getApplicationContext();
		// Reward items are checked only once an application context is known; without one the step
		// is skipped.
		if (context != null) {
			AFRewardManager.checkRewardItems(context, false, true);
		}
	}

	public static void onLogicValueChanged() {
		AFRequestManager.getInstance().clearCacheByLogics();
	}

	/**
	 * Runs in this order: clears the caches, stops the custom-parameter timer, initializes the
	 * parameters again, and requests sign-in last.
	 */
	public static void onUserChanged() {
		AFRequestManager.getInstance().clearCacheByUserChanging();
		AFConfig.stopCustomParameterTimer();
		AFConfig.initializeCustomParameters();
		AFRequestManager.getInstance().requestUserSignIn();
	}

	/**
	 * Same cancel-then-request step that onFinishSession uses for push, but without checking for a
	 * registration id.
	 */
	public static void onPushRegistrationChanged() {
		AFPushManager.getInstance().cancelRegistrationRequest();
		AFPushManager.getInstance().requestRegistration();
	}
}
