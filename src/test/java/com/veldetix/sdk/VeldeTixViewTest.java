/*
 * Tests the VeldeTixView wrapper, made by sharedAdView or its constructor: its timeout setter,
 * starting the session with the given api key, and loading, showing and closing a campaign, with
 * the server seeing one display request and the view turning visible and then gone.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.veldetix.ads.VeldeTixView;

import org.junit.Test;

public class VeldeTixViewTest extends SdkTestBase {

	@Test
	public void theOldWrapperStartsLoadsShowsAndClosesACampaign() {
		int id = server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		VeldeTixView adView = VeldeTixView.sharedAdView(activity, API_KEY);
		adView.setTimeoutInterval(4);
		assertEquals(4, adView.getTimeoutInterval());
		adView.startSession();
		waitFor("the session", () -> received("POST", "/sessions") == 1);
		adView.loadAd();
		adView.showAd();
		waitFor("the ad", () -> adView.getVisibility() == View.VISIBLE);
		// The display request is a PUT to /impressions/<id>; received matches it by prefix.
		waitFor("the display request", () -> received("PUT", "/impressions/" + id) == 1);
		assertEquals(adView.getTestDeviceId(), server.getReceived("POST", "/sessions").get(0).params.get("device_id"));
		adView.closeAd();
		waitFor("closed", () -> adView.getVisibility() == View.GONE);
		assertEquals(false, adView.isUserClickedAd());
	}

	@Test
	public void aViewMadeWithItsConstructorStartsTheSessionWithItsApiKey() {
		new VeldeTixView(activity, API_KEY).startSession();
		waitFor("the session", () -> received("POST", "/sessions") == 1);
		assertEquals(API_KEY, server.getReceived("POST", "/sessions").get(0).params.get("api_key"));
	}
}
