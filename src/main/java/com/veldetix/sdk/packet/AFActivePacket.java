/*
 * Asks the server whether an ad impression is still active, sending a PUT whose form body reuses
 * the impression packet's query plus the token, impression ids and optional user fields.
 * onSetHeader must run before onSetBody, because it builds and caches the query string that
 * onSetBody writes. onResponse parses the JSON reply and raises AFException on an empty or error
 * reply. It then records the active flag, and when the impression is not active it hands the same
 * reply text to the impression packet to parse.
 */
package com.veldetix.sdk.packet;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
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

public class AFActivePacket extends AFHttpUrlConnectionPacket {

	private String accessToken = null;
	private AFImpressionPacket impressionPacket = null;
	private String queryFormatString;
	private boolean isActive = false;
	/**
	 * Set from the user profile while the query is built, so onResponse can attach the same id to
	 * its AdInfo.
	 */
	private String userId;
	
	public AFActivePacket(String accessToken, AFImpressionPacket impressionPacket) {
		super(AFHttpPacket.AFHttpMethodType.PUT, AFUrl.IMPRESSION.toString() + "/" + "/active");
		this.accessToken = accessToken;
		this.impressionPacket = impressionPacket;
	}
	
	public boolean isActive() {
		return this.isActive;
	}

	@Override
	public String getQueryString() {
		return this.queryFormatString;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConn) throws ProtocolException {
		this.setGeneralHeader(httpConn);
		generateQueryString();
	}
	
	private void generateQueryString() {

		// Entries are added to the query object the impression packet returns, so its existing
		// parameters go out in this body too.
		QueryString q = this.impressionPacket.geteQuery();
		
		q.put("access_token", this.accessToken);
		q.put("ids", this.impressionPacket.getJSONImpressionIds());
		
		if(AFUserProfile.getInstance().getUserId() != null) {
			this.userId = AFUserProfile.getInstance().getUserId();
			q.put("user_id", DefaultToUtf8.encode(this.userId));
			q.put("user_type", AFUserProfile.getInstance().getUserType().getType());
		}

		// keep the access token out of the log
		QueryString masked = (QueryString) q.clone();
		masked.put("access_token", "***");
		AFLogger.d(this, "[QueryString]\n"+masked.toString());

		this.queryFormatString = q.formatQuery();
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream out = new DataOutputStream(outputStream);
		// writeBytes keeps only the low byte of each char, so the query must already be encoded to
		// single-byte text.
		out.writeBytes(this.getQueryString());
		
		out.flush();
		out.close();
		
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		byte[] data = this.readBytes(inputStream);
		String strResponse = new String(data, "UTF-8");
		AFLogger.d(this, "[Response]\n"+strResponse.replaceAll("\"access_token\"\\s*:\\s*\"[^\"]*\"", "\"access_token\":\"***\""));
		
		Gson gson = new Gson();
		ImpressionActiveJson json = gson.fromJson(strResponse, ImpressionActiveJson.class);
		
		// Gson yields null for an empty reply body.
		if(json == null) {
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_ACTIVE);
		}
		
		if(json.error != null) {
			throw new AFException(json.error.type, json.error.message);
		}
		
		AdInfo adInfo = new AdInfo();
		
		adInfo.setUserId(this.userId);
		// A reply lacking auth or ad_impression throws inside this block and is treated as
		// inactive.
		try {
			adInfo.impression.accessToken = json.auth.access_token;
			this.isActive = json.ad_impression.active;
			adInfo.setActive(this.isActive);
		}catch (Exception e) {
			this.isActive = false;
			adInfo.setActive(this.isActive);
		}
		
		if(this.isActive == false) {
			this.impressionPacket.parseJson(strResponse);
		}
		
	}
	
	/**
	 * Gson fills these private fields by name, matching a reply like
	 * {"auth":{"access_token":"..."},"ad_impression":{"active":true}} or one carrying an "error"
	 * object with type and message.
	 */
	private class ImpressionActiveJson {
		private Auth auth;
		private AdImpression ad_impression;
		private Error error;
	
		private class Auth {
			private String access_token;
		}
		private class AdImpression {
			private boolean active;
		}
		private class Error {
			private int type;
			private String message;
		}

	}
}
