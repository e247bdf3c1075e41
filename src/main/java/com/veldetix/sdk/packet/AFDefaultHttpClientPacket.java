/*
 * Base for packets sent through an Apache HttpClient request object: subclasses set headers and
 * body on the HttpUriRequest and parse the reply stream, and getHttpClientType marks them as
 * DEFAULT_HTTP_CLIENT.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.AFException;

import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

public abstract class AFDefaultHttpClientPacket extends AFHttpPacket {

	public AFDefaultHttpClientPacket(AFHttpMethodType httpMethodType, String url) {
		super(httpMethodType, url);
	}

	public abstract void onSetHeader(HttpUriRequest httpUriRequest);
	public abstract void onSetBody(HttpUriRequest httpUriRequest);
	public abstract void onResponse(InputStream inputStream) throws AFException;
	
	@Override
	public AFHttpClientType getHttpClientType() {
		return AFHttpClientType.DEFAULT_HTTP_CLIENT;
	}
	
}
