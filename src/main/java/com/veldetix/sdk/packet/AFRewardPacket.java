/*
 * Reports to the server that a shown ad impression earned its reward, then reads back whether the
 * server accepted it. The constructor puts the impression id into a PUT URL ending in "/rewarded".
 * onSetBody sends the reward token, the SDK version and an optional test token. onResponse parses
 * the JSON reply and, on success, exposes the verdict through getAdInfo as a new AdInfo whose
 * reward.valid mirrors the server's answer.
 */
package com.veldetix.sdk.packet;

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

public class AFRewardPacket extends AFHttpUrlConnectionPacket {
	private String rewardToken	= null;
	private String testToken		= null;
	private AdInfo adInfo			= null;
	
	
	public AFRewardPacket(String _adImpressionId, String _rewardToken, String _testToken) {
		// For example, an impression id "17" gives the IMPRESSION URL followed by "/17/rewarded".
		super(AFHttpPacket.AFHttpMethodType.PUT, AFUrl.IMPRESSION.toString() + "/" + _adImpressionId + "/rewarded");
		rewardToken								= _rewardToken;
		testToken								= _testToken;
	}
	
	@Override
	public String getQueryString() { return null; }
	
	/**
	 * Null until onResponse completes without an error. Each successful reply replaces it with a
	 * fresh AdInfo that carries only reward.valid.
	 */
	public AdInfo getAdInfo() {
		return adInfo;
	}

	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection) throws ProtocolException {
		setGeneralHeader(httpUrlConnection);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream binaryWrite		= new DataOutputStream(outputStream);
		QueryString queryString			= new QueryString();
		
		// The reward token goes in as given, without the DefaultToUtf8.encode pass that the other
		// text values get.
		queryString.put("token", 			rewardToken);
		queryString.put("sdk_version", 		DefaultToUtf8.encode("2.5.5"));
		
		// A null test token and an empty one both leave test_token out of the body.
		if( testToken != null && testToken.length() > 0 ) {
			queryString.put("test_token", 	DefaultToUtf8.encode(testToken));
		}
			
    	/***
    	 * log (Query String Info)
    	 */
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());
		
    	/***
    	 * write query string
    	 */
		binaryWrite.writeBytes(queryString.formatQuery());
		binaryWrite.flush();
		binaryWrite.close();
	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		byte[] data			= readBytes(inputStream);
		
       /***
        * occurred Exception
        */
		if(data == null)
			throw new AFException(AFExceptionCode.INVALID_ADREQUEST_REWARDED);
		
		String strResponse	= new String(data, "UTF-8");
		
    	/***
    	 * log (Response Info)
    	 */
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson = new Gson();
		
		// Gson yields null for an empty body, and that is raised with the same code as a missing
		// body.
		RewardJson json = gson.fromJson(strResponse, RewardJson.class);
		
		if(json == null)
			throw new AFException(AFExceptionCode.INVALID_ADREQUEST_REWARDED);
		
    	
    	/***
    	 * occurred Exception
    	 */
		if(json.error != null) {
			// A server error is rethrown with its own type and message, and adInfo keeps its
			// previous value.
			throw new AFException(json.error.type, json.error.message);
		}
    	
    	adInfo							= new AdInfo();
    	// A reply whose reward object lacks the valid key gives false.
    	adInfo.reward.valid				= json.reward.valid;
	}
	
	
	
	class RewardJson {
		Reward reward							= null;
		Error error								= null;
		
		private class Error {
			private int type;
			private String message;
		}
		
		
		class Reward {
			boolean valid							= false;
		}
	}
}
