/*
 * Registers the device's push identifier with the server and turns the reply into a push
 * registration result. onSetHeader and onSetBody prepare a POST whose form-encoded body carries
 * the API key, device details, the market app id, the push identifier and the user when one is
 * set. onResponse decodes the JSON reply with Gson and either throws an AFException or stores a
 * status and retry delay in pushResult. getAFPushRegistrationResult reads that result back, and
 * before a successful reply it returns an empty default instead.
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
import com.veldetix.sdk.push.AFPushRegistrationResult;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFPushRegistrationPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Stays null until onResponse parses a reply without error. getAFPushRegistrationResult fills
	 * it with a default object if it is read before then.
	 */
	private AFPushRegistrationResult pushResult = null;
	
	
	public AFPushRegistrationPacket() {
		super(AFHttpPacket.AFHttpMethodType.POST, AFUrl.PUSH_REGISTRATION.toString());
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
		queryString.put("device_id", 				DefaultToUtf8.encode(deviceInfo.uniqueId));
		queryString.put("sdk_version", 				DefaultToUtf8.encode("2.5.5"));
		queryString.put("os_platform", 				AFGlobal.OS_TYPE.ANDROID);
		queryString.put("os_version", 				DefaultToUtf8.encode(deviceInfo.osVersion));
		
		queryString.put("device_market_app_id", 	DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		queryString.put("push_id", 					DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
		
		// user_id and user_type are sent only when the profile holds a user id. Otherwise the
		// request describes the device alone.
		if (AFUserProfile.getInstance().getUserId() != null) {
			queryString.put("user_id", 					DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			queryString.put("user_type", 				AFUserProfile.getInstance().getUserType().getType());
		}
			
	    /***
	     * log (Query String Info)
	     */
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());
		
		// writeBytes writes only the low eight bits of each char, so the formatted query has to be
		// plain single-byte text. The text values above pass through DefaultToUtf8.encode first.
		binaryWrite.writeBytes(queryString.formatQuery());
		binaryWrite.flush();
		// Closing the DataOutputStream also closes the output stream it wraps, so nothing more can
		// be written to the request after this.
		binaryWrite.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		// A null byte array from readBytes is raised as INVALID_PUSH_REGISTRATION_REQUEST before
		// any decoding is tried.
		byte[] data			= readBytes(inputStream);
		
	     /***
	     * occurred Exception
	     */
		if(data == null)
			throw new AFException(AFExceptionCode.INVALID_PUSH_REGISTRATION_REQUEST);
		
		String strResponse	= new String(data, "UTF-8");
		
		/***
	     * log (Response Info)
	     */
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		
		// Gson returns null for an empty reply body, and the next check turns that into the same
		// INVALID_PUSH_REGISTRATION_REQUEST error.
		RegistrationJson json = gson.fromJson(strResponse, RegistrationJson.class);

		if(json == null)
			throw new AFException(AFExceptionCode.INVALID_PUSH_REGISTRATION_REQUEST);
		
		/***
	     * occurred Exception
	     */
		if(json.error != null) {
			// A server-reported error is rethrown with the server's own type code and message, and
			// pushResult keeps its earlier value.
			throw new AFException(json.error.type, json.error.message);
		}
		
		pushResult = new AFPushRegistrationResult();
		// The numeric status is used as an index into PUSH_REG_STATUS, so 0 maps to its first
		// constant and 1 to its second. A value outside that range throws
		// ArrayIndexOutOfBoundsException.
		pushResult.status 						= AFPushRegistrationResult.PUSH_REG_STATUS.values()[json.registration.status];
		pushResult.retryTimerMilliseconds		= json.registration.retry_timer_milliseconds;
	}
	
	public AFPushRegistrationResult getAFPushRegistrationResult() {
		// Callers never get null. A fresh default result is created on first access and kept for
		// later calls.
		if(pushResult == null)
			pushResult = new AFPushRegistrationResult();
		
		return pushResult;
	}
	
	
	/**
	 * Mirrors the reply JSON for Gson: either an error with type and message, or a registration
	 * with a status index and a retry delay in milliseconds. Gson maps by field name, so these
	 * names must match the JSON keys exactly.
	 */
	private class RegistrationJson {
		private Error error;
		private Registration registration;
		
		private class Error {
			private int type;
			private String message;
		}
		
		private class Registration {
			private int status;
			private long retry_timer_milliseconds;
		}
	}
}
