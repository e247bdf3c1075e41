/*
 * Checks what a tap on a campaign's action area does in the default view. A plain campaign opens
 * its click URL with a VIEW intent, marks the user as having clicked and sends a GET to the
 * impression's clicked path. A sign-in campaign opens its sign-in URL and leaves the view up. A
 * promotion hands its purchase to the promotion listener and starts no activity. A campaign with
 * reward data starts AFRewardActivity.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.reward.AFRewardActivity;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.sdk.view.AFView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ClickTest extends SdkTestBase {

	/** Shows the campaign of an event in the default view and taps its action area. */
	private void showAndTapAction(VeldeTix veldeTix, int eventIndex) {
		veldeTix.load(eventIndex);
		veldeTix.show(eventIndex, null);
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE && find(AFView.class).isEnabled());
		ViewGroup frame = (ViewGroup) find(AFAdImageView.class).getParent();
		frame.getChildAt(1).performClick();
	}

	@Test
	public void tappingTheActionOpensTheClickUrlAndSendsTheClickRequest() {
		int id = server.addCampaign(1, nativeCampaign("a.png", 0, ""));
		VeldeTix veldeTix = startSession();
		showAndTapAction(veldeTix, 1);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("crashers://shop", opened.getDataString());
		assertTrue(VeldeTix.isUserClickedDefaultView());
		waitFor("the click request", () -> received("GET", "/impressions/" + id + "/clicked") == 1);
	}

	@Test
	public void signInPromotionAndIncentivizedCampaignsTakeTheirOwnWay() {
		// The third argument is spliced into the campaign JSON, here adding the sign-in flag and
		// the sign-in URL.
		server.addCampaign(1, nativeCampaign("a.png", 0, ",\"sign_in_required_flag\":true,\"sign_in_url\":\"crashers://signin\""));
		// replaceFirst swaps the opening brace for one followed by action_data, which makes this
		// campaign a promotion for the item gems_100.
		server.addCampaign(2, nativeCampaign("b.png", 0, "").replaceFirst("^\\{", "{\"action_data\":{\"action_type\":\"actual_item_promotion\","
				+ "\"action_token\":\"act-1\",\"action_target_purchase\":{\"unique_value\":\"gems_100\",\"name\":\"100 gems\"}},"));
		// reward_data and install_identifier make the third campaign a reward campaign, with five
		// coins as its item.
		server.addCampaign(3, nativeCampaign("c.png", 0, ",\"install_identifier\":\"com.other.game\"").replaceFirst("^\\{",
				"{\"reward_data\":{\"reward_type\":1,\"reward_logic_type\":1,\"token\":\"rt\",\"reward_identifier\":\"com.other.game\","
				+ "\"expire_seconds\":600,\"in_app_items\":[{\"name\":\"coins\",\"quantity\":5,\"unique_value\":\"coin\"}]},"));
		List<AFPurchase> promoted = new ArrayList<>();
		VeldeTix.setPromotionListener(promoted::add);
		VeldeTix veldeTix = startSession();

		showAndTapAction(veldeTix, 1);
		assertEquals("crashers://signin", shadowOf(activity).getNextStartedActivity().getDataString());
		// A sign-in campaign leaves the default view open, so it is closed by hand before the next
		// event.
		assertEquals(View.VISIBLE, veldeTix.getDefaultViewVisibility());
		veldeTix.closeDefaultView();
		waitFor("closed", () -> veldeTix.getDefaultViewVisibility() == View.GONE);

		showAndTapAction(veldeTix, 2);
		assertEquals("gems_100", promoted.get(0).getItemId());
		// The promotion starts no activity, yet the default view still closes without a call, as
		// the next wait shows.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		waitFor("closed", () -> veldeTix.getDefaultViewVisibility() == View.GONE);

		showAndTapAction(veldeTix, 3);
		Intent reward = shadowOf(activity).getNextStartedActivity();
		assertEquals(AFRewardActivity.class.getName(), reward.getComponent().getClassName());
		assertEquals("crashers://shop", reward.getStringExtra("ad_fresca_click_url"));
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue("closes when no app opens the link", Robolectric.buildActivity(AFRewardActivity.class, reward).setup().get().isFinishing());
	}
}
