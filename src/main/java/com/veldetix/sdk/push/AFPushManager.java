/*
 * Receives push messages and manages the push registration id. An intent counts as one of this
 * service's messages when it carries the token extra, or when its Baidu JSON payload has that key;
 * Baidu payloads are copied into an ordinary intent before an AFPushNotification is built. Display
 * records the token in the token queue, then picks a status bar notification or an image overlay
 * window from the template, image source and visibility mode. Server images are downloaded on the
 * shared executor and shown from the main looper. The registration id is held in a lazily created
 * singleton, mirrored in shared preferences and reported as "null" when unknown; registration
 * requests run on the UI thread, with a timer for delayed retries and a cap of five attempts.
 */
package com.veldetix.sdk.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImageDownloadPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.util.AFUtility;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFImagePushView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Every method is static except the four retry methods, which work on the instance returned by
 * getInstance.
 */
public class AFPushManager {
	/**
	 * These keys name intent extras and are also the keys read from the Baidu JSON map; the token
	 * key is what marks a message as belonging to this service.
	 */
	public static final String PUSH_MESSAGE_BUNDLE_KEY = "ad_fresca_message";
	public static final String PUSH_CLICK_URL_BUNDLE_KEY = "ad_fresca_click_url";
	public static final String PUSH_TARGET_CLASS_BUNDLE_KEY = "ad_fresca_target_class";
	public static final String PUSH_NOTIFICATION_SETTING_BUNDLE_KEY = "ad_fresca_notification_settings";
	public static final String PUSH_TEMPLATE_SETTING_BUNDLE_KEY = "ad_fresca_template_settings";
	public static final String PUSH_CUSTOM_VALUE_BUNDLE_KEY = "ad_fresca_custom_values";
	public static final String PUSH_TOKEN_BUNDLE_KEY = "ad_fresca_push_token";
	public static final String PUSH_TITLE_BUNDLE_KEY = "ad_fresca_title";
	public static final String PUSH_TICKER_BUNDLE_KEY = "ad_fresca_ticker";
	
	/**
	 * Preference key under which the registration id is persisted between runs.
	 */
	public static final String PUSH_REG_ID_KEY = "ad_fresca_push_registration_id";
	
//  Baidu Push Service	
	public static final String PUSH_BAIDU_EXTRA_CONTENT = "content";
	/**
	 * Baidu extra holding the message as a JSON object of string keys and string values.
	 */
	public static final String PUSH_BAIDU_EXTRA_PUSH_MESSAGE_STRING = "message_string";

	private static AFPushManager instance = null;
	private String pushToken = null;
	private String pushRegistrationId = null;
	/**
	 * One invisible probe view shared by calls to implShowImageNotificationWhenFullScreenMode; it
	 * is set back to null once its measurement is done.
	 */
	static View helperWnd = null;
	/**
	 * The retry count is raised only by increaseRetryCount and reset only by
	 * cancelRegistrationRequest; requestRegistration stops sending once it reaches maxRetryCount.
	 */
	private AFTimer retryTimer = new AFTimer();
	private int retryCount = 0;
	private final int maxRetryCount = 5;
	
	/**
	 * True when the token extra is present directly or inside a Baidu payload.
	 */
	public static boolean isFrescaNotification(Intent intent) {
		return AFUtility.getStringFromBundle(intent, PUSH_TOKEN_BUNDLE_KEY) != null || isBaiduFrescaNotification(intent);
	}
		
	private static boolean isBaiduFrescaNotification(Intent intent) {
		boolean isFrescaPush = false;
		
		if(AFUtility.getStringFromBundle(intent, PUSH_BAIDU_EXTRA_PUSH_MESSAGE_STRING) != null) {
			String dataJSON = AFUtility.getStringFromBundle(intent, PUSH_BAIDU_EXTRA_PUSH_MESSAGE_STRING);
			Map<String, String> map;
			// A payload that fails to parse becomes an empty map, so for example a message_string
			// of plain text yields false rather than an exception.
			try {
				map = new Gson().fromJson(dataJSON, new TypeToken<Map<String, String>>(){}.getType());
			} catch (Exception e) {
				map = new HashMap<String, String>();
			}
			
			isFrescaPush = map.containsKey(PUSH_TOKEN_BUNDLE_KEY);
		}
		
		return isFrescaPush;
	}
	
	public static void showNotification(Context ctx, Intent intent, 
			Class<?> targetClass, String appName, int appIcon, long when) {

		AFPushNotification notification 
			= AFPushManager.generateAFPushNotification(ctx, intent, targetClass, 
					appName, appIcon, when);
		
		showNotification(notification);
	}

