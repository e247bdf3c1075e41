/*
 * Deprecated facade that delegates to VeldeTix. Global settings and notification helpers call
 * VeldeTix static methods, while loading, showing, cancelling, closing and cache clearing use the
 * instance from VeldeTix.getInstance(parentActivity). sharedAdView keeps one shared view and, on
 * every call, rebinds it to the given activity and fetches the VeldeTix instance again. The public
 * constructors create separate wrappers in the same way. An API key is applied only when it is
 * non-empty.
 */
package com.veldetix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.etc.AFGlobal;

/**
 * フレスカの広告を表示するためのクラスです。<br>
 * <p>
 */
@Deprecated
@SuppressLint("ViewConstructor")
public class VeldeTixView {

	private Activity parentActivity;

	private VeldeTix veldeTix = null;

	/**
	 * Created by the first sharedAdView call and returned by later calls.
	 */
	private static VeldeTixView instance;

	@Deprecated
	public static int SLOT_TYPE_DEFAULT = 1;

	@Deprecated
	public static int SLOT_TYPE_AD_ONLY = 2;

	public static VeldeTixView sharedAdView(Activity parentActivity) {
		return sharedAdView(parentActivity, null);
	}

	public static VeldeTixView sharedAdView(Activity parentActivity, String apiKey) {
		if (instance == null) {
			instance = new VeldeTixView(parentActivity, apiKey);
		}

		// The constructor already did this on the first call; for later calls it switches the
		// shared view to the latest activity.
		instance.parentActivity = parentActivity;
		instance.veldeTix = VeldeTix.getInstance(parentActivity);

		// A null or empty key leaves any earlier key in place.
		if(apiKey != null && apiKey.length() != 0)
			VeldeTix.setApiKey(apiKey);

		return instance;
	}

	public VeldeTixView(Activity parentActivity) {
		this(parentActivity, null);
	}

	public VeldeTixView(Activity parentActivity, String apiKey) {
		this.parentActivity = parentActivity;
		this.veldeTix = VeldeTix.getInstance(parentActivity);

		if(apiKey != null && apiKey.length() != 0)
			VeldeTix.setApiKey(apiKey);
	}

	@Deprecated
	public void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
		VeldeTix.setIsInAppPurchasedUser(isInAppPurchasedUser);
	}

	public void setInAppPurchaseCount(int count) {
		VeldeTix.setInAppPurchaseCount(count);
	}

	public int getTimeoutInterval() {
		return VeldeTix.getTimeoutInterval();
	}

	public void setTimeoutInterval(int timeoutInterval) {
		VeldeTix.setTimeoutInterval(timeoutInterval);
	}

	public void setPrintTestDeviceId(boolean isPrinting) {
		veldeTix.setPrintTestDeviceId(isPrinting);
	}

	public void setCustomParameter(int key, boolean value) {
		VeldeTix.setCustomParameter(key, value);
	}

	public void setCustomParameter(int key, int value) {
		VeldeTix.setCustomParameter(key, value);
	}

	public void setPushRegistrationId(String registrationId) {
		VeldeTix.setPushRegistrationId(registrationId);
	}

	/**
	 * Static, so it can be called before any view exists.
	 */
	public static void handlePushRegistration(String registrationId) {
		VeldeTix.handlePushRegistration(registrationId);
	}

	public void clearCache() {
		veldeTix.clearCache();
	}

	/**
	 * プッシュ通知のIntendであるかを判別します。
	 * Intendがフレスカのプッシュ通知であればtrueを、そうでなければfalseを返します。
	 * @param intent
	 * @return
	 */
	public static boolean isFrescaNotification(Intent intent) {
		return VeldeTix.isFrescaNotification(intent);
	}

	/**
	 * 通知を表示します。
	 * @param context
	 * @param intent
	 * @param targetClass
	 * @param title
	 * @param iconResId
	 * @param when
	 */
	public static void showNotification(Context context, Intent intent,
			Class<?> targetClass, String title, int iconResId, long when) {
		VeldeTix.showNotification(context, intent, targetClass, title, iconResId, when);
	}

	/**
	 * 通知を生成します。
	 * @param context
	 * @param intent
	 * @param targetClass
	 * @param title
	 * @param iconResId
	 * @param when
	 * @return
	 */
	@SuppressLint("NewApi")
	public static Notification generateNotification(Context context, Intent intent,
			Class<?> targetClass, String title, int iconResId, long when) {
		return VeldeTix.generateNotification(context, intent, targetClass, title, iconResId, when);
	}

	public String getTestDeviceId() {
		DeviceInfo di = DeviceInfo.sharedDevcie();
		// Device data is fetched only when uniqueId is still null; if that fetch fails, the result
		// can still be null. parentActivity must be non-null here.
		if (di.uniqueId == null) {
			try {
				di.fetchData(parentActivity.getApplicationContext());
			} catch(Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
		}
		return di.uniqueId;
	}

	public void startSession() {
		veldeTix.startSession();
	}

	public void loadAd() {
		veldeTix.load();
	}

	public void loadAd(int adSlotType) {
		veldeTix.load(adSlotType);
	}

	public void showAd() {
		veldeTix.show();
	}

	public void cancel() {
		veldeTix.cancel();
	}

	public boolean isUserClickedAd() {
		// Reads static VeldeTix state about the default view, not state of this wrapper.
		return VeldeTix.isUserClickedDefaultView();
	}

	public void closeAd() {
		veldeTix.closeDefaultView();
	}

	@Deprecated
	public int getVisibility() {
		return veldeTix.getDefaultViewVisibility();
	}
}
