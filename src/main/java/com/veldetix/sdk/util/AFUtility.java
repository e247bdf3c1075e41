/*
 * Reads one String or int extra from an Intent. If the intent, its extras bundle or the key is
 * missing, it returns null or the given default.
 */
package com.veldetix.sdk.util;

import android.content.Intent;
import android.os.Bundle;

public class AFUtility {
	public static String getStringFromBundle(Intent intent, String keyInputBundle)
	{
		String sOutput = null;
		if (intent != null)
		{
			Bundle b = intent.getExtras();
			if (b != null)
			{
				sOutput = b.getString(keyInputBundle);
			}
		}
		return sOutput;
	}

	public static int getIntFromBundle(Intent intent, String keyInputBundle, int defaultValue)
	{
		int nOutput = defaultValue;
		if (intent != null)
		{
			Bundle b = intent.getExtras();
			if (b != null)
			{
				nOutput = b.getInt(keyInputBundle, defaultValue);
			}
		}
		return nOutput;
	}
}