	public static void showNotification(final AFPushNotification notification) {
		final Context context = notification.getContext();
		
		// The token is queued before the template is checked, so a template other than "text_only"
		// or "image" is queued but nothing is displayed.
		AFPushTokenQueue.getInstance(context).addToken(notification.getToken());
		
		if(notification.getTemplate().equals("text_only")) {
			showTextNotification(notification);
		} else if(notification.getTemplate().equals("image")) {
			if(notification.getImageSourceType().equals("local")) {
				AFPushManager.checkAndShowImpageNotification(notification, context);
			} else if(notification.getImageSourceType().equals("server")) {
				// The handler is bound to the main looper so the display step after the background
				// download runs on the main thread.
				final Handler mHandler = new Handler(notification.getContext().getMainLooper());
				AFHttpPacketProcessor.getInstance().getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						// Blocks the worker thread until the download returns; on any failure the
						// image is set to null.
						AFPushManager.downloadImageResource(notification, context);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								notification.rebuild();
								// When no image could be fetched the text notification is shown
								// instead of an empty overlay.
								if(notification.getImage() != null) {									
									checkAndShowImpageNotification(notification, context);
								} else {
									showTextNotification(notification);
								}
							}
						});						
					}
				});				
			}
		}
		
		if(AFConfig.isTestMode()) {
			// Logging errors are swallowed so test-mode output cannot stop the notification.
			try {
				AFLogger.i_ex("showNotification() with \""+notification.getMessage()+"\"");
			} catch(Exception e) {
			}
		}
	}

	static void checkAndShowImpageNotification(AFPushNotification notification, Context context) {		
		// "always" shows the overlay; "lock only" shows it only while the keyguard is up; "without
		// fullscreen" probes the screen first; any other mode, including null, falls back to text.
		String mode = notification.getImageWindowVisibleMode();
		if(AFPushNotification.PUSH_IMAGE_VIEW_MODE_ALWAYS.equals(mode)
				|| (AFPushNotification.PUSH_IMAGE_VIEW_MODE_LOCK_ONLY.equals(mode) && isLockScreenMode(context))) {
			showImageNotification(notification);
		} else if(AFPushNotification.PUSH_IMAGE_VIEW_MODE_WITHOUT_FULLSCREEN.equals(mode)) {
			showImageNotificationWhenFullScreenMode(notification);
		} else {
			showTextNotification(notification);
		}
	}

	/**
	 * Download image source by http
	 */
	static void downloadImageResource(AFPushNotification notification, Context context) {
		try {
			String imagePath = notification.getImagePath();
			AFImageDownloadPacket imageDownloadPacket = new AFImageDownloadPacket(imagePath, false);
			imageDownloadPacket.setTimeout(AFConfig.getContentTimeoutInterval());
			AFHttpPacketProcessor httpProcessor = AFHttpPacketProcessor.getInstance();
			httpProcessor.processPacket(imageDownloadPacket);
			Bitmap bitmap = imageDownloadPacket.getBitmap();
			if(bitmap != null) {
				Drawable image = new BitmapDrawable(context.getResources(), bitmap);
				notification.setImage(image);
			} else {
				notification.setImage(null);
			}
		} catch(Exception e) {
			notification.setImage(null);
		}
	}
	
	private static boolean isLockScreenMode(Context context) {
		KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard is shown or input is restricted, which is how the lock-only mode
		// detects a locked screen.
		return kgMgr.inKeyguardRestrictedInputMode();
	}
	
	private static void showImageNotificationWhenFullScreenMode(final AFPushNotification notification) {
		// Posting to the main looper keeps the window manager and view tree calls on the main
		// thread.
		Handler mHandler = new Handler(notification.getContext().getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				implShowImageNotificationWhenFullScreenMode(notification);
			}
		});
	}
	
	private static void implShowImageNotificationWhenFullScreenMode(final AFPushNotification notification) {
		final Context context = notification.getContext();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// A helper still attached from an earlier call is reused; otherwise a one-pixel-wide,
		// full-height transparent overlay is added on the right edge so its laid-out height can be
		// measured.
		if(helperWnd == null || helperWnd.getParent() == null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.width = 1;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.format = PixelFormat.TRANSPARENT;
			
			helperWnd = new View(context);
			
			wm.addView(helperWnd, params);
		}
		
		final WindowManager fwm = wm;
		final View helper = helperWnd;
		final ViewTreeObserver vto = helper.getViewTreeObserver();
		// Fires on the helper's layout, decides once, then unregisters itself and removes the
		// helper.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// If getScreenHeight returns 1920 and the helper lays out at 1845, the heights
				// differ, the app counts as not full screen and the image overlay is shown; equal
				// heights give the text notification.
				boolean isFullScreenMode = DeviceInfo.getScreenHeight(context) == helper.getHeight();
				
				if(!isFullScreenMode) {
					showImageNotification(notification);
				} else {
					showTextNotification(notification);
				}
				
				try {
					// removeOnGlobalLayoutListener exists from API 16; older releases only have
					// the removeGlobalOnLayoutListener name.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						helper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						helper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				} catch(Exception e) { }
				if(helper.getParent() != null) fwm.removeView(helper);
				// helperWnd is cleared only if it still points to this helper, so a probe created
				// later is not lost.
				if(helperWnd == helper) helperWnd = null;
			}
		});
	}
	static void showTextNotification(AFPushNotification notification) {
		try {
			NotificationManager notificationManager 
				= (NotificationManager) notification.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 0 means each new text notification replaces the previous one from this
			// code; errors are logged, not thrown.
			notificationManager.notify(0, notification.getNotification());		
		} catch(Exception e) {
			AFLogger.e_ex(e.getMessage());
		}		
	}
	
	private static void showImageNotification(final AFPushNotification notification) {
		Handler mHandler = new Handler(notification.getContext().getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					implShowImageNotification(notification);
				} catch(Exception e) {
					AFLogger.e_ex(e.getMessage());
					showTextNotification(notification);
				}
			}
		});
	}
		
	/**
	 * Builds the overlay view and wires its buttons; each way of closing it hides the view and
	 * stops call-state listening when that listening was started.
	 */
	private static void implShowImageNotification(final AFPushNotification notification) {
		Context context = notification.getContext();
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		final AFImagePushView pushView = new AFImagePushView(context);
		final AFPhoneStateListener listener = new AFPhoneStateListener(pushView, wm, tm);
				
		int phoneType = tm.getPhoneType();
		// Call-state listening is used only on devices with a phone radio; a ringing or active
		// call then hides the overlay.
		boolean isPhoneStateEnabled = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		
		pushView.setImage(notification.getImage());
		pushView.setTitle(notification.getTitle());
		pushView.setMessage(notification.getMessage());
		pushView.setActionTitle(notification.getActionButtonText());
		pushView.setCloseTitle(notification.getCloseButtonText());
		
		final boolean isListenPhoneState = isPhoneStateEnabled;
		pushView.setActonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pushView.hide(wm);
				
				if(isListenPhoneState)
					tm.listen(listener, PhoneStateListener.LISTEN_NONE);
				
				// The action button fires the notification's content intent; an intent that was
				// cancelled is ignored.
				PendingIntent pi = notification.getContentIntent();
				try {
					pi.send();
				} catch (PendingIntent.CanceledException e) {
				}
			}
		});
		pushView.setCloseOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pushView.hide(wm);
				
				if(isListenPhoneState)
					tm.listen(listener, PhoneStateListener.LISTEN_NONE);
			}
		});
		
		// Tapping the background closes the overlay only when the notification enables it.
		if(notification.isBackgroundCloseView()) {
			pushView.setBackgroundOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pushView.hide(wm);
					
					if(isListenPhoneState)
						tm.listen(listener, PhoneStateListener.LISTEN_NONE);
				}
			});
		}
		
		// The window type comes from the notification; not-touch-modal and not-focusable let
		// touches outside the view reach windows behind it and keep key focus away from the
		// overlay.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				notification.getImageWindowViewType(),
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.CENTER;
		
		Uri soundUri = notification.getSoundUri();
		// Matching is by equality, not by bits: DEFAULT_SOUND (1) or DEFAULT_ALL (-1) picks the
		// default notification sound, but DEFAULT_SOUND with DEFAULT_LIGHTS (5) matches neither,
		// leaving the sound null; the vibrate test below works the same way.
		if(soundUri == null &&
				(notification.getDefaults() == Notification.DEFAULT_ALL ||
				 notification.getDefaults() == Notification.DEFAULT_SOUND)) {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		
		boolean isVibrated = false;
		if(notification.getDefaults() == Notification.DEFAULT_ALL ||
				notification.getDefaults() == Notification.DEFAULT_VIBRATE) {
			isVibrated = true;
		}
				
		// The view is added before call-state listening starts, so the listener always has an
		// attached view to hide.
		wm.addView(pushView, params);
		if(isPhoneStateEnabled)
			tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		pushView.show(soundUri, isVibrated);		
	}
	
	/**
	 * Builds from the intent as given, without the Baidu conversion done in
	 * generateAFPushNotification.
	 */
	public static Notification generateNotification(Context ctx, Intent intent, 
			Class<?> targetClass, String appName, int appIcon, long when) {

		AFPushNotification notification 
			= new AFPushNotification(ctx, intent, targetClass, appName, appIcon, when);
		return notification.getNotification();
	}
	
	public static AFPushNotification generateAFPushNotification(Context ctx, Intent intent, 
			Class<?> targetClass, String appName, int appIcon, long when) {

		// Seven known keys are copied from the Baidu map into a fresh intent so AFPushNotification
		// reads one format; keys missing from the map become null extras.
		if(isBaiduFrescaNotification(intent)) {
			String dataJSON = AFUtility.getStringFromBundle(intent, PUSH_BAIDU_EXTRA_PUSH_MESSAGE_STRING);
			Map<String, String> map;
			try {
				map = new Gson().fromJson(dataJSON, new TypeToken<Map<String, String>>(){}.getType());
			} catch (Exception e) {
				map = new HashMap<String, String>();
			}
			
			Intent newIntent = new Intent();
			newIntent.putExtra(PUSH_MESSAGE_BUNDLE_KEY, map.get(PUSH_MESSAGE_BUNDLE_KEY));
			newIntent.putExtra(PUSH_CLICK_URL_BUNDLE_KEY, map.get(PUSH_CLICK_URL_BUNDLE_KEY));
			newIntent.putExtra(PUSH_TOKEN_BUNDLE_KEY, map.get(PUSH_TOKEN_BUNDLE_KEY));
			newIntent.putExtra(PUSH_NOTIFICATION_SETTING_BUNDLE_KEY, map.get(PUSH_NOTIFICATION_SETTING_BUNDLE_KEY));
			newIntent.putExtra(PUSH_TEMPLATE_SETTING_BUNDLE_KEY, map.get(PUSH_TEMPLATE_SETTING_BUNDLE_KEY));
			newIntent.putExtra(PUSH_TITLE_BUNDLE_KEY, map.get(PUSH_TITLE_BUNDLE_KEY));
			newIntent.putExtra(PUSH_TICKER_BUNDLE_KEY, map.get(PUSH_TICKER_BUNDLE_KEY));
			
			intent = newIntent;
		}
		
		AFPushNotification notification 
			= new AFPushNotification(ctx, intent, targetClass, appName, appIcon, when);
		return notification;
	}
		
	/**
	 * The single instance is created on the first call and reused afterwards.
	 */
	public static AFPushManager getInstance() {
		if(instance == null) {
			instance = new AFPushManager();
		}
		
		return instance;
	}
	
	/**
	 * The push token lives only in memory and is not persisted.
	 */
	public static void setPushToken(String pushToken) {
		getInstance().pushToken = pushToken;
	}
	
	public static String getPushToken() {
		return getInstance().pushToken;
	}
	
	public static void setPushRegistrationId(String id) {
		// A null or empty id is stored as the literal "null".
		if(id == null || id.length() == 0) id = "null";
		
		Context context = AFActivityManager.getInstance().getApplicationContext();
		
		// Persisting and the change callback happen only with an application context and an id
		// different from the current one, which may come from preferences; for example, setting
		// "abc" while "abc" is stored only updates memory.
		if(context != null && !id.equals(getPushRegistrationId())) {
			AFLogger.d("id="+id+", old_id="+getPushRegistrationId());
			getInstance().pushRegistrationId = id;
			AFGlobal.onPushRegistrationChanged();
			AFSharedPreference.putString(context, PUSH_REG_ID_KEY, id);
		} else {
			getInstance().pushRegistrationId = id;
		}
		
		if(AFConfig.isTestMode()) {
			AFLogger.i_ex("setPushRegistrationIdentifier() with " + id);
		}
	}
	
	/**
	 * Memory is read first and preferences only when memory is null and a context exists; the
	 * result is never null or empty, falling back to "null".
	 */
	public static String getPushRegistrationId() {
		String id = getInstance().pushRegistrationId;
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if(id == null && context != null) {
			id = AFSharedPreference.getString(context, PUSH_REG_ID_KEY);
		}
		
		if(id == null || id.length() == 0) id = "null";
		
		return id;
	}
	
	public static boolean hastPushRegistrationId() {
		String id = getPushRegistrationId();
		
		// False whenever the getter falls back to the "null" marker.
		if (id == null || id.length() == 0 || id.equals("null")) {
			return false;
		}
		return true;
	}
	
	public static void validatePushRegistration() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		
		if(context != null) {
			String memId = getInstance().pushRegistrationId;
			String dbId = AFSharedPreference.getString(context, PUSH_REG_ID_KEY);
			
			// When the in-memory id is a real id that differs from the stored one, it is passed
			// back through setPushRegistrationId.
			if(memId != null && !memId.equals("null") && !memId.equals(dbId)) {
				AFPushManager.setPushRegistrationId(memId);
			}
		}
	}
	
	public static class AFPushToken {
		public int fc_id;
		public int push_notification_id;
		public int push_notification_content_id;
	}

	public static void handleBaiduPushRegistration(Intent intent) {
		if(intent == null) {
			// A null intent sets the registration id to "null".
			AFPushManager.setPushRegistrationId(null);
		} else {
			String method = intent.getStringExtra("method");
			int errorCode = intent.getIntExtra("error_msg", 0);
			String content = "";
			if (intent.getByteArrayExtra("content") != null) {
				// Decodes the bytes with the platform default charset.
				content = new String(intent.getByteArrayExtra("content"));
			}
			
			// Only a successful bind reply is parsed; its channel_id and user_id are serialized
			// together as a JSON object string, which becomes the registration id.
			if(method.equals("method_bind") && errorCode == 0) {
				
				try {
					JSONObject params = new JSONObject(content)
						.getJSONObject("response_params");
					
					String channelid = params.getString("channel_id");
					String userid = params.getString("user_id");
										
					if(userid != null && channelid != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("user_id", userid);
						map.put("channel_id", channelid);
						
						String pushRegistrationId = new Gson().toJson(map);
						AFPushManager.setPushRegistrationId(pushRegistrationId);
						AFLogger.d("BaiduPush Bind Done! : "+pushRegistrationId);
					}
				} catch (Exception e) {
					AFLogger.w_ex("BaiduPush could not parse json infos with following error="+e
							+", content="+content);
				}
	        } else {
	        	AFLogger.w_ex("BaiduPush could not bind its service with following error: errorCode="
						+errorCode+", content="+content);
	        }
		}
	}
	
	public void requestRegistration() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if (context != null) {
			// Gives up after five attempts; this method does not change the count itself.
			if (retryCount >= maxRetryCount) {
				AFLogger.d("requestRegistration = Max retryCount reached :: " + maxRetryCount);
				return ;
			}
			Activity activity = AFActivityManager.getInstance().getActivity();
			// With a context but no current activity, nothing is sent and nothing is logged.
			if (activity != null) {
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AFLogger.d("requestRegistration = Send :: " + AFUserProfile.getInstance().getDeviceMarketAppId());
						AFRequestManager requestManager = AFRequestManager.getInstance();
						requestManager.requestPushRegistration();
					}
				});
			}
		} else {
			AFLogger.d("requestRegistration = Fail to send :: getDeviceMarketAppId=" 
					+ AFUserProfile.getInstance().getDeviceMarketAppId()
					+ ", push_id=" + AFPushManager.getPushRegistrationId());
		}
	}

	public void requestRegistrationAfter(long milliseconds) {
		// Stopping first leaves at most one pending retry, which calls requestRegistration after
		// the delay.
		retryTimer.stop();
		retryTimer.start(milliseconds, new TimerTask() {
			@Override
			public void run() {
				requestRegistration();
			}
		});
	}
	
	public void cancelRegistrationRequest() {
		retryTimer.stop();
		// Resetting the count allows five fresh attempts.
		retryCount = 0;
	}
	
	public void increaseRetryCount() {
		retryCount++;
	}
	
	// Inner class
	private static class AFPhoneStateListener extends PhoneStateListener {
		private AFImagePushView pushView;
		private WindowManager wm;
		private TelephonyManager tm;
		
		public AFPhoneStateListener(AFImagePushView pushView, WindowManager wm, TelephonyManager tm) {
			this.pushView = pushView;
			this.wm = wm;
			this.tm = tm;
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			// Ringing or off-hook hides the overlay and unregisters this listener; a return to
			// idle is ignored.
			if(state != TelephonyManager.CALL_STATE_IDLE) {
				pushView.hide(wm);
				tm.listen(this, PhoneStateListener.LISTEN_NONE);
			}
		}
	}
	
}
