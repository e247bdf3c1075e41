/*
 * Tests how impression requests are queued, timed, cancelled and cached, reading the
 * "fresca_document" preferences to see requests saved while the server is down. The first test
 * stops the server, loads, then makes a new AdServer and expects the saved request to go out to
 * /impressions/queued after the next session. Others check that the game config's message timeout
 * and setTimeoutInterval set each request's timeout, that the load listener fires once per load,
 * and that a server without campaigns yields an invalid impression exception.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.server.AdServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RequestsTest extends SdkTestBase {

	/**
	 * Returns the saved queue as stored JSON; "{}" is both the default when nothing is stored and
	 * what the test expects once the queue has been emptied.
	 */
	private String queued() {
		return activity.getSharedPreferences("fresca_document", Context.MODE_PRIVATE).getString("fresca_queued_requests", "{}");
	}

	@Test
	public void anImpressionRequestLostToTheConnectionIsSentAgainAfterTheNextSession() throws Exception {
		VeldeTix veldeTix = startSession();
		server.stop();
		veldeTix.load(1);
		waitFor("the request stored", () -> !queued().equals("{}"));
		assertTrue(exceptions.size() > 0);

		// The old server's port is closed, so a new AdServer is made and its address is published
		// through veldetix.url, as startGame does, before the next startSession.
		server = new AdServer(API_KEY);
		int id = server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		System.setProperty("veldetix.url", server.getBaseUrl());
		veldeTix.startSession();
		waitFor("the queued request", () -> received("POST", "/impressions/queued") == 1);
		assertTrue(server.getReceived("POST", "/impressions/queued").get(0).params.containsKey("delay_offset"));
		waitFor("the stored request removed", () -> queued().equals("{}"));
		assertTrue(id > 0);
	}

	@Test
	public void theGamesTimeoutIntervalReplacesTheConfiguredOneForTheRequestsThatFollow() {
		server.setConfig("{\"request_data\":{\"message_timeout_milliseconds\":7000},\"view_data\":{}}");
		VeldeTix veldeTix = startSession();
		waitFor("the config", () -> AFConfig.getMessageTimeoutInterval() == 7000);
		veldeTix.load(1);
		assertEquals(7000, AFRequestManager.getInstance().getRequest(1).getTimeout());
		// setTimeoutInterval takes seconds while getTimeout gives milliseconds: 2 becomes 2000,
		// and the config's 7000 is already in milliseconds.
		VeldeTix.setTimeoutInterval(2);
		veldeTix.load(2);
		assertEquals(2000, AFRequestManager.getInstance().getRequest(2).getTimeout());
		waitFor("both answers, before the server stops", () -> AFRequestManager.getInstance().getRequest(1).isFinished()
				&& AFRequestManager.getInstance().getRequest(2).isFinished());
	}

	@Test
	public void timeoutCancelClearCacheAndLoadListener() {
		// A value of 0 reads back as 1, while 5 is kept as set.
		VeldeTix.setTimeoutInterval(0);
		assertEquals(1, VeldeTix.getTimeoutInterval());
		VeldeTix.setTimeoutInterval(5);
		assertEquals(5, VeldeTix.getTimeoutInterval());

		server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		List<String> loads = new ArrayList<>();
		VeldeTix.setLoadListener(() -> loads.add("start"));
		VeldeTix veldeTix = startSession();
		veldeTix.load(1);
		assertEquals(1, loads.size());
		veldeTix.cancel();
		assertNull(AFRequestManager.getInstance().getRequest(1));

		// a shown and closed campaign leaves a cache, which clearCache drops
		veldeTix.setPrintTestDeviceId(true);
		veldeTix.load(1);
		veldeTix.show(1, null);
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE);
		TextView deviceId = find(TextView.class);
		assertEquals("Your Test Device ID is\n" + veldeTix.getTestDeviceId(), deviceId.getText().toString());
		veldeTix.closeDefaultView();
		waitFor("the cache loaded", () -> AFRequestManager.getInstance().getRequest(1) != null
				&& AFRequestManager.getInstance().getRequest(1).isFinished());
		veldeTix.clearCache();
		assertNull(AFRequestManager.getInstance().getRequest(1));
		veldeTix.load(1);
		// The load after clearCache starts fresh, so no /impressions//active check with an empty
		// id is sent; the listener has by then counted three loads.
		assertEquals(0, received("PUT", "/impressions//active"));
		assertEquals(3, loads.size());
	}

	@Test
	public void aServerWithoutCampaignsReportsAnInvalidImpression() {
		VeldeTix veldeTix = startSession();
		List<Integer> finished = new ArrayList<>();
		veldeTix.load(1);
		veldeTix.show(1, (eventIndex, view) -> finished.add(eventIndex));
		waitFor("onFinish", () -> finished.size() == 1);
		assertEquals(AFExceptionCode.INVALID_ADREQEST_IMPRESSION.getType(), exceptions.get(exceptions.size() - 1).getCode());
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());
	}
}
