/*
 * Requests a purchase index with a GET whose parameters are built in getQueryString, so the
 * request body stays empty. A successful response sets the index and overwrites the session device
 * ids in the shared AFUserProfile. These are the ids that the shown packets send as
 * session_device_id and session_device_market_app_id. On a server error, the retry delay is stored
 * before the exception is thrown, so the getters are meaningful after onResponse has returned or
 * thrown.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

@SuppressWarnings("unused")
public class AFPurchaseIndexPacket extends AFHttpUrlConnectionPacket {
	/**
	 * Stays -1 until a successful response arrives.
	 */
	private int purchaseIndex = -1;
	/**
	 * Stays 0 unless a server error carried retry_timer_milliseconds.
	 */
	private long retryTimerMilliseconds = 0;
	
	public AFPurchaseIndexPacket() {
		super(AFHttpMethodType.GET, AFUrl.PURCHASE_INDEX.toString());
	}
	
	@Override
	public String getQueryString() {
		// The query is rebuilt on each call from the device and profile state at that moment.
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		
		AFHttpPacket.QueryString qs = new AFHttpPacket.QueryString();
		
		qs.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		qs.put("os_platform", AFGlobal.OS_TYPE.ANDROID);	
		qs.put("device_unique_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		qs.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		qs.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
		qs.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		qs.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));	
				
		if (AFUserProfile.getInstance().getUserId() != null) {
			qs.put("user_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getUserId()));
			qs.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}

		AFLogger.d(this, "[QueryString]\n" + qs.toString());
		
		return qs.formatQuery();
	}
	
	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection)
			throws ProtocolException {
		
		setGeneralHeader(httpUrlConnection);
	}
	
	/**
	 * A GET carries its parameters in the query string, so there is nothing to write.
	 */
	@Override
	public void onSetBody(OutputStream ostream) throws IOException {
		
	}
	
	@Override
	public void onResponse(InputStream istream) throws Exception {
		byte [] data = readBytes(istream);	
			
		if (data == null)
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_INDEX_REQUEST);			
		
		String strResponse = new String(data, "UTF-8");
		
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		PurchaseIndexJson purchaseIndexJson = gson.fromJson(strResponse, PurchaseIndexJson.class);
		
		// Gson yields null for an empty body, which is treated the same as an unreadable one.
		if (purchaseIndexJson == null)
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_INDEX_REQUEST);
		
		if (purchaseIndexJson.error != null) {
			// Saved before throwing so the caller can wait this long before retrying.
			retryTimerMilliseconds = purchaseIndexJson.error.retry_timer_milliseconds;
			throw new AFException(purchaseIndexJson.error.type, purchaseIndexJson.error.message);
		}
		
		// A success body must contain purchase_index; its index replaces the -1 default.
		purchaseIndex = purchaseIndexJson.purchase_index.index;
		
		// These ids overwrite the shared profile, so later requests send the server-assigned
		// session ids.
		AFUserProfile.getInstance().setDeviceId(purchaseIndexJson.purchase_index.device_id);
		AFUserProfile.getInstance().setDeviceMarketAppId(purchaseIndexJson.purchase_index.device_market_app_id);
	}
	
	public int getPurchaseIndex() {
		return purchaseIndex;
	}
	
	public long getRetryTimerMilliseconds() {
		return retryTimerMilliseconds;
	}	
	
	// json fields
	
	private class PurchaseIndexJson {
		private class Error {
			private int type;
			private String message;
			private long retry_timer_milliseconds;
		}
		
		private class PurchaseIndex {
			private int index;
			private String device_id;
			private String device_market_app_id;
		}
		
		private Error error;
		private PurchaseIndex purchase_index;
	}
}
