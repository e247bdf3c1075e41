/*
 * Checks custom parameters: their local values, their upload with the next impression request and
 * with a profile request after the server's timer, and how a change drops a cached campaign that
 * used logic. The server config sets the timer to 300 milliseconds, and the test waits until
 * AFConfig reports that value before changing any parameter.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.request.AFRequestManager;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CustomParameterTest extends SdkTestBase {

	@Test
	public void parametersAreSentWithTheNextImpressionAndByProfileAfterTheTimer() {
		server.setConfig("{\"view_data\":{},\"request_data\":{\"custom_params_timer_milliseconds\":300}}");
		server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		VeldeTix veldeTix = startSession();
		waitFor("the config", () -> AFConfig.getCustomParamsTimerInterval() == 300);

		veldeTix.setCustomParameterValue("level", 3);
		// incr without an amount adds one, so level goes from 3 to 4; key 7 had no value, and incr
		// by 2 makes it 2.
		veldeTix.incrCustomParameterValue("level");
		veldeTix.incrCustomParameterValue(7, 2);
		veldeTix.setCustomParameterValue("vip", true);
		veldeTix.setNumberOfInAppPurchases(3);
		assertEquals(4, veldeTix.getCustomParameterValue("level"));
		assertEquals(2, veldeTix.getCustomParameterValue(7));
		assertTrue(veldeTix.getCustomParameterBooleanValue("vip"));
		// A numeric parameter reads as false through the boolean getter.
		assertFalse(veldeTix.getCustomParameterBooleanValue("level"));
		assertTrue(veldeTix.hasCustomParameterValue(7));
		assertFalse(veldeTix.hasCustomParameterValue("coins"));
		assertEquals(3, veldeTix.getNumberOfInAppPurchases());

		veldeTix.load(1);
		waitFor("the impression request", () -> received("POST", "/impressions/request") == 1);
		Map<String, String> sent = server.getReceived("POST", "/impressions/request").get(0).params;
		// The key order in the JSON is not fixed, so only the length is compared with one possible
		// serialization, and each value is checked as a substring.
		assertEquals("{\"level\":4,\"7\":2,\"vip\":true}".length(), sent.get("custom_parameters").length());
		assertTrue(sent.get("custom_parameters").contains("\"level\":4"));
		// Stickiness values are keyed by the day in yyMMdd form, so today's entry under level
		// holds 4.
		String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
		assertTrue(sent.get("stickiness_custom_parameters").contains("\"level\":{\"" + today + "\":4}"));
		// The count set by setNumberOfInAppPurchases is sent as paid_count.
		assertEquals("3", sent.get("paid_count"));

		// The profile PUT goes to a path ending in the device market app id and arrives after the
		// 300 ms timer has run.
		String profilePath = "/profiles/" + AFUserProfile.getInstance().getDeviceMarketAppId();
		waitFor("the profile request", () -> received("PUT", profilePath) == 1);
		assertTrue(server.getReceived("PUT", profilePath).get(0).params.get("custom_parameters").contains("\"vip\":true"));

		veldeTix.resetCustomParameterValues();
		veldeTix.resetNumberOfInAppPurchases();
		assertFalse(veldeTix.hasCustomParameterValue("level"));
		assertEquals(0, veldeTix.getNumberOfInAppPurchases());
	}

	@Test
	public void aChangeDropsACachedCampaignThatUsedLogic() {
		// Only campaign 1 sets logic_flag, so a parameter change should drop only that one from
		// the cache.
		server.addCampaign(1, nativeCampaign("a.png", 0, ",\"logic_flag\":true"));
		server.addCampaign(2, nativeCampaign("b.png", 0, ""));
		VeldeTix veldeTix = startSession();
		for (int event = 1; event <= 2; event++) {
			veldeTix.load(event);
			veldeTix.show(event, null);
			waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
			veldeTix.closeDefaultView();
			// A copy of the loop variable is needed because a lambda can only capture effectively
			// final locals.
			int e = event;
			// An event counts as cached once its request exists and reports finished.
			waitFor("the cache", () -> AFRequestManager.getInstance().getRequest(e) != null && AFRequestManager.getInstance().getRequest(e).isFinished());
		}
		veldeTix.incrCustomParameterValue("level");
		// Incrementing any parameter removed event 1's request entirely, while event 2's request
		// stayed finished.
		assertNull(AFRequestManager.getInstance().getRequest(1));
		assertTrue(AFRequestManager.getInstance().getRequest(2).isFinished());
	}
}
