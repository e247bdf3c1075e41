package com.veldetix.sdk;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFCampaignActionType;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.veldetix.sdk.etc.AFUserType;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardClaimListener;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFViewManager;
import com.google.gson.Gson;

import java.util.List;

/**
 * This class is exposed to subscriber. VeldeTix Mobile Advertising SDK can manage your audiences, manage tracking and display campaign
 * contents. Literally suggested, This class is main class which includes "advertising logic" which can plays important roles of its
 * overall classes of sdk.
 *
 */
public class VeldeTix {

	/**
	 * There is one advertising object per process. getInstance is its only creator because the
	 * constructor is private.
	 */
	private static VeldeTix instance = null;
	/**
	 * Defaults to DEFAULT and lives as long as the singleton, so a value set once applies to every
	 * later loadMesageBox call.
	 */
	private AFMessageBoxType messageBoxType = AFMessageBoxType.DEFAULT;

	private VeldeTix() {
	}

  /**
   * Gets the single instance of the advertising logic class. The subscriber has to provide the current "Activity" as parameter.
   * <p/>
   * 
   * 
   * @param activity
   *          could be, usually, the subscriber passes just "this".
   * @return an instance of VeldeTix, or null if the activity is null.
   */
	public static synchronized VeldeTix getInstance(Activity activity) {

		// The instance is created even when activity is null, but that call still returns null.
		if (instance == null)
			instance = new VeldeTix();

		if (activity == null) {
			AFLogger.e_ex(new AFException(AFExceptionCode.NO_ACTIVITY).getMessage());
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_ACTIVITY));
			return null;
		}

    // Called only for its effect, and the returned manager is discarded.
    AFViewManager.getInstance();

    // Every call registers the given activity and replaces the one registered before.
    AFActivityManager.getInstance().setActivity(activity);

		return instance;
	}

  /**
   * Set the API key of your promotion. This parameter has to be set to show ads. (startSession fails if the parameter is not set.)
   * 
   * @param apikey
   *          of advertising promotion. The promotion apikey has to be text format.
   */
	public static void setApiKey(String apikey) {
		AFConfig.setApiKey(apikey);
	}

	@Deprecated
	public static void setCustomParameter(int customParameterIndex, long value) {
		AFConfig.setCustomParameter(customParameterIndex, value);
	}

	@Deprecated
	public static void setCustomParameter(int customParameterIndex, boolean value) {
		AFConfig.setCustomParameter(customParameterIndex, value);
	}

	@Deprecated
	public static void setInAppPurchaseCount(int purchaseCount) {
		AFConfig.setInAppPurchaseCount(purchaseCount);
	}

	@Deprecated
	public static void setIsInAppPurchasedUser(boolean isInAppPurchasedUser) {
		AFConfig.setIsInAppPurchasedUser(isInAppPurchasedUser);
	}

  /**
   * Set the push registration id that was got from Google(GCM) or Baidu push server.
   *
   * @param pushRegistrationId
   *          the push registration id string that was got from Google(GCM) or Baidu push server.
   */
  public static void setPushRegistrationId(String pushRegistrationId) {
    AFPushManager.setPushRegistrationId(pushRegistrationId);
  }

	/**
	 * Set the listener for exceptions caught while the VeldeTix SDK is working. See AFExceptionListener.
	 * 
	 * @param exceptionListener
	 */
	public static void setExceptionListener(AFExceptionListener exceptionListener) {
		AFGlobal.setExceptionListener(exceptionListener);
	}

	/**
	 * To specify the TimeOut Interval of request in second unit should be set by this method.
	 * 
	 * @param timeout
	 *          of request operation.
	 */
	public static void setTimeoutInterval(int timeout) {
	  
		AFRequestManager reqeustManager = AFRequestManager.getInstance();
		// The value is in seconds and stored in milliseconds, so 30 becomes 30000. Values above
		// 2147483 overflow int.
		reqeustManager.setTimeout(timeout * 1000);
	}

	/**
	 * To get the TimeOut Interval of request in Second unit.
	 * 
	 * @return second of TimeOutInterval.
	 */
	public static int getTimeoutInterval() {
		AFRequestManager reqeustManager = AFRequestManager.getInstance();
		// Truncates toward zero, so a 2500 ms timeout reads back as 2.
		return (int) (reqeustManager.getTimeout() / 1000);
	}

	/**
	 * Enables or disables the test mode.
	 * 
	 * @param testFlag
	 */
	public static void setTestMode(boolean testFlag) {
		AFConfig.setTestMode(testFlag);
	}

  /**
   * To get the current Activity that can manage current activity lifecycle.
   * 
   * @return Activity
   */
	public static Activity getActivity() {
		AFActivityManager actMgr = AFActivityManager.getInstance();
		return actMgr.getActivity();
	}

	/**
	 * All operations should be under this method. Without this method, any operations will be not available.
	 */
	public void startSession() {

		// Without an API key nothing else runs. The failure is logged and sent to the exception
		// listener.
		String apiKey = AFConfig.getApiKey();
		if (apiKey == null || apiKey.length() == 0) {
			AFLogger.e_ex(new AFException(AFExceptionCode.NO_APIKEY).getMessage());
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APIKEY));
			return;
		}

		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();

		// A failure to collect device data is reported, but the session request still goes out
		// with whatever fields are already set.
		try {

			deviceInfo.fetchData(AFActivityManager.getInstance().getActivity()); // Reset device data after entering an activity.
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
		}

		// Push registration is validated and the global session start is signalled before the
		// session request is sent.
		AFPushManager.validatePushRegistration();
		AFGlobal.onStartSession();

		AFRequestManager reqeustManager = AFRequestManager.getInstance();
		reqeustManager.requestSession();

		// Test mode only adds a log line with the current activity's simple class name.
		if (AFConfig.isTestMode()) {
			Activity activity = AFActivityManager.getInstance().getActivity();
			String activityClassShortName = activity.getClass().getSimpleName();

			AFLogger.i_ex("startSession() with " + activityClassShortName);
		}
	}

  /**
   * Load ads to be shown when events are occurred.
   */
	public void load() {
		// With no event number, event 1 is used.
		load(1);
	}

  /**
   * Load ads to be shown when certain event is occurred.
   * 
   * @param eventNumber
   */
	public void load(int eventNumber) {
		// Uses the same API key check as startSession. This path does not validate push
		// registration or signal a session start.
		String apiKey = AFConfig.getApiKey();
		if (apiKey == null || apiKey.length() == 0) {
			AFLogger.e_ex(new AFException(AFExceptionCode.NO_APIKEY).getMessage());
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APIKEY));
			return;
		}

		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();

		try {
			deviceInfo.fetchData(AFActivityManager.getInstance().getActivity()); // Reset device data after entering an activity.
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
		}

		AFRequestManager reqeustManager = AFRequestManager.getInstance();
		reqeustManager.load(eventNumber);
	}

  /**
   * display AFView to the screen. Calling this method means that you acquired the impression and tracked the impression log.
   */
	public void show() {
		// No listener is passed, so nothing is notified when the view finishes.
		show(null);
	}

  /**
   * Shows AFView to the screen. Calling this method means that you acquired the impression and tracked the impression log.
   * 
   * @param showListener
   *          which is able to notify when the view is finished.
   */
	public void show(AFShowListener showListener) {
		AFViewManager.getInstance().show(true, showListener);
	}

  /**
   * display AFView to the screen. Calling this method means that you acquired the impression and tracked the impression log.
   * 
   * @param eventNumber
   *          to expose impression. If the eventNumber has not defined yet, you generally have to use the 1 and use this method to show
   *          the impression at the first time in a session.
   */
	public void show(int eventNumber) {
		show(eventNumber, null);
	}

  /**
   * Show the impression
   * 
   * @param eventNumber
   *          to expose impression. If the eventNumber has not defined yet, you generally have to use the 1 and use this method to show
   *          the impression at the first time in a session.
   * @param showListener
   *          which is able to notify when the view is finished.
   */
	public void show(int eventNumber, AFShowListener showListener) {
		AFViewManager.getInstance().show(eventNumber, true, showListener);
	}

  /**
   * Closed and finishes session of AFDefaultView.
   */
	public void closeDefaultView() {
		AFViewManager.getInstance().closeDefaultView(true);
	}

  /**
   * Cancel request of any operations.
   */
	public void cancel() {
		AFRequestManager reqeustManager = AFRequestManager.getInstance();
		reqeustManager.cancelAllRequests();
	}

	/**
	 * clear cached objects from VeldeTix SDK.
	 */
	public void clearCache() {
		AFImageCacheTable cache = AFImageCacheTable.getInstance();
		cache.clear();

		AFRequestManager reqeustManager = AFRequestManager.getInstance();
		reqeustManager.clearCache();
	}

  /**
   * Gets the unique device ID.
   * 
   * @return the unique device id.
   */
	public String getTestDeviceId() {
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();

		// Device data is fetched only when no ID is cached yet. The result can still be null when
		// neither OpenUDID nor a usable Android ID exists.
		if (deviceInfo.uniqueId == null) {
			try {
				deviceInfo.fetchData(AFActivityManager.getInstance().getActivity());
			} catch (Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
		}

		return deviceInfo.uniqueId;
	}

  /**
   * Sets whether the device id of the current device is printed at the top of the AFView.
   * 
   * @param visible
   *          : if the parameter is true, text is printed or not printed.
   */
	public void setPrintTestDeviceId(boolean visible) {
	  AFViewManager viewManager = AFViewManager.getInstance();
	  viewManager.setDeviceIdVisible(visible);
	}

  /**
   * Set the push registration id that was got from Google(GCM) or Baidu push server. Same as
   * setPushRegistrationId(String pushRegistrationId).
   * 
   * @param pushRegistrationId
   *          the push registration id string that was got from Google(GCM) or Baidu push server.
   */
	public void setPushRegistrationIdentifier(String pushRegistrationId) {
	  // Same effect as setPushRegistrationId and handlePushRegistration.
	  AFPushManager.setPushRegistrationId(pushRegistrationId);
	}
	
	/**
	 * Determines whether a notification is a VeldeTix notification.
	 * 
	 * @param intent The intent sent from AFPushProcessService.
	 * 
	 * @return true if the notification is assigned for VeldeTix. 
	 */
	public static boolean isFrescaNotification(Intent intent){
	  return AFPushManager.isFrescaNotification(intent);
	}

	/**
	 * Generates a notification.
	 * 
	 * @param context   Application context name
	 * @param intent    Intent that is send from AFPushProcessService
	 * @param clickHandler  Next activity name, if you want to return the current activity just set null.
	 * @param title     Message topic header
	 * @param smallIcon Small image that is show on left hand of title
	 * @param when      Time of the notification
	 * @return          Notification object that you can send to the screen.
	 * 
	 * @deprecated  Use generateAFPushNotification(Context context, Intent intent, Class<?> clickHandler, String appName, int smallIcon, long when).
	 */
  @Deprecated
	public static Notification generateNotification(Context context, Intent intent, Class<?> clickHandler, String title, int smallIcon, long when) {
		return AFPushManager.generateNotification(context, intent, clickHandler, title, smallIcon, when);
	}
	
  /**
   * Generates a notification using the settings which you configured and it returns AfPushNotification object.
   * Note that this returns the AfPushNotification object, not Notification object.
   * 
   * @param context The context.
   * @param intent The intent sent from AFPushProcessService.
   * @param clickHandler The class of activity to open when the notification is clicked.
   * @param appName The application name.
   * @param smallIcon Small image that is show on left hand of title
   * @param when Time of the notification.
   * @return the generated AFPushNotification.
   */
  public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> clickHandler, String appName, int smallIcon, long when) {
    return AFPushManager.generateAFPushNotification(context, intent, clickHandler, appName, smallIcon, when);
  }
	
  /**
   * Shows a notification using the settings which you configured.
   * 
   * @param context The context.
   * @param intent The intent sent from AFPushProcessService.
   * @param clickHandler The class of activity that will be finished when the notification is clicked. Or, it can be null when you want
   *          to return to the previous activity when the notification is clicked. 
   * @param title The title of the notification.
   * @param icon Small icon will appear at the left side of the message.
   * @param when The time to show the notification message on the screen.
   */
	public static void showNotification(Context context, Intent intent, Class<?> clickHandler, String title, int icon, long when) {
	  AFPushManager.showNotification(context, intent, clickHandler, title, icon, when);
	}

  /**
   * Shows a notification using AfPushNotification object and the settings in the preference(PushApp profile) also. 
   * AfPushNotification object specifies notification icon resource id, large icon resource id, sound uri, title, and message.
   * 
   * @param nintification The AfPushNotification object that specifies the notification.
   */
	public static void showNotification(AFPushNotification nintification){
	  AFPushManager.showNotification(nintification);
	}

  /**
   * Handles the push registration id received from Google's push server.
   * 
   * @param pushRegistrationId
   *          the push registration id string that was got from Google's(GCM) push server.
   */
	public static void handlePushRegistration(String pushRegistrationId) {
    // Stores the ID the same way as setPushRegistrationId.
    AFPushManager.setPushRegistrationId(pushRegistrationId);
	}

  /**
   * Handles the push registration after received from Baidu Push server.
   * This method should be called in your VeldeTixBaiduPush Service as the following example. 
   * 
    @Override 
    protected void onBind(Context context, String accessToken) { 
        VeldeTix.handleBaiduPushRegistration(intent);
    }
   *
   * @param intent The intent received from Baidu Push Service is used to handle the push registration.
   *
   */
	public static void handleBaiduPushRegistration(Intent intent) {
	  AFPushManager.handleBaiduPushRegistration(intent);
	}

  /**
   * To get the visibility setting of AFView
   * 
   * @return AFViewVisibility.
   */
	public int getDefaultViewVisibility() {
	  AFViewManager viewManager = AFViewManager.getInstance();
    return viewManager.getDefaultViewVisibility();
	}

  /**
   * Sets the listener notified when loading starts.
   * 
   * @param loadListener
   */
	public static void setLoadListener(AFLoadListener loadListener) {
		AFGlobal.setLoadListener(loadListener);
	}

  /**
   * To ascertain the use action of Impression of AFView
   * 
   * @return if user has finished the session by their action
   */
	public static boolean isUserClickedDefaultView() {
    AFViewManager viewManager = AFViewManager.getInstance();
    return viewManager.isUserClickedDefaultView();
	}

  /**
   * You can finished your rewarding operations to add to main server if you call this method after calling your reward functions.
   * 
   * @param rewardToken
   */
	public void finishRewardClaim(String rewardToken) {

		// Reward calls use the application context rather than the activity.
		Context context = AFActivityManager.getInstance().getApplicationContext();

    AFRewardManager.finishRewardClaim(context, rewardToken);
	}

	public void checkRewardItems() {

		Context context = AFActivityManager.getInstance().getApplicationContext();

    // Same call as the deprecated overload with isSynchronized set to false.
    AFRewardManager.checkRewardItems(context, false, true);
	}

	@Deprecated
	public void checkRewardItems(boolean isSynchronized) {

		Context context = AFActivityManager.getInstance().getApplicationContext();

    AFRewardManager.checkRewardItems(context, isSynchronized, true);
	}

  /**
   * @return AFRewardItem list
   */
	@Deprecated
	public List<AFRewardItem> getAvailableRewardItems() {
		Context context = AFActivityManager.getInstance().getApplicationContext();

    return AFRewardManager.getAvailableRewardItems(context);
	}

  /**
   * A method for getting referrer information which automatically processed. If you use your own broadcast receiver to process
   * referrer information, this method will be useful when you want to read the information later.
   * 
   * @return String referrer information.
   */
	public String getReferrer() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		return AFRefererReciever.getReferrer(context);
	}

  /**
   * Records referrer information.
   * 
   * @param referrer
   *          information. If you use your own broadcast receiver to receive referrer information (which is application or campaign
   *          source, name and etc), you can record the information to SharedPrefences for the future use.
   * 
   */
	public void setReferrer(String referrer) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFRefererReciever.setReferrer(context, referrer);
	}

	/**
	 * Keys may be names or integer indexes. Each overload passes its key type straight to
	 * AFConfig.
	 */
	public long getCustomParameterValue(String key) {
		return AFConfig.getCustomParameter(key);
	}

	public long getCustomParameterValue(int key) {
		return AFConfig.getCustomParameter(key);
	}

	public boolean hasCustomParameterValue(String key) {
		return AFConfig.hasCustomParameter(key);
	}

	public boolean hasCustomParameterValue(int key) {
		return AFConfig.hasCustomParameter(key);
	}

	/**
	 * 
	 * @param key
	 *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
	 * @param value
	 *          is of CustomParameter. All custom parameter status will be stored in Sharedpreference for the future use. Especially, you
	 *          can reset this value, see resetCustomParameterValues method.
	 */
	public void setCustomParameterValue(String key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

  /**
   * 
   * @param key
   *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
   * @param value
   *          is of CustomParameter. All custom parameter status will be stored in Sharedpreference for the future use. Especially, you
   *          can reset this value, see resetCustomParameterValues method.
   */
	public void setCustomParameterValue(int key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

	/**
	 * 
	 * @param key
	 *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
	 * @param value
	 *          is of CustomParameter. All custom parameter status will be stored in Sharedpreference for the future use. Especially, you
	 *          can reset this value, see resetCustomParameterValues method.
	 */
	public void setCustomParameterValue(String key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}

	/**
	 * 
	 * @param key
	 *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
	 * @param value
	 *          is of CustomParameter. All custom parameter status will be stored in Sharedpreference for the future use. Especially, you
	 *          can reset this value, see resetCustomParameterValues method.
	 */
	public void setCustomParameterValue(int key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}
	
  /**
   * 
   * @param key
   *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
   */
  public void incrCustomParameterValue(String key) {
    // Adds 1. Use the two-argument form for any other amount.
    incrCustomParameterValue(key, 1);
  }

  /**
   * 
   * @param key
   *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
   */
  public void incrCustomParameterValue(int key) {
    incrCustomParameterValue(key, 1);
  }

	/**
	 * 
	 * @param key
	 *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
	 * @param value
	 *          the amount to add to the CustomParameter.
	 */
  public void incrCustomParameterValue(String key, long value) {
    AFConfig.incrCustomParameter(key, value);
  }

  /**
   * 
   * @param key
   *          is parameterId of CustomParameter. The key have to be name of custom parameter that user want to track.
   * @param value
   *          the amount to add to the CustomParameter.
   */
  public void incrCustomParameterValue(int key, long value) {
    AFConfig.incrCustomParameter(key, value);
  }

	public boolean getCustomParameterBooleanValue(String key) {
		return AFConfig.getBooleanCustomParameter(key);
	}

  /**
   * A method for getting boolean Custom parameter has set by "setCustomParameterValue".
   * 
   * @return boolean value of CustomParameter.
   */
	public boolean getCustomParameterBooleanValue(int key) {
		return AFConfig.getBooleanCustomParameter(key);
	}

  /**
   * A method for setting the number of in-app purchases
   * 
   * @param numberOfPurchases
   *          user ever have in a session.
   */
	@Deprecated
	public void setNumberOfInAppPurchases(int numberOfPurchases) {
		AFConfig.setInAppPurchaseCount(numberOfPurchases);
	}

  /**
   * To get number of in-app purchases.
   * 
   * @return number of in-app purchases that has been set by setNumberOfInappPurchases() of ever.
   */
	@Deprecated
	public int getNumberOfInAppPurchases() {
		return AFConfig.getInAppPurchaseCount();
	}

	/**
	 * Once you call this method, all custom parameters will be deleted and have never set except system default values. It means that
	 * you have reset state of the device and can reuse parameters as you wench.
	 * 
	 */
	public void resetCustomParameterValues() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFConfig.resetCustomParameters(context);
	}

	/**
	 * Once you call this method, the number of in-app purchases will be deleted and have never set except system default value. It
	 * means that you have reset state of the device and can reuse number of purchases as you wench.
	 */
	public void resetNumberOfInAppPurchases() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		AFConfig.resetInAppPurchaseCount(context);
	}

	public void logPurchase(AFPurchase purchase) {
		// No listener is passed, so purchase errors are not reported back to the caller.
		logPurchase(purchase, null);
	}

	public void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener exception) {
		AFPurchaseManager.getInstance().logPurchase(purchase, exception);
	}
	
  public void cancelPromotionPurchase() {
    // Clears the tracked promotion action in the purchase manager.
    AFPurchaseManager.getInstance().clearActionTracking();
  }

  /**
   * To set rewardClaimListener, that will be called after claimed the items.
   * 
   * @param rewardClaimListener
   *          that listening to the completion of claiming the reward items.
   */
	public static void setRewardClaimListener(AFRewardClaimListener rewardClaimListener) {
		AFGlobal.setRewardClaimListener(rewardClaimListener);
	}
	
  /**
   * To set the promotionListener, that will be called after processed in-app purchase promotion.
   * 
   * @param promotionListener
   */
	public static void setPromotionListener(AFPromotionListener promotionListener) {
	  AFGlobal.setPromotionListener(promotionListener);
	}
	
  public void signIn(String userKey) {
    AFUserProfile userProfile = AFUserProfile.getInstance();
    // A signed-in user is a USER with the given key. Guests use GUEST with an optional key.
    userProfile.userSignIn(userKey, AFUserType.USER);
  }
  
  public void signInAsGuest() {
    AFUserProfile userProfile = AFUserProfile.getInstance();
    userProfile.userSignIn(null, AFUserType.GUEST);
  }
  
  public void signInAsGuest(String userKey) {
    AFUserProfile userProfile = AFUserProfile.getInstance();
    userProfile.userSignIn(userKey, AFUserType.GUEST);
  }

  /**
   * Alias kept under the misspelled name. It returns exactly what getSignedUserId returns.
   */
  public String getSignnedUserId() {
    
    return getSignedUserId();
  }
  
  public String getSignedUserId() {
    AFUserType userType = AFUserProfile.getInstance().getUserType();
    String userId = AFUserProfile.getInstance().getUserId();

    // A guest or NONE user with no user ID falls back to the device ID, which may itself be null.
    // Every other case returns the stored user ID, even when it is null.
    if ((userType == AFUserType.GUEST || userType == AFUserType.NONE) && userId == null) { // It is unsigned guest.
      return getTestDeviceId();
    } else {
      return AFUserProfile.getInstance().getUserId();
    }
  }
  
  public void signOut() {
    // Signing out is a guest sign-in with no user key.
    signInAsGuest();
  }
  
  public void setMessageBoxType(AFMessageBoxType messageBoxType) {
    this.messageBoxType = messageBoxType;
  }
  
  public AFMessageBoxType getMessageBoxType() {
    return messageBoxType;
  }
 
  public void loadMesageBox(final AFJSONResponseListener jsonListener) {
    AFRequestManager requestManager = AFRequestManager.getInstance();

    // Sends the current user ID, which may be null, together with the message box type set at that
    // moment.
    requestManager.requestMessageBox(AFUserProfile.getInstance().getUserId(), messageBoxType, jsonListener);
  }
 
  public void showMesageBoxCampaign(String token) {
    AFRequestManager requestManager = AFRequestManager.getInstance();
    AFImpressionRequest impressionRequest = requestManager.getImpressionRequestByMessageBoxToken(token);
    
    // A token that matches no impression request is ignored silently.
    if (impressionRequest != null) {
      AFViewManager viewManager = AFViewManager.getInstance();
      
      viewManager.showMesageBoxCampaign(impressionRequest);
    }
  }
 
  public void trackCampaignAction(AFCampaignActionType actionType, String token) {
    AFRequestManager requestManager = AFRequestManager.getInstance();
 
    Gson gson = new Gson();
 
    // A token that is not valid JSON, or that parses to null, ends in the catch and is reported as
    // INVALID_TOKEN. A JSON object without an id field gives 0.
    try {
      Token t = gson.fromJson(token, Token.class);
      requestManager.requestMessageBoxDisplay(t.id);
    } catch (Exception e) {
      AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.INVALID_TOKEN));
    }
  }
  
  /**
   * Describes the JSON a campaign token must hold. Only the numeric id is read.
   */
  public class Token {
    int id;
  }
}
