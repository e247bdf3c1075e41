/*
 * Checks how the SDK picks where a campaign appears: a campaign's image size index must match the
 * index of a view. The first test sends two events to a banner set up from XML attributes and to a
 * floating view set up in code, then closes the floating one. The second test shows that a
 * campaign with an unmatched index still reaches onFinish and records an error code.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garvetro.crashers.R;
import com.veldetix.sdk.view.AFAdImageView;
import com.veldetix.sdk.view.AFBannerView;
import com.veldetix.sdk.view.AFFloatingView;
import com.veldetix.sdk.view.AFView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class BannerAndFloatingViewTest extends SdkTestBase {

	@Test
	public void campaignsShowInTheViewMatchedByImageSizeIndex() {
		// The indexes 3 and 4 here are the ones given below to the banner's attribute and to the
		// floating view's setter, and that match pairs each campaign with its view.
		int bannerCampaign = server.addCampaign(2, nativeCampaign("banner.png", 3, ""));
		int floatingCampaign = server.addCampaign(3, nativeCampaign("floating.png", 4, ""));
		VeldeTix veldeTix = startSession();

		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.image_size_index, "3")
				.addAttribute(R.attr.keep_aspect_ratio, "width").build();
		AFBannerView banner = new AFBannerView(activity, attrs);
		AFFloatingView floating = new AFFloatingView(activity);
		floating.setImageSizeIndex(4);
		activity.addContentView(banner, new ViewGroup.LayoutParams(100, 50));
		activity.addContentView(floating, new ViewGroup.LayoutParams(100, 50));

		List<AFView> shownIn = new ArrayList<>();
		veldeTix.load(2);
		veldeTix.load(3);
		veldeTix.show(2, (eventIndex, view) -> shownIn.add(view));
		veldeTix.show(3, (eventIndex, view) -> shownIn.add(view));
		// A PUT to /impressions/<id> counts as that campaign's display request, so both must
		// arrive before the views are checked.
		waitFor("both display requests", () -> received("PUT", "/impressions/" + bannerCampaign) == 1
				&& received("PUT", "/impressions/" + floatingCampaign) == 1);
		// The banner holds the campaign's 40-pixel-wide bitmap, and the default view stays GONE
		// because dedicated views took both campaigns.
		assertEquals(40, ((BitmapDrawable) find(banner, AFAdImageView.class).getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, floating.getVisibility());
		assertEquals(View.GONE, veldeTix.getDefaultViewVisibility());

		// As in the other tests, the close control is clicked only after the view reports enabled.
		waitFor("the floating view shown", floating::isEnabled);
		find(floating, com.veldetix.sdk.view.CloseButton.class).performClick();
		// Only the floating campaign was closed, so one onFinish is expected, and it hands back
		// the floating view itself.
		waitFor("the floating view closed", () -> shownIn.size() == 1);
		assertSame(floating, shownIn.get(0));
		assertEquals(View.GONE, floating.getVisibility());
	}

	@Test
	public void aCampaignWithoutAMatchingViewIsReported() {
		// No view in this test has index 7, so the campaign has nowhere to show.
		server.addCampaign(2, nativeCampaign("banner.png", 7, ""));
		VeldeTix veldeTix = startSession();
		List<Integer> finished = new ArrayList<>();
		veldeTix.load(2);
		veldeTix.show(2, (eventIndex, view) -> finished.add(eventIndex));
		waitFor("onFinish", () -> finished.size() == 1);
		// onFinish is still called, and the latest recorded exception carries the code for a
		// missing image size index.
		assertEquals(com.veldetix.sdk.etc.AFExceptionCode.NO_IMAGE_SIZE_TYPE_INDEX.getType(), exceptions.get(exceptions.size() - 1).getCode());
	}
}
