/*
 * Tests reward campaigns: one whose items are claimed as soon as it loads, and an incentivized one
 * that pays only after its target package shows up as installed. rewardCampaign builds the
 * campaign JSON by putting reward_data in front of nativeCampaign's output, with a token taken
 * from the image name that the server compares on the /rewarded request. The claim listener
 * records each AFRewardItem handed out; without a listener the items wait in
 * getAvailableRewardItems. The tests check that repeated loads, checks and reads do not give the
 * items twice.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.sdk.view.AFView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RewardTest extends SdkTestBase {

	private final List<AFRewardItem> claimed = new ArrayList<>();

	/**
	 * replaceFirst inserts reward_data as the first key of the object nativeCampaign returns;
	 * install_identifier and reward_identifier both take identifier, so for "b.png" and
	 * "com.other.game" the server's token is "token-b.png" while the game sees "com.other.game" as
	 * the reward token.
	 */
	private String rewardCampaign(String image, int rewardType, int logicType, String identifier) {
		return nativeCampaign(image, 0, ",\"install_identifier\":\"" + identifier + "\"").replaceFirst("^\\{",
				"{\"reward_data\":{\"reward_type\":" + rewardType + ",\"reward_logic_type\":" + logicType + ",\"token\":\"token-" + image
				+ "\",\"reward_identifier\":\"" + identifier + "\",\"expire_seconds\":600,"
				+ "\"in_app_items\":[{\"name\":\"coins\",\"quantity\":5,\"unique_value\":\"coin\"}]},");
	}

	@Test
	public void aRewardCampaignHandsOutItsItemsOnceAndFinishingSendsTheRewardRequest() {
		int id = server.addCampaign(1, rewardCampaign("a.png", 2, 2, "daily-bonus"));
		VeldeTix.setRewardClaimListener(claimed::add);
		VeldeTix veldeTix = startSession();
		veldeTix.load(1);
		waitFor("the claim", () -> claimed.size() == 1);
		assertEquals("coins", claimed.get(0).getName());
		assertEquals(5, claimed.get(0).getQuantity());
		assertEquals("daily-bonus", claimed.get(0).getRewardToken());

		// Finishing the claim with its reward identifier is what makes the SDK send the rewarded
		// request, carrying the campaign's token.
		veldeTix.finishRewardClaim("daily-bonus");
		waitFor("the reward request", () -> received("PUT", "/impressions/" + id + "/rewarded") == 1);
		assertEquals("token-a.png", server.getReceived("PUT", "/impressions/" + id + "/rewarded").get(0).params.get("token"));

		veldeTix.load(1);
		// Loading the same campaign again yields REWARD_ALREADY_RECEIVED instead of a second
		// claim.
		waitFor("the campaign refused", () -> exceptions.stream().anyMatch(e -> e.getCode() == AFExceptionCode.REWARD_ALREADY_RECEIVED.getType()));
		assertEquals(1, claimed.size());
	}

	/** Loads and shows the incentivized campaign, taps its action and installs its app. */
	private int showTapAndInstall(VeldeTix veldeTix) {
		int id = server.addCampaign(1, rewardCampaign("b.png", 1, 1, "com.other.game"));
		veldeTix.load(1);
		veldeTix.show(1, null);
		waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE && find(AFView.class).isEnabled());
		((ViewGroup) find(AFAdImageView.class).getParent()).getChildAt(1).performClick();

		// Before the package is installed, a forced check sends no rewarded request.
		veldeTix.checkRewardItems(true);
		assertEquals(0, received("PUT", "/impressions/" + id + "/rewarded"));

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.other.game";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = "com.other.game";
		// Registering the package with the shadow package manager is what the next
		// checkRewardItems sees as the install.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		return id;
	}

	@Test
	public void anIncentivizedCampaignRewardsOnceItsAppIsInstalled() {
		VeldeTix.setRewardClaimListener(claimed::add);
		VeldeTix veldeTix = startSession();
		int id = showTapAndInstall(veldeTix);
		veldeTix.checkRewardItems();
		waitFor("the claim", () -> claimed.size() == 1);
		assertEquals(1, received("PUT", "/impressions/" + id + "/rewarded"));
		assertEquals("com.other.game", claimed.get(0).getRewardToken());
		veldeTix.checkRewardItems(true);
		// Runs queued main-thread work so that a second claim, had one been posted, would be
		// counted before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received("PUT", "/impressions/" + id + "/rewarded"));
		assertEquals(1, claimed.size());

		veldeTix.finishRewardClaim("com.other.game");
		// Finishing sends a second rewarded request; afterwards a forced check still gives no new
		// claim and nothing is left to collect.
		waitFor("the archiving reward request", () -> received("PUT", "/impressions/" + id + "/rewarded") == 2);
		veldeTix.checkRewardItems(true);
		assertEquals(1, claimed.size());
		assertTrue(veldeTix.getAvailableRewardItems().isEmpty());
	}

	@Test
	public void withoutAClaimListenerTheGameTakesTheInstalledCampaignsItemsOnce() {
		VeldeTix veldeTix = startSession();
		int id = showTapAndInstall(veldeTix);
		// Without a listener the forced check still sends exactly one rewarded request; the items
		// are then read once from getAvailableRewardItems, which is empty on the next call.
		veldeTix.checkRewardItems(true);
		assertEquals(1, received("PUT", "/impressions/" + id + "/rewarded"));

		List<AFRewardItem> items = veldeTix.getAvailableRewardItems();
		assertEquals(1, items.size());
		assertEquals("coins", items.get(0).getName());
		assertEquals(5, items.get(0).getQuantity());
		assertTrue(veldeTix.getAvailableRewardItems().isEmpty());
	}
}
