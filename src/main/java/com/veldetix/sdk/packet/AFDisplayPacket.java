/*
 * Reports that an ad impression was displayed, as a PUT to the impression URL with a form body.
 * The body carries the token, the impression request and image download times, the SDK version,
 * device ids from the user profile, and optional test and user fields. The reply is read but not
 * examined.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFDisplayPacket extends AFHttpUrlConnectionPacket {

	private String accessToken = null;
	private String userId = null;
	private String testToken = null;
	
	private long impressionRequestTime = 0;
	private long imageDownloadTime = 0;
	
	public AFDisplayPacket(String accessToken, String adImpressionId, long impressionRequestTime, long imageDownloadTime, String testToken, String userId) {

		super(AFHttpPacket.AFHttpMethodType.PUT, AFUrl.IMPRESSION.toString() + "/" + adImpressionId);

		this.accessToken = accessToken;
		this.impressionRequestTime = impressionRequestTime;
		this.imageDownloadTime = imageDownloadTime;
		this.testToken = testToken;
		this.userId = userId;
		
	}

	/**
	 * Returns null because every parameter travels in the request body written by onSetBody.
	 */
	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConn) throws ProtocolException {
		
		this.setGeneralHeader(httpConn);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream out = new DataOutputStream(outputStream);
		QueryString q = this.new QueryString();

		q.put("access_token", this.accessToken);
		q.put("req_time", this.impressionRequestTime);
		q.put("image_time", this.imageDownloadTime);
		q.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		
		AFUserProfile userProfile = AFUserProfile.getInstance();
		q.put("session_device_id", DefaultToUtf8.encode(userProfile.getDeviceId()));
		q.put("session_device_market_app_id", DefaultToUtf8.encode(userProfile.getDeviceMarketAppId()));
		
		if(this.testToken != null) {
			q.put("test_token", DefaultToUtf8.encode(this.testToken));
		}
		// The user id comes from the constructor, but user_type is still read from the current
		// profile.
		if (this.userId != null) {
			q.put("user_id", DefaultToUtf8.encode(this.userId));
			q.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}
		
		// keep the access token out of the log
		QueryString masked = (QueryString) q.clone();
		masked.put("access_token", "***");
		AFLogger.d(this, "[QueryString]\n"+masked.toString());
		// formatQuery adds no escaping, so values must already be encoded; access_token and the
		// two times are written as given.
		out.writeBytes(q.formatQuery());
		
		// Closing the DataOutputStream also closes the connection's output stream, so nothing can
		// be written after this.
		out.flush();
		out.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		byte[] data = this.readBytes(inputStream);
		if(data == null) {
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_DISPLAYED);
		}
	}
}
