/*
 * Reports to the server that a received push notification was acted on, by sending a PUT to the
 * push-run endpoint with the notification's id in the path. onSetBody builds a form-encoded body
 * from the API key, device and locale details, the session identifiers held in AFUserProfile, the
 * whole push token serialized as JSON, and the user when one is set. onResponse only checks that
 * some reply bytes arrived and does not read their content.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFPushRunPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Set once in the constructor so that onSetBody can serialize it later. Nothing changes it
	 * afterwards.
	 */
	private AFPushManager.AFPushToken pushToken		= null;
	
	
	public AFPushRunPacket(AFPushManager.AFPushToken _pushToken) {
		// The id is appended as a path segment, so a push_notification_id of 42 gives the PUSH_RUN
		// URL followed by "/42". A null token throws NullPointerException here, before the packet
		// exists.
		super(AFHttpPacket.AFHttpMethodType.PUT, AFUrl.PUSH_RUN.toString() + "/" + _pushToken.push_notification_id);

		pushToken							= _pushToken;
	}
	
	@Override
	public String getQueryString() { return null; }

	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection) throws ProtocolException {
		setGeneralHeader(httpUrlConnection);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream binaryWrite		= new DataOutputStream(outputStream);
		DeviceInfo deviceInfo				= DeviceInfo.sharedDevcie();
		QueryString queryString			= new QueryString();
		
		queryString.put("api_key", 					DefaultToUtf8.encode(AFConfig.getApiKey()));
		// Sends the ordinal of ANDROID, its position within OS_TYPE, as a number.
		queryString.put("os_platform", 				AFGlobal.OS_TYPE.ANDROID.ordinal());
		queryString.put("locale", 					DefaultToUtf8.encode(deviceInfo.locale));
		queryString.put("device_id", 				DefaultToUtf8.encode(deviceInfo.uniqueId));
		queryString.put("timezone_offset", 			deviceInfo.timezoneOffset);
		queryString.put("local_time", 				DefaultToUtf8.encode(deviceInfo.localTime));
		queryString.put("sdk_version", 				DefaultToUtf8.encode("2.5.5"));
		
		queryString.put("session_device_id", 		DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		queryString.put("session_device_market_app_id",	
													DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		
		Gson gson									= new Gson();
		// Gson writes the token's non-transient fields into one JSON object. That JSON text then
		// passes through DefaultToUtf8.encode like the other text values.
		queryString.put("push_token", 				DefaultToUtf8.encode(gson.toJson(pushToken)));
		
		// The user fields are added only when the profile holds a user id.
		if (AFUserProfile.getInstance().getUserId() != null) {
			queryString.put("user_id", 					DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			queryString.put("user_type", 				AFUserProfile.getInstance().getUserType().getType());
		}
			
	    /***
	     * log (Query String Info)
	     */
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());
		
		binaryWrite.writeBytes(queryString.formatQuery());
		binaryWrite.flush();
		binaryWrite.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		// Only a null byte array counts as failure. Any non-null body, including one that reports
		// an error, completes without throwing because it is never parsed.
		byte[] data			= readBytes(inputStream);
		
	     /***
	     * occurred Exception
	     */
		if(data == null)
			throw new AFException(AFExceptionCode.INVALID_PUSH_RUN_REQUEST);
	}
}
