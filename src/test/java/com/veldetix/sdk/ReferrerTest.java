/*
 * Checks that an install referrer broadcast sent before the session starts is stored URL-decoded,
 * goes out as the session request's referrer parameter, and can later be replaced through
 * setReferrer.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ReferrerTest extends SdkTestBase {

	@Test
	public void theInstallReferrerBroadcastIsKeptAndGoesOutWithTheSession() {
		Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "utm_source%3Dnews%26utm_campaign%3Dspring");
		activity.sendBroadcast(broadcast);
		// Runs the main looper so the broadcast reaches its receiver before startSession reads the
		// referrer.
		ShadowLooper.idleMainLooper();

		VeldeTix veldeTix = startSession();
		assertEquals("utm_source=news&utm_campaign=spring", veldeTix.getReferrer());
		assertEquals("utm_source=news&utm_campaign=spring", server.getReceived("POST", "/sessions").get(0).params.get("referrer"));

		veldeTix.setReferrer("friend-invite");
		assertEquals("friend-invite", veldeTix.getReferrer());
	}
}
