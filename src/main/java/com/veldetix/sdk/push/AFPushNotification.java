/*
 * Turns an incoming push Intent's extras into an Android Notification whose tap opens
 * VeldeTixPushActivity, carrying the click URL, target class and push token. The constructor reads
 * the title, message, ticker and two JSON strings, then applies the notification settings. It next
 * validates the template settings, falling back to the text-only template on any failure, and
 * finally calls buildObj. buildObj reads only instance fields, so setImage followed by rebuild
 * produces a fresh notification with the new image. The validated image-window options are exposed
 * through package-private getters.
 */
package com.veldetix.sdk.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import com.veldetix.ads.VeldeTixPushActivity;
import com.veldetix.sdk.util.AFResourceUtil;
import com.veldetix.sdk.util.AFUtility;
import com.google.gson.Gson;

import java.util.Arrays;

public class AFPushNotification {

	/** 팝업창과 이미지 슬라이드뷰가 오버레이 되는 방식인 경우 */
	public static final String PUSH_LAYOUT_TYPE_OVERLAY = "overlay";
	/**
	 * Only these two template values pass validation; anything else, including a missing value,
	 * makes the constructor use text_only.
	 */
	public static final String PUSH_TEMPLATE_TYPE_TEXT_ONLY = "text_only";
	public static final String PUSH_TEMPLATE_TYPE_IMAGE = "image";

	/** 로컬(앱에 같이 포함된 이미지)을 설정한 경우 받는 값 */
	public static final String PUSH_IMAGE_SRC_LOCAL = "local";
	/** 서버(원격지에 두고 URL을 이용하여 다운로드한 이미지)를 설정한 경우 받는 값 */
	public static final String PUSH_IMAGE_SRC_SERVER = "server";

	/** 팝업형태로 이미지를 띄울 경우 받는 값 */
	public static final String PUSH_IMAGE_VIEW_TYPE_ALERT = "alert";
	/** 전화가 올경우(통화)와 같은 창에다 팝업으로 이미지를 띄울 경우 받는 값 */
	public static final String PUSH_IMAGE_VIEW_TYPE_PHONE = "phone";

	/** 팝업으로 이미지를 띄울경우 잠금화면에서만 보여지는 경우 받는 값 */
	public static final String PUSH_IMAGE_VIEW_MODE_LOCK_ONLY = "lock_only";
	/**
	 * Together with lock_only, these are the only visible_mode values accepted for the image
	 * template; any other value drops the notification to text_only.
	 */
	public static final String PUSH_IMAGE_VIEW_MODE_WITHOUT_FULLSCREEN = "without_fullscreen";
	public static final String PUSH_IMAGE_VIEW_MODE_ALWAYS = "always";

	public static int customIntentFlags = -1;
	/**
	 * A value other than -1 overrides the pending-intent flags for every notification built
	 * afterward, whether those flags were defaulted or read from JSON; being static, it is shared
	 * by all instances.
	 */
	public static int customPendingFlags = -1;
	private String title = null;
	private String message = null;
	private String tickerText = null;
	private String clickUrl = null;

	/** 이미지 경로를 저장 */
	private String imagePath;
	/** 해당 템플릿 종류 저장 */
	private String template;
	/** 해당 레이아웃 종류 저장 */
	private String layout;

	/** 이미지를 어디서 받을 곳인지 */
	private String imageSourceType;
	/** 가져온 이미지를 가지고 있는다. */
	private Drawable image;

	private String actionButtonText;
	private String closeButtonText;

	private Notification notification;
	private Context context;
	private Class<?> targetClass;
	private long when;
	private boolean isAutoCancelled;
	private int icon;
	private int defaults;
	private int requestCode;
	private int pendingIntentFlags;
	private String notificationSettingJSON;
	private String templateJSON;
	/**
	 * Replaced only by a parsed image template's view_type: phone gives TYPE_PRIORITY_PHONE and
	 * alert gives TYPE_SYSTEM_ALERT.
	 */
	private int imageWindowViewType = WindowManager.LayoutParams.TYPE_PHONE;
	private String imageWindowVisibleMode = PUSH_IMAGE_VIEW_MODE_LOCK_ONLY;
	private boolean isBackgroundCloseView = false;
	private boolean useBigPictureStyle = true;
	private String pushToken = null;

