/*
 * Captures the Play Store install referrer broadcast, URL-decodes the referrer extra and stores it
 * in shared preferences under one key, which getReferrer and setReferrer read and write.
 * Broadcasts with another action, or with no referrer extra, store nothing.
 */
package com.veldetix.sdk.referer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;

import java.net.URLDecoder;

public class AFRefererReciever extends BroadcastReceiver {

    /**
     * Used both as the intent extra name and as the preference key, so the stored value sits under
     * the same name it arrives with.
     */
    private static final String REF_KEY = "referrer";

    public static String getReferrer(final Context context) {
        return AFSharedPreference.getString(context, REF_KEY);
    }

    public static void setReferrer(final Context context, final String referrer) {
        AFSharedPreference.putString(context, REF_KEY, referrer);
    }

    public AFRefererReciever() {
        AFLogger.d(this, "AFRefererReciever.ReferrerReceiver()");
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        AFLogger.d(this, "ReferrerReceiver.onReceive(Context, Intent)");
        if (intent == null) return;

        try {
            // Only this action is handled; any other broadcast leaves the stored referrer
            // unchanged.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String rawReferrer = intent.getStringExtra(REF_KEY);
                if (rawReferrer != null) {
                    // The extra arrives URL-encoded, so a value such as "utm_source%3Dx" is stored
                    // as "utm_source=x".
                    String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
                    AFLogger.d(this, "ReferrerReceiver.onReceive(Context, Intent)\nRaw referrer: " + rawReferrer + "\nReferrer: " + referrer);
                    setReferrer(context, referrer);
                }
            }
        } catch (Exception e) {
            // Any exception in reading, decoding or storing is logged and swallowed, so a failed
            // broadcast leaves the previous referrer in place.
            AFLogger.e(this, e.toString());
        }
    }
}
