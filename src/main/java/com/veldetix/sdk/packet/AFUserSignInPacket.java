/*
 * Builds the form-encoded POST body for the user sign-in request and ignores the reply. The
 * constructor hands POST and the sign-in URL to the base packet, headers come from the shared
 * general header setter, and getQueryString returns null, so every value travels in the body.
 * onSetBody collects values from the device info singleton, the user profile, the config, the push
 * manager and a fixed SDK version string, formats them into one query string, writes it and closes
 * the stream.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * User Sign-In Packet
 */
public class AFUserSignInPacket extends AFHttpUrlConnectionPacket {

	public AFUserSignInPacket() {
		super(AFHttpMethodType.POST, AFUrl.USER_SIGN_IN.toString());
	}

	@Override
	public String getQueryString() {
		return null;
	}
	
	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection) throws ProtocolException {
		setGeneralHeader(httpUrlConnection);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		// writeBytes keeps only the low eight bits of each char, so any character above 0xFF in
		// the formatted query would be cut down to one byte.
		DataOutputStream httpOut = new DataOutputStream(outputStream);
		DeviceInfo info = DeviceInfo.sharedDevcie();
		QueryString qs = new QueryString();
		
		qs.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
    	qs.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
    	qs.put("session_device_market_app_id", 
    			DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		
		qs.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		qs.put("locale", DefaultToUtf8.encode(info.locale));				
		qs.put("device_id", DefaultToUtf8.encode(info.uniqueId));
		// getPushRegistrationId returns the literal "null" when no id is held in memory or in
		// preferences, so this field is never empty.
		qs.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
		qs.put("timezone_name", DefaultToUtf8.encode(info.timezoneName));
		// The timezone offset, orientation and OS type are put in without the UTF-8 encoding step
		// used for the other values.
		qs.put("timezone_offset", info.timezoneOffset);
		qs.put("local_time", DefaultToUtf8.encode(info.localTime));
		qs.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		qs.put("resolution", DefaultToUtf8.encode(info.screenSize));
		qs.put("orientation", info.orientation);
		qs.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		qs.put("os_version", DefaultToUtf8.encode(info.osVersion));
		qs.put("device_model", DefaultToUtf8.encode(info.model));
		qs.put("app_version", DefaultToUtf8.encode(info.appVersion));
		// Both parameter sets go in as JSON strings exactly as DeviceInfo returns them, without
		// encoding.
		qs.put("custom_parameters", info.getCustomParameterJSONString());
		qs.put("stickiness_custom_parameters", info.getStickinessCustomParameterJSONString());
		qs.put("referrer", DefaultToUtf8.encode(info.referrer));		
    	qs.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
    	qs.put("session_device_market_app_id", 
    			DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
    	qs.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
    	qs.put("user_type", AFUserProfile.getInstance().getUserType().getType());
    	
    	AFLogger.d(this, "[QueryString]\n"+qs.toString());
    	httpOut.writeBytes(qs.formatQuery());
        httpOut.flush();
        // Closing the DataOutputStream also closes the wrapped connection stream, so nothing can
        // be written to the body after this method.
        httpOut.close();
	}	
	
	/**
	 * The server response is not read or parsed here.
	 */
	@Override
	public void onResponse(InputStream inputStream) throws Exception {
	}	
}
