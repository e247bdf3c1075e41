package com.veldetix.sdk.packet;

import android.graphics.Bitmap;

import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFResourceUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds at most LIMIT_SIZE bitmaps keyed by file name only, so URLs ending in the same file name
 * share one entry.
 */
public class AFImageCacheTable {
	private static final int LIMIT_SIZE = 2;
	private static AFImageCacheTable instance = null;
	private Hashtable<String, Bitmap> cacheTable = null;
	
	private AFImageCacheTable() {
		cacheTable = new Hashtable<String, Bitmap> ();
	}
	
	/**
	 * 이미지 캐시 테이블 조작자 획득
	 * 
	 * @return 이미지 캐시 테이블 조작자
	 */
	public static AFImageCacheTable getInstance() {
		if( instance == null ) {
			instance = new AFImageCacheTable();
		}
		return instance;
	}
	
	/**
	 * 이미지 캐시 테이블에 이미지 설정
	 * 
	 * @param key 이미지 파일명
	 * @param bitmap 이미지 비트맵 객체
	 */
	public void setCache(String key, Bitmap bitmap) {
		if( bitmap != null ) {
			key = AFResourceUtil.getFileName(key);
			cacheTable.put(key, bitmap);
			AFLogger.i(this, "[Set] " + key);
			String setKey = key;
			// 캐시 개수 제한
			while( cacheTable.size() > LIMIT_SIZE ) {
				Enumeration<String> keys = cacheTable.keys();
				key = keys.nextElement();
				if( key.equals(setKey) ) {
					key = keys.nextElement();
				}
				AFLogger.i(this, "[Remove] " + key + " (Overflow)");
				cacheTable.remove(key);
			}
		}
	}
	
	/**
	 * 이미지 캐시 테이블에 설정된 이미지 획득
	 * 
	 * @param key 이미지 파일명
	 * 
	 * @return 설정된 이미지 비트맵 객체 없을시 null
	 */
	public Bitmap getCache(String key) {
		Bitmap bitmap = null;
		
		key = AFResourceUtil.getFileName(key);
		bitmap = cacheTable.get(key);
		if( bitmap == null ) {
		} else if( bitmap.isRecycled() ) {
			cacheTable.remove(key);
			AFLogger.i(this, "[Remove] " + key + " (Recycled)");
			bitmap = null;
		} else {
			AFLogger.i(this, "[Get] " + key);
		}
		
		return bitmap;
	}
	
	/**
	 * 이미지 캐시 테이블 클리어
	 */
	public void clear() {
		AFLogger.i(this, "[Clear]");
		cacheTable.clear();
	}

}
