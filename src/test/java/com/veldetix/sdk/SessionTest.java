/*
 * Tests startSession: the parameters of the session request and the ids and config the SDK keeps
 * from the answer, the exceptions reported when the activity or api key is missing, and the
 * server's error code passed on for an unknown key.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.server.AdServer;

import org.junit.Test;

import java.util.Map;

public class SessionTest extends SdkTestBase {

	@Test
	public void startSessionSendsTheDeviceAndKeepsIdsAndConfig() {
		server.setConfig("{\"stickiness_custom_parameters\":[\"level\"],\"view_data\":{},\"request_data\":{\"connection_timeout_milliseconds\":7000}}");
		VeldeTix veldeTix = startSession();

		Map<String, String> sent = server.getReceived("POST", "/sessions").get(0).params;
		assertEquals(API_KEY, sent.get("api_key"));
		assertEquals(veldeTix.getTestDeviceId(), sent.get("device_id"));
		assertEquals("1", sent.get("os_platform"));
		assertEquals("1.0", sent.get("app_version"));
		assertEquals(server.getMarketAppId(sent.get("device_id")), AFUserProfile.getInstance().getDeviceMarketAppId());
		assertEquals(sent.get("device_id"), AFUserProfile.getInstance().getDeviceId());
		// The config is polled rather than asserted at once, since it may be applied after the
		// market app id that startSession waits for.
		waitFor("the config", () -> AFConfig.getConnectionTimeoutInterval() == 7000);
		assertEquals("[level]", AFConfig.getStickinessCustomParameters().toString());
	}

	@Test
	public void withoutApiKeyOrActivityTheListenerIsTold() {
		assertNull(VeldeTix.getInstance(null));
		VeldeTix.getInstance(activity).startSession();
		assertEquals(AFExceptionCode.NO_ACTIVITY.getType(), exceptions.get(0).getCode());
		assertEquals(AFExceptionCode.NO_APIKEY.getType(), exceptions.get(1).getCode());
		assertEquals(0, server.getReceived().size());
	}

	@Test
	public void unknownApiKeyIsAnsweredWithTheServersError() {
		VeldeTix veldeTix = VeldeTix.getInstance(activity);
		VeldeTix.setApiKey("other-key");
		veldeTix.startSession();
		waitFor("the error", () -> !exceptions.isEmpty());
		// The error type in the server's answer, here ERROR_INVALID_API_KEY, arrives unchanged as
		// the exception code, and no market app id is stored.
		assertEquals(AdServer.ERROR_INVALID_API_KEY, exceptions.get(0).getCode());
		assertNull(AFUserProfile.getInstance().getDeviceMarketAppId());
	}
}
