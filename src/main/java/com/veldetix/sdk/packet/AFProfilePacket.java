/*
 * Sends a PUT to the profile URL, with the device market app id as the last path segment. The form
 * body carries the API key, device, purchase, custom-parameter and session fields, plus user
 * fields when the shared profile has a user id. The response is checked only for an error object,
 * and nothing is stored on success.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFProfilePacket extends AFHttpUrlConnectionPacket {

	public AFProfilePacket() {
		// The path is fixed at construction. For example, an id of 42 gives PROFILE/42, and a null
		// id gives PROFILE/0. The id field in the body is read again at send time.
		super(AFHttpMethodType.PUT, AFUrl.PROFILE.toString() + "/" + (AFUserProfile.getInstance().getDeviceMarketAppId() == null ? "0" : AFUserProfile.getInstance().getDeviceMarketAppId()));
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection)
			throws ProtocolException {
		
		setGeneralHeader(httpUrlConnection);
	}

	@Override
	public void onSetBody(OutputStream ostream) throws IOException {
		DataOutputStream request = new DataOutputStream(ostream);
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		
		AFHttpPacket.QueryString qs = new AFHttpPacket.QueryString();
		
		// This is the profile's current value when the body is written, which can differ from the
		// path segment if the profile changed after construction.
		qs.put("id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		qs.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		qs.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		qs.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		qs.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		qs.put("paid_flag", deviceInfo.isInAppPurchasedUser);
		qs.put("paid_count", AFConfig.getInAppPurchaseCount());
		qs.put("custom_parameters", deviceInfo.getCustomParameterJSONString());
		qs.put("stickiness_custom_parameters", deviceInfo.getStickinessCustomParameterJSONString());
		qs.put("referrer", DefaultToUtf8.encode(deviceInfo.referrer));
		qs.put("local_time", DefaultToUtf8.encode(deviceInfo.localTime));
		qs.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		
		// User fields are sent only when the shared profile has a user id, and user_type is read
		// from the same profile.
		if (AFUserProfile.getInstance().getUserId() != null)
		{
			qs.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			qs.put("user_type", AFUserProfile.getInstance().getUserType().getType());	
		}

		AFLogger.d(this, "[QueryString]\n" + qs.toString());
		
		// writeBytes drops the high byte of each char, so every value must already be
		// ASCII-encoded.
		request.writeBytes(qs.formatQuery());
		request.flush();
		request.close();
	}

	@Override
	public void onResponse(InputStream istream) throws Exception {
		byte [] data = readBytes(istream);		
		String strResponse = new String(data, "UTF-8");
		
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		// An empty body parses to null and is reported as an invalid session request.
		ProfileJson profileJson = gson.fromJson(strResponse, ProfileJson.class);
		
		if (profileJson == null)
			throw new AFException(AFExceptionCode.INVALID_SESSION_REQUEST);			
			
		if (profileJson.error != null) {
			// The server's own error type and message become the exception; a response without an
			// error returns silently.
			throw new AFException(profileJson.error.type, profileJson.error.message);
		}
	}
	
	// json fields
	
	public class ProfileJson {
		private class Error {
			@SuppressWarnings("unused")
			private int type;
			@SuppressWarnings("unused")
			private String message;
		}
		
		private Error error;
	}
}
