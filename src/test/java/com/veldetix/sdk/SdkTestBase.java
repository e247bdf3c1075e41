/*
 * Base for the SDK tests: before each test it nulls the SDK classes' static fields, starts an
 * AdServer, publishes its address through the veldetix.url system property, builds the activity
 * and collects each reported AFException in exceptions. Tests then call startSession, drive the
 * SDK and use waitFor to pump the main looper while background threads and the server work. find,
 * received and nativeCampaign give tests views, request counts and campaign JSON whose image the
 * server can serve.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalvorix.UnityPlayerOverride;
import com.veldetix.server.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the game's activity in Robolectric against the ad server stand-in, with the SDK as a fresh app start finds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected static final String API_KEY = "game-api-key";

	protected AdServer server;
	protected UnityPlayerOverride activity;
	protected final List<AFException> exceptions = new ArrayList<>();

	@Before
	public void startGame() throws Exception {
		// Reflection resets the static, non-final, object-typed fields of these classes so no
		// instance or listener carries over between tests in the same JVM; names starting with
		// "../" are under com.veldetix rather than com.veldetix.sdk, and primitive statics keep
		// their values.
		for (String name : new String[] {"VeldeTix", "etc.AFConfig", "etc.AFGlobal", "view.AFActivityManager", "view.AFViewManager",
				"request.AFRequestManager", "push.AFPushManager", "push.AFPushTokenQueue", "iap.AFPurchaseManager", "iap.AFPurchaseQueue",
				"iap.AFTestPurchaseQueue", "packet.AFImageCacheTable", "../ads.AFUserProfile", "../ads.DeviceInfo", "../ads.VeldeTixView"}) {
			Class<?> type = Class.forName(name.startsWith("../") ? "com.veldetix." + name.substring(3) : "com.veldetix.sdk." + name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		server = new AdServer(API_KEY);
		System.setProperty("veldetix.url", server.getBaseUrl());
		activity = Robolectric.buildActivity(UnityPlayerOverride.class).setup().get();
		// Each AFException the SDK reports is appended, so tests can index them in arrival order.
		VeldeTix.setExceptionListener(exceptions::add);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the app's threads and its main looper run until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Polls for up to 15 seconds: each round advances the main looper's clock by 50 ms, checks
		// the condition, then sleeps 20 ms so worker threads and the server can progress; on
		// timeout the final assert fails with the given label.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** The game starts its session, as in the README. */
	protected VeldeTix startSession() {
		VeldeTix veldeTix = VeldeTix.getInstance(activity);
		VeldeTix.setApiKey(API_KEY);
		veldeTix.startSession();
		// A non-null device market app id means the session answer arrived and was stored.
		waitFor("the session", () -> com.veldetix.ads.AFUserProfile.getInstance().getDeviceMarketAppId() != null);
		return veldeTix;
	}

	/** The first view of a type in the activity's window. */
	protected <T extends View> T find(Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Depth-first search in child order that returns the view itself when it matches, and null
	 * when no view of the type is found.
	 */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by path prefix, so "/impressions/1" also counts "/impressions/1/rewarded" and
	 * "/impressions/10".
	 */
	protected int received(String method, String pathPrefix) {
		return server.getReceived(method, pathPrefix).size();
	}

	/** A native campaign in the impression shape, with an image the server serves. */
	protected String nativeCampaign(String image, int sizeIndex, String extraImpression) {
		// Registers a generated PNG under /images/<image> and points image_url at it;
		// extraImpression is spliced raw into ad_impression, so it must start with a comma, and
		// sizeIndex fills content_size_type_index.
		server.addImage("/images/" + image, png());
		return "{\"ad_impression\":{\"message_type\":\"in_app\",\"click_url\":\"crashers://shop\",\"image_url\":\"" + server.getBaseUrl()
				+ "/images/" + image + "\"" + extraImpression + "},\"frame_data\":{\"bar_title_image_flag\":true,\"frame_color\":\"000000\","
				+ "\"bar_height\":20},\"view_data\":{\"view_type\":1,\"content_size_type_index\":" + sizeIndex + ",\"clickable_area\":"
				+ "{\"action\":{\"x\":0,\"y\":0,\"w\":50,\"h\":50},\"close\":{\"x\":50,\"y\":0,\"w\":10,\"h\":10}},"
				+ "\"close_mode\":{\"display_close_btn_flag\":true,\"bg_flag\":true}}}";
	}

	private static byte[] png() {
		// A 40 by 30 bitmap compressed as PNG, so the served image is a real decodable picture.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
