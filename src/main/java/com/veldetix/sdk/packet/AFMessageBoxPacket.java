/*
 * Builds a form-encoded POST body with device, session and user fields plus the requested message
 * box type, and sends it to the message box URL. The response is first parsed as an error object,
 * and a server error there is thrown as an AFException. Otherwise the body is parsed as an array
 * of campaigns, and each campaign's sdk_data is turned into an AdInfo through AFImpressionPacket.
 * The impressions and the raw response are read through the getters after onResponse has run.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFMessageBoxType;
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
import java.util.ArrayList;

public class AFMessageBoxPacket extends AFHttpUrlConnectionPacket {
	private String userId = null;
	private String jsonResponseString;
	private AFMessageBoxType messageBoxType;
	
	/**
	 * userId may be null, in which case user_id and user_type are left out of the body.
	 */
	public AFMessageBoxPacket(String userId, AFMessageBoxType messageBoxType) {
		super(AFHttpMethodType.POST, AFUrl.MESSAGE_BOX.toString());

		this.userId = userId;
		this.messageBoxType = messageBoxType;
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

		qs.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		qs.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
		qs.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		qs.put("network_status", deviceInfo.networkStatus);
		qs.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
		qs.put("timezone_name", DefaultToUtf8.encode(deviceInfo.timezoneName));
		qs.put("timezone_offset", deviceInfo.timezoneOffset);
		qs.put("local_time", DefaultToUtf8.encode(deviceInfo.localTime));
		qs.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		qs.put("resolution", DefaultToUtf8.encode(deviceInfo.screenSize));
		qs.put("orientation", deviceInfo.orientation);
		qs.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		qs.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
		qs.put("device_model", DefaultToUtf8.encode(deviceInfo.model));
		qs.put("app_version", DefaultToUtf8.encode(deviceInfo.appVersion));
		qs.put("paid_count", AFConfig.getInAppPurchaseCount());
		qs.put("custom_parameters", deviceInfo.getCustomParameterJSONString());
		qs.put("stickiness_custom_parameters", deviceInfo.getStickinessCustomParameterJSONString());
		qs.put("referrer", DefaultToUtf8.encode(deviceInfo.referrer));
		qs.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		qs.put("cached_flag", "false");		
		qs.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		qs.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		qs.put("multiple_match_flag", "true");
	
		// Only the id comes from this packet; user_type is read from the shared AFUserProfile when
		// the body is built.
		if (userId != null) {
			qs.put("user_id", DefaultToUtf8.encode(userId));
			qs.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		
		// messageBoxType must be non-null here; its int type is sent as a decimal string.
		qs.put("message_box_type", Integer.toString(messageBoxType.getType()));	
		qs.put("json_flag", "true");
		
		AFLogger.d(this, "[QueryString]\n" + qs.toString());
		
		// writeBytes keeps only the low eight bits of each char, so the formatted query has to be
		// plain ASCII already.
		request.writeBytes(qs.formatQuery());
		request.flush();
		// Closing the DataOutputStream also closes the connection's output stream, so nothing can
		// be written after this.
		request.close();
	}
	
	@Override
	public void onResponse(InputStream istream) throws Exception {
		byte [] data = readBytes(istream);	

		// An unreadable body clears any earlier response string and calls error() before throwing.
		if (data == null) {
			jsonResponseString = null;
			error();
			
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_DISPLAYED);
		}
		
		String strResponse = new String(data, "UTF-8");
		
		Gson gson = new Gson();

		// The first parse only looks for an error object. A JSON array makes Gson throw, and that
		// lands in the generic catch below, not in the AFException branch.
		try {
			MessageBoxErrorJson error = gson.fromJson(strResponse, MessageBoxErrorJson.class);
			
			// Gson returns null for an empty body, which is reported as an invalid request.
			if (error == null) {
				error();
				throw new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
			}
			
			if (error.error != null) {
				error();
				throw new AFException(error.error.type, error.error.message);
			}
		}
		catch (AFException e) {
			// Rethrown so that server errors are not swallowed by the generic catch that follows.
			throw e;
		}
		catch (Exception e) {
			// The raw text is kept only when the object parse failed. For example, a body like
			// [{"sdk_data":"..."}] ends up here. An object body without an error leaves this field
			// unchanged and makes the array parse below throw.
			jsonResponseString = strResponse;
		}
		
		try {
			MessageBoxCampaignJson [] campaigns = gson.fromJson(strResponse, MessageBoxCampaignJson[].class);
			// Cleared only after the array parse succeeds, so a failed parse leaves the previous
			// list in place.
			impressions.clear();

			for (MessageBoxCampaignJson campaign : campaigns) {
				String sdkData = campaign.sdk_data;
				
				if (sdkData != null) {
					try {
						// sdk_data is itself a JSON string, so it is parsed a second time into an
						// Impression.
						AFImpressionPacket.ImpressionJson.Impression impression = gson.fromJson(sdkData, AFImpressionPacket.ImpressionJson.Impression.class);
						AdInfo adInfo = AFImpressionPacket.parseImpression(impression, userId, "null");
						// Each message box impression starts at view index 0.
						adInfo.content.viewIndex = 0;
						impressions.add(adInfo);
					}
					catch (Exception e) {
						// campaigns whose sdk data can't be parsed are skipped
					}
				}
			}
		}
		catch (Exception e) {
			// A body that is not a campaign array propagates to the caller.
			throw e;
		}
	}
	
	@Override
	public String getQueryString() {
		// All parameters travel in the POST body, so no query string is added to the URL.
		return null;
	}
	
	// message box fields
	
	private class MessageBoxErrorJson {
		private class Error {
			private int type;
			private String message;
			private int retry_timer_milliseconds;
		}
		
		private Error error;
	}
	
	private class MessageBoxCampaignJson {
		private String sdk_data;
	}
	
	// impressions
	
	private ArrayList<AdInfo> impressions = new ArrayList<AdInfo>();

	/**
	 * Returns the live list, which the next onResponse clears and refills.
	 */
	public ArrayList<AdInfo> getImpressions() {
		return impressions;
	}
	
	/**
	 * Non-null only after a response whose error-object parse failed.
	 */
	public String getResponseString() {
		return jsonResponseString;
	}
}