	public AFPushNotification(Context context, Intent notificationData, Class<?> targetClass, String pushAppname,
			int pushIcon, long pushWhen) {
		notification = generateNotification(context, notificationData, targetClass, pushAppname, pushIcon, pushWhen);
	}

	@SuppressLint("NewApi")
	private Notification generateNotification(Context context, Intent notificationData, Class<?> targetClass,
			String pushAppname, int pushIcon, long pushWhen) {
		// Context and target class are kept because rebuild() calls buildObj again later without
		// these arguments.
		this.context = context;
		this.targetClass = targetClass;

		title = AFUtility.getStringFromBundle(notificationData, "ad_fresca_title");
		message = AFUtility.getStringFromBundle(notificationData, "ad_fresca_message");
		tickerText = AFUtility.getStringFromBundle(notificationData, "ad_fresca_ticker");
		clickUrl = AFUtility.getStringFromBundle(notificationData, "ad_fresca_click_url");
		pushToken = AFUtility.getStringFromBundle(notificationData, "ad_fresca_push_token");
		notificationSettingJSON = AFUtility.getStringFromBundle(notificationData, "ad_fresca_notification_settings");
		templateJSON = AFUtility.getStringFromBundle(notificationData, "ad_fresca_template_settings");

		icon = pushIcon;
		when = pushWhen;

		// These values hold when no notification settings JSON arrives or it fails to parse.
		pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		isAutoCancelled = true;
		defaults = 0;
		requestCode = 0;

		// An empty or missing title falls back to the app name; an empty ticker falls back to the
		// message, which may itself be null.
		if (title == null || title.length() == 0)
			title = pushAppname;

		if (tickerText == null || tickerText.length() == 0)
			tickerText = message;

		if (notificationSettingJSON != null) {
			try {
				// Gson fills a NotificationSetting made by its no-arg constructor, so JSON that
				// omits pending_intent_flags yields FLAG_ONE_SHOT, not the FLAG_UPDATE_CURRENT set
				// above. A parse failure, or JSON that parses to null, keeps the earlier defaults
				// because the exception is swallowed before any field is assigned.
				NotificationSetting ns = new Gson().fromJson(notificationSettingJSON, NotificationSetting.class);
				pendingIntentFlags = ns.pending_intent_flags;
				isAutoCancelled = ns.auto_cancel_flag;
				defaults = ns.defaults;
				requestCode = ns.request_code;
			} catch (Exception e) {
			}
		}

		if (customPendingFlags != -1)
			pendingIntentFlags = customPendingFlags;

		// Any invalid template setting falls back to the text-only template
		try {
			// Every throw here lands in the catch below, which only resets template; fields
			// already assigned, such as layout or imageSourceType, keep their values.
			if ((templateJSON == null)) {
				throw new Exception("Template JSON is null");
			}

			TemplateSetting ts = new Gson().fromJson(templateJSON, TemplateSetting.class);
			template = ts.template;
			if (template == null
					|| !Arrays.asList(PUSH_TEMPLATE_TYPE_TEXT_ONLY, PUSH_TEMPLATE_TYPE_IMAGE).contains(template))
				throw new Exception("Invalid template");

			if (template.equals(PUSH_TEMPLATE_TYPE_IMAGE)) {
				// An image template whose JSON lacks image_view_settings throws a
				// NullPointerException here, and the catch turns that into text_only as well.
				layout = ts.image_view_settings.layout;
				if (layout == null || !Arrays.asList(PUSH_LAYOUT_TYPE_OVERLAY).contains(layout))
					throw new Exception("Invalid layout");

				imageSourceType = ts.image_view_settings.image_source;
				if (imageSourceType == null
						|| !Arrays.asList(PUSH_IMAGE_SRC_LOCAL, PUSH_IMAGE_SRC_SERVER).contains(imageSourceType))
					throw new Exception("Invalid imageSourceType");

				// An omitted view_type keeps the ImageViewSetting default alert, giving
				// TYPE_SYSTEM_ALERT; for example "phone" gives TYPE_PRIORITY_PHONE, while "banner"
				// falls back to text_only.
				if (ts.image_view_settings.view_type.equals(PUSH_IMAGE_VIEW_TYPE_PHONE))
					imageWindowViewType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
				else if (ts.image_view_settings.view_type.equals(PUSH_IMAGE_VIEW_TYPE_ALERT))
					imageWindowViewType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				else
					throw new Exception("Invalid imageWindowViewType");

				imageWindowVisibleMode = ts.image_view_settings.visible_mode;
				if (imageWindowVisibleMode == null
						|| !Arrays.asList(PUSH_IMAGE_VIEW_MODE_LOCK_ONLY, PUSH_IMAGE_VIEW_MODE_WITHOUT_FULLSCREEN,
								PUSH_IMAGE_VIEW_MODE_ALWAYS).contains(imageWindowVisibleMode))
					throw new Exception("Invalid imageWindowVisibleMode");

				imagePath = ts.image_view_settings.image_path;
				if (imagePath == null || imagePath.length() == 0)
					throw new Exception("Invalid imagePath");
				// Only local images are loaded here. For server sources image stays null, so
				// buildObj uses BigTextStyle until an image is given through setImage and rebuild
				// is called.
				if (imageSourceType.equals(PUSH_IMAGE_SRC_LOCAL)) {
					image = AFResourceUtil.getDrawableFromLocalResources(context, imagePath);
					if (image == null) {
						throw new Exception("Invalid local image");
					}
				}
				actionButtonText = ts.image_view_settings.action_btn;
				closeButtonText = ts.image_view_settings.close_btn;
				isBackgroundCloseView = ts.image_view_settings.bg_close_flag;

				useBigPictureStyle = ts.image_view_settings.big_picture_style_flag;
			}
		} catch (Exception e) {
			template = PUSH_TEMPLATE_TYPE_TEXT_ONLY;
		}

		return buildObj();
	}

