/*
 * Gathers app, OS, device, screen, network and time details into the public fields of one shared
 * instance, which fetchData fills from a Context. App version, OS version, device id, locale,
 * model, referrer and time zone name are read only while null, so they stay fixed after their
 * first success. Orientation, screen size, network status, local time and time zone offset are
 * refreshed on every call.
 */
package com.veldetix.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.openudid.OpenUDID_manager;

public class DeviceInfo {

	public String apiKey;
	public String uniqueId;
	public String localTime;
	public String appVersion;
	public String osVersion;
	public String model;
	public String locale;
	public int timezoneOffset;
	public String timezoneName;
	public String screenSize;
	public int screenHeight;
	public int screenwidth;
	public int networkStatus;
	public int orientation;
	public String referrer;
	@Deprecated
	public boolean isInAppPurchasedUser;

	private static DeviceInfo instance = null;

	/**
	 * Creates the instance on first use; every later caller gets the same object and its retained
	 * fields.
	 */
	public static DeviceInfo sharedDevcie() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}

  /**
   * A failed app version lookup is reported and leaves appVersion null, so the next call retries
   * it; the remaining steps still run.
   */
  public void fetchData(Context context) throws Exception {

		try {
			if (appVersion == null) {
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_APP_VERSION));
		}
		if (osVersion == null)
			osVersion = android.os.Build.VERSION.RELEASE;
		if (uniqueId == null)
			uniqueId = getDeviceId(context);
		if (locale == null)
			locale = Locale.getDefault().toString();
		if (model == null)
			model = android.os.Build.MODEL;
		if (referrer == null) {
			referrer = AFRefererReciever.getReferrer(context);
		}

		orientation = context.getResources().getConfiguration().orientation;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Any exception or null from the helpers leaves a zero Point, giving width 0, height 0 and
		// screenSize "0/0".
		Point size = null;
		try
		{
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2){
				size =getScreenSize(display);
			}else {
				size =getScreenSizeAfter13(display);
			}
			if(size==null)size=new Point();
		}catch (Exception e)
		{
			if(size==null)size=new Point();
		}
		finally
		{
			if(size==null)size=new Point();
		}
		screenwidth = size.x;
		screenHeight = size.y;
		// Width, then height, joined by a slash: 1080 and 1920 give "1080/1920".
		screenSize = String.valueOf(screenwidth) + "/" + String.valueOf(screenHeight);

		try {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// WiMAX is reported as Wi-Fi.
			NetworkInfo wiMAX = null;
			try {
				wiMAX = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			} catch (Exception ex) {
				// Ignore: This network info is not available.
			}

			// The first available network wins in the order WiMAX, Wi-Fi, mobile, so a device with
			// both Wi-Fi and mobile reports Wi-Fi; the enum ordinal is stored.
			if (wiMAX != null && wiMAX.isAvailable()) {
				networkStatus = AFGlobal.NETWORK_STATUS.WI_FI.ordinal();
			} else if (wifi != null && wifi.isAvailable()) {
				networkStatus = AFGlobal.NETWORK_STATUS.WI_FI.ordinal();
			} else if (mobile != null && mobile.isAvailable()) {
				networkStatus = AFGlobal.NETWORK_STATUS.MOBILE.ordinal();
			} else {
				networkStatus = AFGlobal.NETWORK_STATUS.NONE.ordinal();
			}

		} catch (Exception e) {
			networkStatus = AFGlobal.NETWORK_STATUS.NONE.ordinal();
			AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_NETWORK_STATUS.getType(), e.getMessage()));
		}

		// The formatter uses the default time zone, so localTime is the device clock as twelve
		// digits, from year down to minute.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmm", new Locale("en_US"));
		localTime = dataFormat.format(new Date());

		if (timezoneName == null) {
			timezoneName = dataFormat.getTimeZone().getDisplayName(new Locale("en_US"));
		}

		// Integer division of the raw millisecond offset truncates to whole hours: a +5:30 zone
		// (19800000 ms) gives 5. Daylight saving is not part of the raw offset.
		timezoneOffset = (dataFormat.getTimeZone().getRawOffset() / 3600000);
	}

	/**
	 * If Gson or URL encoding throws, the unencoded literal "{}" is returned instead.
	 */
	public String getCustomParameterJSONString() {
		String ret = "{}";

		try {
			Gson gson = new Gson();

      ret = URLEncoder.encode(gson.toJson(AFConfig.getCustomParameterMap()), "UTF8");
		} catch (Exception e) {
		}

		return ret;
	}

	public String getStickinessCustomParameterJSONString() {
		String ret = "{}";

		try {
			Gson gson = new Gson();

      ret = URLEncoder.encode(gson.toJson(AFConfig.getStickinessCustomParameterMap()), "UTF8");
		} catch (Exception e) {
		}

		return ret;
	}

	// Get Device ID
	private String getDeviceId(Context context) {
		// OpenUDID is tried first; the Android ID is read only if that throws or yields null.
		String ret = null;

		try {
			OpenUDID_manager.sync(context);
      ret = OpenUDID_manager.getOpenUDID();
		} catch (Exception e) {
			// Fall back to the Android ID below.
		}

		if (ret == null) {
			ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null value, this fixed value, or any id under 15 characters is reported as
			// NO_DEVICE_ID and yields null, so uniqueId stays null and later fetchData calls
			// retry.
			if (ret == null || ret.equals("9774d56d682e549c") || ret.length() < 15) {
				ret = null;
				AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.NO_DEVICE_ID.getType(), "NO_ANDROID_ID"));
			}
		}

    return ret;
  }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private Point getScreenSizeAfter13(Display display)
	{
		Point size = new Point();

		// Because the version check is repeated here, older platforms get a zero Point instead of
		// a getSize call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		}
		return size;
	}

	private Point getScreenSize(Display display)
	{
		Point size = new Point();
		size.x = display.getWidth();  // deprecated
		size.y = display.getHeight();  // deprecated
		return size;
	}
	/**
	 * Uses a throwaway instance to reach the private helpers, leaving the shared fields untouched;
	 * returns 0 when the size can't be read.
	 */
	public static int getScreenHeight(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point pSize =null;
		try
		{
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2){
				pSize =new DeviceInfo().getScreenSize(display);
			}else {
				pSize =new DeviceInfo().getScreenSizeAfter13(display);
			}
			if(pSize==null)pSize=new Point();
		}catch (Exception e)
		{
			if(pSize==null)pSize=new Point();
		}
		finally
		{
			if(pSize==null)pSize=new Point();
		}
		return pSize.y;
	}

}
