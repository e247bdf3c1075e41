package com.veldetix.sdk.packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

abstract class AFHttpUrlConnectionPacket extends AFHttpPacket {

	public AFHttpUrlConnectionPacket(AFHttpMethodType httpMethodType,
			String url) {
		super(httpMethodType, url);
	}

	@Override
	public AFHttpClientType getHttpClientType() {
		return AFHttpClientType.HTTP_URL_CONNECTION;
	}

	/**
	 * Common header setup for subclasses. Output is enabled for every method except GET.
	 */
	protected void setGeneralHeader(HttpURLConnection httpUrlConnection)
			throws ProtocolException {
		httpUrlConnection.setDefaultUseCaches(true);
		httpUrlConnection.setDoInput(true);

		// GET 의 경우 OUTPUT이 필요없다
		httpUrlConnection
				.setDoOutput(getHttpMethodType() == null ? false
						: getHttpMethodType() == AFHttpMethodType.GET ? false
								: true);
		httpUrlConnection.setRequestMethod(getHttpMethodType().toString());

		// The processor later overrides this with the configured connect timeout.
		httpUrlConnection.setConnectTimeout((int)getTimeout());
		// The processor checks Content-Encoding and unwraps a gzip response.
		httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
		httpUrlConnection.setRequestProperty("User-agent", "VeldeTix Android 2.5.5");
		httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		
	}

	/**
	 * 요청 패킷 객체에 HTTP 헤더 정보를 설정하여 전송할 HTTP 헤더 데이타를 만듦
	 */
	public abstract void onSetHeader(HttpURLConnection httpUrlConnection)
			throws ProtocolException;

	/**
	 * 요청 패킷 객체에 HTTP Body 정보를 설정하여 전송할 HTTP Body 데이타를 만듦
	 */
	public abstract void onSetBody(OutputStream outputStream)
			throws IOException;


	/**
	 * HTTP 응답 패킷을 처리 후 처리 결과 객체를 만듦
	 */
	public abstract void onResponse(InputStream inputStream) throws Exception;
}
