/*
 * Checks the message box: a load hands its JSON to a callback, and a campaign picked from it by an
 * id token is shown according to its message type and is tracked. A push message opens its click
 * URL at once, and an in-app one shows in the default view. A bad token reports INVALID_TOKEN, and
 * after the API key changes the load returns null with the server's error code.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.veldetix.sdk.etc.AFCampaignActionType;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.veldetix.server.AdServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MessageBoxTest extends SdkTestBase {

	@Test
	public void theMessageBoxIsHandedOverAndItsCampaignsShowAndAreTracked() {
		int inApp = server.addMessageBoxCampaign(nativeCampaign("a.png", 0, ""));
		// A push campaign needs only a message type and a click URL, since it opens directly
		// without a view.
		int push = server.addMessageBoxCampaign("{\"ad_impression\":{\"message_type\":\"push\",\"click_url\":\"crashers://deal\"}}");
		VeldeTix veldeTix = startSession();
		veldeTix.setMessageBoxType(AFMessageBoxType.DEFAULT);
		List<String> responses = new ArrayList<>();
		veldeTix.loadMesageBox(responses::add);
		waitFor("the message box", () -> responses.size() == 1);
		assertTrue(responses.get(0).contains("\"id\":" + inApp));
		// The DEFAULT message box type is sent as message_box_type 0.
		assertEquals("0", server.getReceived("POST", "/message_box").get(0).params.get("message_box_type"));

		// Campaign tokens are JSON objects that carry the campaign id.
		veldeTix.showMesageBoxCampaign("{\"id\":" + push + "}");
		assertEquals("crashers://deal", shadowOf(activity).getNextStartedActivity().getDataString());
		waitFor("the push campaign's display request", () -> received("PUT", "/impressions/" + push) == 1);

		veldeTix.showMesageBoxCampaign("{\"id\":" + inApp + "}");
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
		waitFor("the in-app campaign's display request", () -> received("PUT", "/impressions/" + inApp) == 1);

		veldeTix.trackCampaignAction(AFCampaignActionType.VIEW, "{\"id\":" + inApp + "}");
		// Tracking a VIEW action sends the same display PUT a second time.
		waitFor("the tracked display request", () -> received("PUT", "/impressions/" + inApp) == 2);
		veldeTix.trackCampaignAction(AFCampaignActionType.VIEW, "not a token");
		assertEquals(AFExceptionCode.INVALID_TOKEN.getType(), exceptions.get(exceptions.size() - 1).getCode());

		// Changing the key after the session makes the server refuse the next message box request.
		VeldeTix.setApiKey("revoked-key");
		veldeTix.loadMesageBox(responses::add);
		waitFor("the refused message box", () -> responses.size() == 2);
		assertEquals(null, responses.get(1));
		assertEquals("the server's error", AdServer.ERROR_INVALID_API_KEY, exceptions.get(exceptions.size() - 1).getCode());
	}
}
