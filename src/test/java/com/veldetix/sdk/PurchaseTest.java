/*
 * Checks the logging of in-app purchases. A purchase logged before a session is held and sent once
 * the session starts, numbered with a purchase index. Invalid purchases go to the exception
 * listener and send nothing. A purchase after a promotion click carries the promotion's action and
 * test tokens unless cancelPromotionPurchase is called first.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.sdk.view.AFView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PurchaseTest extends SdkTestBase {

	/**
	 * Builds a hard-item purchase of gems_100 in USD with a fixed receipt; only the price varies.
	 */
	private static AFPurchase gems(double price) {
		return new AFPurchase.Builder(AFPurchase.Type.HARD_ITEM).setItemId("gems_100").setItemName("100 gems")
				.setPrice(price).setCurrencyCode("USD").setReceipt("receipt-1").build();
	}

	/**
	 * Params of the nth POST to /purchases, counting from 0 in arrival order.
	 */
	private Map<String, String> purchase(int n) {
		return server.getReceived("POST", "/purchases").get(n).params;
	}

	@Test
	public void aPurchaseLoggedBeforeTheSessionIsRetriedAndSentWithItsIndex() {
		// getInstance and setApiKey without startSession leave the SDK with no session, and the
		// index request that follows is refused.
		VeldeTix veldeTix = VeldeTix.getInstance(activity);
		VeldeTix.setApiKey(API_KEY);
		veldeTix.logPurchase(gems(1.99));
		waitFor("the refused index request", () -> received("GET", "/purchases/index") == 1);
		assertEquals(0, received("POST", "/purchases"));

		// Starting the session lets the held purchase through, numbered as purchase_index 1.
		veldeTix.startSession();
		waitFor("the purchase", () -> received("POST", "/purchases") == 1);
		Map<String, String> sent = purchase(0);
		assertEquals("gems_100", sent.get("item_id"));
		assertEquals("1.99", sent.get("price"));
		assertEquals("USD", sent.get("currency_code"));
		// HARD_ITEM is sent as currency_type 1.
		assertEquals("1", sent.get("currency_type"));
		assertEquals("receipt-1", sent.get("receipt"));
		assertEquals("1", sent.get("purchase_index"));
		// No promotion was clicked, so no test token goes with the purchase.
		assertFalse(sent.containsKey("test_token"));

		veldeTix.logPurchase(gems(4.99));
		waitFor("the second purchase", () -> received("POST", "/purchases") == 2);
		assertEquals("2", purchase(1).get("purchase_index"));
		// Three send attempts made only two index requests, so not every attempt fetches the
		// index.
		assertEquals(2, received("GET", "/purchases/index"));
	}

	@Test
	public void anInvalidPurchaseReachesItsListenerAndSendsNothing() {
		VeldeTix veldeTix = startSession();
		List<String> reasons = new ArrayList<>();
		// A zero price, a missing item id and a missing currency code each make a purchase
		// invalid.
		veldeTix.logPurchase(gems(0), (purchase, e) -> reasons.add(e.getCode() + " " + e.getMessage()));
		veldeTix.logPurchase(new AFPurchase.Builder(AFPurchase.Type.SOFT_ITEM).setPrice(1).setCurrencyCode("USD").build(),
				(purchase, e) -> reasons.add(e.getCode() + " " + e.getMessage()));
		veldeTix.logPurchase(new AFPurchase.Builder(AFPurchase.Type.SOFT_ITEM).setItemId("x").setPrice(1).build(),
				(purchase, e) -> reasons.add(e.getCode() + " " + e.getMessage()));
		// All three reasons are counted right away without a wait, each starting with the
		// INVALID_AFPURCHASE code.
		assertEquals(3, reasons.size());
		for (String reason : reasons) {
			assertEquals(String.valueOf(AFExceptionCode.INVALID_AFPURCHASE.getType()), reason.split(" ")[0]);
		}
		// Rejected purchases never get as far as the index request.
		assertEquals(0, received("GET", "/purchases/index"));
	}

	@Test
	public void aPurchaseAfterAPromotionCarriesItsTokensUntilCanceled() {
		String promotion = nativeCampaign("b.png", 0, "").replaceFirst("^\\{", "{\"action_data\":{\"action_type\":\"actual_item_promotion\","
				+ "\"action_token\":\"act-1\",\"action_target_purchase\":{\"unique_value\":\"gems_100\",\"name\":\"100 gems\"}},"
				+ "\"test_data\":{\"test_group_type_id\":2,\"test_token\":\"test-1\"},");
		server.addCampaign(1, promotion);
		// An empty promotion listener is registered, so the purchase it receives is ignored.
		VeldeTix.setPromotionListener(purchase -> { });
		VeldeTix veldeTix = startSession();
		for (int round = 0; round < 2; round++) {
			veldeTix.load(1);
			veldeTix.show(1, null);
			waitFor("the default view", () -> veldeTix.getDefaultViewVisibility() == View.VISIBLE && find(AFView.class).isEnabled());
			((ViewGroup) find(AFAdImageView.class).getParent()).getChildAt(1).performClick();
			waitFor("closed", () -> veldeTix.getDefaultViewVisibility() == View.GONE);
			if (round == 1) {
				// In the second round the promotion is canceled after the click, so its tokens are
				// not attached.
				veldeTix.cancelPromotionPurchase();
			}
			veldeTix.logPurchase(gems(1.99));
			int sent = round + 1;
			waitFor("the purchase", () -> received("POST", "/purchases") == sent);
		}
		assertEquals("act-1", purchase(0).get("action_token"));
		assertEquals("test-1", purchase(0).get("test_token"));
		// After canceling, the action token is sent as the string "null", while the test token is
		// left out entirely.
		assertEquals("null", purchase(1).get("action_token"));
		assertFalse(purchase(1).containsKey("test_token"));
	}
}
