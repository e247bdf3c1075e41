/*
 * Keeps the signed-in user's ID and user type in one lazily created, process-wide instance, and
 * persists them to shared preferences. Each sign-in or sign-out goes through setUserId under the
 * AFUserProfile class lock. That method compares the old and new ID, stores the new one, writes
 * both values through saveUserIdValues, and calls AFGlobal.onUserChanged only when the ID string
 * actually changed. loadUserIdValues restores both values from preferences, and getUserKey derives
 * per-user preference key names from the current ID.
 */
package com.veldetix.ads;

import android.content.Context;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUserType;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;

/**
 * ユーザ特定に必要なユーザIDを保持するクラスです。
 *
 */
public class AFUserProfile {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AFUserProfile instance = null;
	
	private String deviceMarketAppId;
	private String deviceId;

	/**
	 * A null value means signed out; sign-in, sign-out and getUserId all access it under the
	 * AFUserProfile class lock.
	 */
	private String userId;
	/**
	 * Set by userSignIn or loadUserIdValues. saveUserIdValues calls getType() on it, so one of
	 * those must run before the first userSignOut.
	 */
	private AFUserType userType;

	private static final String FRESCA_USER_ID_KEY = "fresca_current_user_id";
	private static final String FRESCA_USER_TYPE_KEY = "fresca_current_user_type";

	// シングルトン
	public static synchronized AFUserProfile getInstance() {
		// The method is static synchronized, so concurrent first calls cannot create two
		// instances.
		if (instance == null) {
			instance = new AFUserProfile();
		}
		return instance;
	}
	
	public String getDeviceMarketAppId() {
		return deviceMarketAppId;
	}

	public void setDeviceMarketAppId(String deviceMarketAppId) {
		this.deviceMarketAppId = deviceMarketAppId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void userSignIn(String userId) {
		// Defaults to AFUserType.USER, the only type for which isSignedIn can return true.
		userSignIn(userId, AFUserType.USER);
	}

	public void userSignIn(String userId, AFUserType userType) {
		synchronized (AFUserProfile.class) {
			// The type is assigned before setUserId, so the save inside setUserId stores the new
			// type together with the new ID.
			this.userType = userType;
			setUserId(userId);
		}
	}

	public void userSignOut() {
		synchronized (AFUserProfile.class) {
			// Only the ID is cleared; userType keeps its last value and is saved again.
			setUserId(null);
		}
	}

	public String getUserId() {
		synchronized (AFUserProfile.class) {
			return this.userId;
		}
	}

	/**
	 * For example, key "coupon" with user "u1" gives "coupon:u1"; when signed out it gives
	 * "coupon" unchanged.
	 */
	public String getUserKey(String key) {
		String userId = getUserId();
		if(userId != null) {
			return key + ":" + userId;
		} else {
			return key;
		}
	}

	private void setUserId(String userId) {
		synchronized (AFUserProfile.class) {
			String currentId = this.userId;
			// Both sides map null to "null" so compareTo never sees null; as a result, a literal
			// "null" ID is treated the same as signed out.
			if (currentId == null) {
				currentId = "null";
			}
			String newId = userId;
			if (newId == null) {
				newId = "null";
			}
			boolean changed = currentId.compareTo(newId) != 0;
			this.userId = userId;
			// Values are saved even when the ID did not change; only the notification depends on
			// changed.
			saveUserIdValues();
			if (changed) {
				AFGlobal.onUserChanged();
			}
		}
	}

	private void saveUserIdValues() {
		String userId = getUserId();
		// Null, empty and "null" are all stored as the "null" marker, which loadUserIdValues turns
		// back into null.
		if (userId == null || userId.length() == 0 || userId.equals("null")) {
			// プリファレンスからゲットしたときにnullとなるような文字列を入れる。
			userId = "null";
		}
		Context context = AFActivityManager.getInstance()
				.getApplicationContext();
		AFSharedPreference.putString(context, FRESCA_USER_ID_KEY, userId);
		AFSharedPreference.putInt(context, FRESCA_USER_TYPE_KEY,
				userType.getType());
		AFLogger.d("saveUserIdValues: " + userId);
	}

	public void loadUserIdValues() {
		Context context = AFActivityManager.getInstance()
				.getApplicationContext();
		String userId = AFSharedPreference.getString(context,
				FRESCA_USER_ID_KEY);
		// This reverses the saving rule: a stored empty string or "null" loads as signed out.
		if (userId == null || userId.length() == 0 || userId.equals("null")) {
			userId = null;
		}
		this.userId = userId;
		userType = AFUserType.getAFUserType(AFSharedPreference.getInt(context,
				FRESCA_USER_TYPE_KEY));
		AFLogger.d("loadUserIdValues: " + userId);
	}

	public AFUserType getUserType() {
		return userType;
	}

	public boolean isSignedIn() {
		// An ID alone is not enough; any user type other than USER counts as not signed in.
		return userId != null && !userId.equals("null") && userId.length() > 0 && getUserType() == AFUserType.USER;
	}
}
