package com.veldetix.sdk.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.util.AFLogger;

import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * GET request with no query string. The decoded bitmap is kept for getBitmap().
 */
public class AFImageDownloadPacket extends AFDefaultHttpClientPacket {
	private Bitmap bitmap = null;
	private boolean isCache = false;

	public AFImageDownloadPacket(String url, boolean isCache) {
		super(AFHttpMethodType.GET, url);
		this.isCache = isCache;
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public void onSetHeader(HttpUriRequest httpRequest) {
		httpRequest.addHeader("Accept-Encoding", "gzip");
	}

	@Override
	public void onSetBody(HttpUriRequest httpRequest) {
	}

	@Override
	public void onResponse(InputStream inputStream) throws AFException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = true;
		// decodeStream returns null when the data cannot be decoded as an image.
		bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		if (bitmap == null) {
			// 요청 쓰레드에서 이미지 다운로드 오류 예외를 처리함으로써 오류 이벤트를
			// 호출하게 됨
			if (!isCache()) {
				throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMAGE);
			}
		} else {
			AFLogger.d(this, "[Finish] " + bitmap.getWidth() + " x " + bitmap.getHeight() + " - " + bitmap);
		}

	}

	/**
	 * 이미지 다운로드 요청이 캐시를 위한 요청 여부를 알려줌
	 * 
	 * @return 이미지 다운로드 요청이 캐시를 위한 요청 여부
	 */
	public boolean isCache() {
		return isCache;
	}

	/**
	 * 이미지 다운로드 요청 결과를 알려줌
	 * 
	 * @return 이미지 다운로드 요청 결과 이미지 비트맵
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

}
