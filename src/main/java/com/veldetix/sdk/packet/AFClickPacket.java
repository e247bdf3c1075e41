/*
 * Reports a click on an ad impression as a GET to the impression's clicked URL, with its
 * parameters only in the query string. No headers or body are written, and the reply is read but
 * its content is not examined.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class AFClickPacket extends AFHttpUrlConnectionPacket {
	
	private String accessToken = null;
	private String testToken = null;
	
	public AFClickPacket(String accessToken, String adImpressionId, String testToken) {
		super(AFHttpPacket.AFHttpMethodType.GET, AFUrl.IMPRESSION.toString() + "/" + adImpressionId + "/clicked");
		this.accessToken = accessToken;
		this.testToken = testToken;
	}

	@Override
	public String getQueryString() {
		// Built anew on each call: access_token is added as given, while sdk_version and
		// test_token go through DefaultToUtf8.encode, and test_token is left out when null.
		QueryString q = this.new QueryString();
		q.put("access_token", this.accessToken);
		q.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
		if(this.testToken != null) {
			q.put("test_token", DefaultToUtf8.encode(this.testToken));
		}
		
		return q.formatQuery();
	}

	@Override
	public void onSetHeader(HttpURLConnection httpConn) throws ProtocolException {

	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {

	}

	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		
		byte[] data = this.readBytes(inputStream);
		if(data == null) {
			throw new AFException(AFExceptionCode.INVALID_ADREQEST_CLICKED);
		}
	}
}
