/*
 * URL-encodes a string as UTF-8 through one shared instance, and returns null instead of throwing.
 */
package com.veldetix.sdk.util.converter;

import java.net.URLEncoder;

public class DefaultToUtf8 extends AFConverter<String,String> {
	private static DefaultToUtf8 instance = new DefaultToUtf8();
	
	public static String encode( final String src ) {
		return instance.convertImpl( src );
	}
	
	@Override
	protected String convertImpl(final String src) {
		// Stays null when encoding throws, including for a null src.
		String dst = null;
		try {
			dst = URLEncoder.encode( src, "UTF8" );
		} catch (Exception e) {
			// pass
		}
		return dst;
	}

}