	/**
	 * Regenerates the notification from the current fields, for example after setImage. A sound
	 * from setSound lives only on the replaced Notification object and is not carried over.
	 */
	void rebuild() {
		this.notification = buildObj();
	}

	@SuppressLint("NewApi")
	private Notification buildObj() {
		// The tap always goes to VeldeTixPushActivity, which receives the click URL, the target
		// class as a Serializable extra and the push token.
		Intent notificationIntent = new Intent(context, VeldeTixPushActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		notificationIntent.putExtra("ad_fresca_click_url", clickUrl);
		notificationIntent.putExtra("ad_fresca_target_class", targetClass);
		notificationIntent.putExtra("ad_fresca_push_token", pushToken);

		// With FLAG_UPDATE_CURRENT, a later notification using the same requestCode replaces the
		// extras of an earlier pending intent for this activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,
				pendingIntentFlags);

		Notification noti;
		try {
			Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
					.setContentText(message).setTicker(tickerText).setContentIntent(contentIntent).setWhen(when)
					.setSmallIcon(icon).setAutoCancel(isAutoCancelled);
			// Zero is the Builder's own default, so setDefaults is only called for a non-zero
			// bitmask.
			if (defaults != 0)
				builder = builder.setDefaults(defaults);
			// Expanded styles exist only from Jelly Bean on; older builders get a plain
			// notification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// The picture style needs both the flag and a loaded image; otherwise the full
				// message is shown as expanded text.
				if (useBigPictureStyle & image != null) {
					Notification.BigPictureStyle bps = new Notification.BigPictureStyle().setBigContentTitle(title)
							.bigPicture(drawableToBitmap(image)).setSummaryText(message);
					builder = builder.setStyle(bps);
				} else {
					Notification.BigTextStyle bts = new Notification.BigTextStyle().setBigContentTitle(title)
							.bigText(message);
					builder = builder.setStyle(bts);
				}
			}
			noti = builder.build();
		} catch (Error e) {
			// Fallback for platforms without Notification.Builder
			noti = new Notification(icon, message, when);
			noti.setLatestEventInfo(context, title, message, contentIntent);
			if (isAutoCancelled)
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
			if (defaults != 0)
				noti.defaults = defaults;
		}
		return noti;
	}

	/**
	 * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn onto a new
	 * ARGB_8888 bitmap of its intrinsic size, with bounds stretched to cover the whole canvas.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public Notification getNotification() {
		return notification;
	}

	public Context getContext() {
		return context;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getTickerText() {
		return tickerText;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getImageSourceType() {
		return imageSourceType;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Read from the built notification, so it reflects the last buildObj call.
	 */
	public PendingIntent getContentIntent() {
		return getNotification().contentIntent;
	}

	/**
	 * Reads the built notification rather than the defaults field; the two agree after
	 * setDefaults.
	 */
	public int getDefaults() {
		return notification.defaults;
	}

	public boolean isAutoCancelled() {
		return isAutoCancelled;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public long getWhen() {
		return when;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Updates both the field, so rebuild keeps the value, and the current notification.
	 */
	public void setDefaults(int val) {
		defaults = val;
		notification.defaults = val;
	}

	public void setSound(Uri url) {
		notification.sound = url;
	}

	public Uri getSoundUri() {
		return notification.sound;
	}

	String getTemplate() {
		return template;
	}

	public String getActionButtonText() {
		return actionButtonText;
	}

	public String getCloseButtonText() {
		return closeButtonText;
	}

	public Drawable getImage() {
		return image;
	}

	void setImage(Drawable img) {
		image = img;
	}

	int getImageWindowViewType() {
		return imageWindowViewType;
	}

	String getImageWindowVisibleMode() {
		return imageWindowVisibleMode;
	}

	boolean isBackgroundCloseView() {
		return isBackgroundCloseView;
	}

	String getToken() {
		return pushToken;
	}

	/**
	 * Constructor values are what Gson keeps for keys missing from the notification settings JSON.
	 */
	private static class NotificationSetting {
		public int pending_intent_flags;
		public boolean auto_cancel_flag;
		public int defaults;
		public int request_code;

		public NotificationSetting() {
			pending_intent_flags = PendingIntent.FLAG_ONE_SHOT;
			auto_cancel_flag = true;
			defaults = 0;
			request_code = 0;
		}
	}

	/**
	 * A missing template key leaves text_only, and image_view_settings stays null unless the JSON
	 * supplies it.
	 */
	private static class TemplateSetting {
		public String template;
		public ImageViewSetting image_view_settings;

		private static class ImageViewSetting {
			public String layout;
			public String image_source;
			public String image_path;
			public String action_btn;
			public String close_btn;
			public String view_type;
			public String visible_mode;
			public boolean bg_close_flag;
			public boolean big_picture_style_flag;

			public ImageViewSetting() {
				layout = null;
				image_source = null;
				image_path = null;
				action_btn = null;
				close_btn = null;
				view_type = PUSH_IMAGE_VIEW_TYPE_ALERT; // 기본값으로 팝업창
				visible_mode = PUSH_IMAGE_VIEW_MODE_LOCK_ONLY;
				bg_close_flag = false;
				big_picture_style_flag = true;
			}
		}

		public TemplateSetting() {
			template = PUSH_TEMPLATE_TYPE_TEXT_ONLY;
			image_view_settings = null;
		}
	}
}
