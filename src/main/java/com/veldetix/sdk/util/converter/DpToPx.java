/*
 * Converts a dp value to whole pixels using the display metrics of the given context. It goes
 * through one shared instance whose context field is overwritten on every call.
 */
package com.veldetix.sdk.util.converter;

import android.content.Context;
import android.util.TypedValue;

public class DpToPx extends AFConverter<Float, Integer> {
	private static DpToPx instance = new DpToPx();
	
	private Context context = null;
	
	public static Integer convert( final Float src, final Context context ) {
		instance.context = context;
		return instance.convertImpl( src );
	}
	
	public static Integer convert( final Float src, final Float density, final Context context ) {
		instance.context = context;
		// The value is scaled by density before conversion, so 10 dp with density 2 is converted
		// as 20 dp.
		return instance.convertImpl( src * density );
	}
	
	@Override
	protected Integer convertImpl(final Float src) {
		// The cast truncates, so 10.7 px becomes 10.
		Integer dst = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, src, context.getResources().getDisplayMetrics()
		);
		return dst;
	}
	
}
