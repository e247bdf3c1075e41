/*
 * Tests signing in and out: the signed user id, the /users/sign_in requests with their user_type,
 * and that each user keeps its own custom parameter values and request cache. The device id serves
 * as the user when nobody is signed in, so its level 4 returns after signOut, while alice's level
 * 9 returns when alice signs in again after a guest.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.veldetix.sdk.request.AFRequestManager;

import org.junit.Test;

import java.util.Map;

public class UserTest extends SdkTestBase {

	@Test
	public void signingInAndOutSendsTheUserAndSwitchesItsParametersAndCache() {
		server.addCampaign(1, nativeCampaign("a.png", 0, ",\"logic_flag\":true"));
		VeldeTix veldeTix = startSession();
		assertEquals(veldeTix.getTestDeviceId(), veldeTix.getSignedUserId());
		veldeTix.setCustomParameterValue("level", 4);
		veldeTix.load(1);
		veldeTix.show(1, null);
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
		veldeTix.closeDefaultView();
		waitFor("the cache", () -> AFRequestManager.getInstance().getRequest(1) != null && AFRequestManager.getInstance().getRequest(1).isFinished());

		veldeTix.signIn("alice");
		assertEquals("alice", veldeTix.getSignedUserId());
		assertNull(AFRequestManager.getInstance().getRequest(1));
		assertFalse(veldeTix.hasCustomParameterValue("level"));
		waitFor("the sign-in request", () -> received("POST", "/users/sign_in") == 1);
		Map<String, String> sent = server.getReceived("POST", "/users/sign_in").get(0).params;
		assertEquals("alice", sent.get("user_id"));
		// user_type "2" is sent for a named user, and "1" when signing out back to the device.
		assertEquals("2", sent.get("user_type"));
		veldeTix.setCustomParameterValue("level", 9);

		veldeTix.signOut();
		assertEquals(veldeTix.getTestDeviceId(), veldeTix.getSignedUserId());
		assertEquals(4, veldeTix.getCustomParameterValue("level"));
		waitFor("the sign-out request", () -> received("POST", "/users/sign_in") == 2);
		assertEquals("1", server.getReceived("POST", "/users/sign_in").get(1).params.get("user_type"));

		veldeTix.signInAsGuest("guest-7");
		assertEquals("guest-7", veldeTix.getSignedUserId());
		veldeTix.signIn("alice");
		assertEquals(9, veldeTix.getCustomParameterValue("level"));
		// signInAsGuest also posts to /users/sign_in, which makes four sign-in requests in all.
		waitFor("both sign-in requests", () -> received("POST", "/users/sign_in") == 4);
	}
}
