/*
 * Posts one purchase to the purchase URL: item, price, currency, receipt and tokens, along with
 * the purchase index and delay offset passed in, plus device and session fields. The purchase date
 * is sent as a UTC timestamp string. A successful response replaces the index with the server's
 * value and overwrites the session device ids in the shared AFUserProfile. A server error records
 * its retry delay and then throws, the same way as the purchase index request.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class AFPurchasePacket extends AFHttpUrlConnectionPacket {
	private AFPurchase purchase;
	/**
	 * Set from the constructor; after a successful response it holds the index the server
	 * returned.
	 */
	private int purchaseIndex = -1;
	private long retryTimerMilliseconds = 0;
	private Date validPurchasedDate;
	private long delayOffset;

	/**
	 * date may be null, in which case purchase_date is put with a null value.
	 */
	public AFPurchasePacket(AFPurchase purchase, int purchaseIndex, Date date, long delayOffset) {
		super(AFHttpMethodType.POST, AFUrl.PURCHASE.toString());
		
		this.purchase = purchase;
		this.purchaseIndex = purchaseIndex;
		this.validPurchasedDate = date;
		this.delayOffset = delayOffset;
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
		
		String strDate = null;
		
		if (validPurchasedDate != null) {
			// A fixed pattern in UTC keeps the value independent of the device's time zone. For
			// example, 14:05:09 UTC ends the string with 140509.
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("en_US"));
			dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			strDate = dataFormat.format(validPurchasedDate);
		}
		
		AFHttpPacket.QueryString qs = new AFHttpPacket.QueryString();
		
		qs.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
		qs.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
		qs.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
		qs.put("device_unique_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
		qs.put("timezone_offset", deviceInfo.timezoneOffset);
		qs.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		qs.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
		qs.put("custom_parameters", deviceInfo.getCustomParameterJSONString());
		qs.put("stickiness_custom_parameters", deviceInfo.getStickinessCustomParameterJSONString());
		qs.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		qs.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));	
		qs.put("item_id", DefaultToUtf8.encode(purchase.getItemId()));
		qs.put("item_name", DefaultToUtf8.encode(purchase.getItemName()));
		qs.put("currency_type", purchase.getCurrencyType().getType());
		qs.put("currency_code", DefaultToUtf8.encode(purchase.getCurrencyCode()));
		// Double.toString gives 0.99 for 0.99 and 1.0 for 1, and switches to notation like 1.0E7
		// from ten million upward.
		qs.put("price", Double.toString(purchase.getPrice()));
		qs.put("purchase_date", strDate);
		qs.put("receipt", DefaultToUtf8.encode(purchase.getReceipt()));
		qs.put("action_token", DefaultToUtf8.encode(purchase.getActionToken()));
		
		// test_token is sent only when the purchase has one.
		if (purchase.getTestToken() != null)
			qs.put("test_token", DefaultToUtf8.encode(purchase.getTestToken()));
		
		// This is the index given at construction; the server's reply may replace it.
		qs.put("purchase_index", purchaseIndex);
		qs.put("delay_offset", delayOffset);
		
		// The user id comes from the purchase, while user_type is read from the shared profile.
		if (purchase.getUserId() != null) {
			qs.put("user_id", DefaultToUtf8.encode(purchase.getUserId()));
			qs.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}

		AFLogger.d(this, "[QueryString]\n" + qs.toString());
		
		// writeBytes keeps only the low byte of each char, so all values must be ASCII by this
		// point.
		request.writeBytes(qs.formatQuery());
		request.flush();
		request.close();
	}	
	
	@Override
	public void onResponse(InputStream istream) throws Exception {
		byte [] data = readBytes(istream);	
				
		if (data == null)
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_REQUEST);
		
		String strResponse = new String(data, "UTF-8");
		
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		PurchaseJson purchaseJson = gson.fromJson(strResponse, PurchaseJson.class);

		// An empty body parses to null and counts as an invalid purchase request.
		if (purchaseJson == null)
			throw new AFException(AFExceptionCode.INVALID_PURCHASE_REQUEST);
		
		if (purchaseJson.error != null) {
			// Stored before throwing so the caller can read the retry delay from the failed
			// packet.
			retryTimerMilliseconds = purchaseJson.error.retry_timer_milliseconds;
			throw new AFException(purchaseJson.error.type, purchaseJson.error.message);
		}
		
		// A success body must contain purchase; its index replaces the one that was sent.
		purchaseIndex = purchaseJson.purchase.index;
		
		// Overwrites the shared session ids that later requests send back.
		AFUserProfile.getInstance().setDeviceId(purchaseJson.purchase.device_id);
		AFUserProfile.getInstance().setDeviceMarketAppId(purchaseJson.purchase.device_market_app_id);
	}
	
	public int getPurchaseIndex() {
		return purchaseIndex;
	}
	
	public long getRetryTimerMilliseconds() {
		return retryTimerMilliseconds;
	}	
	
	@Override
	public String getQueryString() {
		// Parameters travel in the POST body, so the URL gets no query string.
		return null;
	}
	
	// json fields
	
	private class PurchaseJson {
		private class Error {
			private int type;
			private String message;
			private long retry_timer_milliseconds;
		}
		
		private class Purchase {
			private int index;
			private String device_id;
			private String device_market_app_id;
		}
		
		private Error error;
		private Purchase purchase;
	}
}
