/*
 * Exercises the default view, which shows campaigns that no dedicated view takes. Native campaigns
 * show one after another, then come back from a cached request that the next load confirms with a
 * PUT to the active path. A web campaign renders into a WebView and closes by its back link. After
 * the server's campaigns are replaced, the cached one gives way to a fresh campaign that closes by
 * its own timer.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.sdk.view.AFView;
import com.veldetix.sdk.view.CloseButton;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DefaultViewTest extends SdkTestBase {

	/**
	 * Filled by onFinish callbacks, one event index for each finished event.
	 */
	private final List<Integer> finished = new ArrayList<>();

	/**
	 * Only visibility is awaited here; callers wait for the view to be enabled before they close
	 * it.
	 */
	private void loadAndShow(VeldeTix veldeTix) {
		veldeTix.load(1);
		veldeTix.show(1, (eventIndex, view) -> finished.add(eventIndex));
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
	}

	private void closeWithButton() {
		find(CloseButton.class).performClick();
	}

	@Test
	public void nativeCampaignShowsItsImpressionsInTurnThenCachesAndReusesThem() {
		// Two campaigns for the same event come back together and show in the order they were
		// added.
		int first = server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		int second = server.addCampaign(1, nativeCampaign("b.png", 0, ""));
		VeldeTix veldeTix = startSession();

		loadAndShow(veldeTix);
		// The default view shows the first campaign's bitmap, 40 pixels wide.
		assertEquals(40, ((android.graphics.drawable.BitmapDrawable) find(AFAdImageView.class).getDrawable()).getBitmap().getWidth());
		waitFor("the first display request", () -> received("PUT", "/impressions/" + first) == 1);
		waitFor("the close button enabled", () -> find(AFView.class).isEnabled());
		closeWithButton();
		// Closing the first impression brings the second into the same view, which stays visible.
		waitFor("the second display request", () -> received("PUT", "/impressions/" + second) == 1);
		assertEquals(View.VISIBLE, veldeTix.getDefaultViewVisibility());
		waitFor("the close button enabled", () -> find(AFView.class).isEnabled());
		closeWithButton();
		// onFinish fires once, for event 1, only after the last impression closes.
		waitFor("onFinish", () -> finished.size() == 1);
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
		assertEquals(Integer.valueOf(1), finished.get(0));
		assertFalse(VeldeTix.isUserClickedDefaultView());
		// After finishing, the SDK sends a second impression request with cached_flag true, which
		// fills the cache for the next load.
		waitFor("the cache request", () -> received("POST", "/impressions/request") == 2);
		assertEquals("true", server.getReceived("POST", "/impressions/request").get(1).params.get("cached_flag"));

		// the next load checks the cached campaign with the active request and shows it
		waitFor("the cache loaded", () -> AFRequestManager.getInstance().getRequest(1).isFinished());
		loadAndShow(veldeTix);
		// The reuse costs one PUT to the active path and no new impression request, while the
		// first campaign's display request goes out a second time.
		assertEquals(1, received("PUT", "/impressions//active"));
		assertEquals(2, received("POST", "/impressions/request"));
		waitFor("the display request again", () -> received("PUT", "/impressions/" + first) == 2);
	}

	@Test
	public void webCampaignLoadsIntoTheWebViewAndItsBackLinkCloses() {
		// view_type 2 makes this a web campaign whose HTML links to the back action.
		int id = server.addCampaign(1, "{\"ad_impression\":{\"message_type\":\"in_app\",\"html_code\":\"<a href='http://veldetix/action/back'>x</a>\"},"
				+ "\"frame_data\":{},\"view_data\":{\"view_type\":2,\"content_size_type_index\":0}}");
		VeldeTix veldeTix = startSession();
		veldeTix.load(1);
		veldeTix.show(1, (eventIndex, view) -> finished.add(eventIndex));
		AFImpressionRequest request = (AFImpressionRequest) AFRequestManager.getInstance().getRequest(1);
		// The WebView comes with the ad info, so the test waits for both before reading the loaded
		// HTML.
		waitFor("the web view", () -> request.getAdInfo() != null && request.getAdInfo().content.webView != null);
		WebView webView = request.getAdInfo().content.webView;
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("action/back"));
		// Robolectric loads no page, so the page-finished callback is fired by hand; the default
		// view appears only after it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://veldetix");
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
		waitFor("the display request", () -> received("PUT", "/impressions/" + id) == 1);

		waitFor("the view enabled", () -> find(AFView.class).isEnabled());
		// Loading the back URL is intercepted, which returns true, and it closes the campaign,
		// ending with onFinish.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://veldetix/action/back"));
		waitFor("onFinish", () -> finished.size() == 1);
	}

	@Test
	public void anInactiveCacheGivesWayToTheFreshCampaignWhichClosesByItsTimer() {
		server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		VeldeTix veldeTix = startSession();
		loadAndShow(veldeTix);
		waitFor("the view enabled", () -> find(AFView.class).isEnabled());
		// A click on the view itself, outside the action area, closes it.
		find(AFView.class).performClick(); // the background closes it
		waitFor("the cache loaded", () -> finished.size() == 1 && AFRequestManager.getInstance().getRequest(1).isFinished());

		server.clearCampaigns(1);
		// auto_close_timer 1 is added next to view_type, so the fresh campaign closes without any
		// click.
		int fresh = server.addCampaign(1, nativeCampaign("c.png", 0, "").replace("\"view_type\":1", "\"view_type\":1,\"auto_close_timer\":1"));
		loadAndShow(veldeTix);
		// The cached campaign is still checked with the active PUT before the fresh one takes its
		// place.
		assertEquals(1, received("PUT", "/impressions//active"));
		waitFor("the fresh display request", () -> received("PUT", "/impressions/" + fresh) == 1);
		waitFor("the auto close", () -> finished.size() == 2);
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
	}
}
