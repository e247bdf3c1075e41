/*
 * Checks push support: sending the push registration id to the server, recognising push intents,
 * and posting text or image notifications. An id set before a session is refused and retried until
 * the fifth attempt, then sent again once the session starts; an id saved by an earlier run goes
 * out with the session itself. Notifications take their title, message, token and template from
 * intent extras; a tap starts the target activity and sends a push run, and an image template adds
 * an overlay window depending on its visible mode and the lock state.
 */
package com.veldetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.dalvorix.UnityPlayerOverride;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.VeldeTixPushActivity;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFImagePushView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class PushTest extends SdkTestBase {

	/**
	 * push_notification_id 7 in this token is the key in push_tokens and the id in the push run
	 * path below.
	 */
	private static final String TOKEN = "{\"fc_id\":1,\"push_notification_id\":7,\"push_notification_content_id\":3}";

	/**
	 * Builds a push intent with a fixed title, message and token; a null template leaves the
	 * settings extra null.
	 */
	private Intent push(String template) {
		return new Intent().putExtra("ad_fresca_title", "Crashers").putExtra("ad_fresca_message", "Your crew is back")
				.putExtra("ad_fresca_push_token", TOKEN).putExtra("ad_fresca_template_settings", template);
	}

	/**
	 * An image template shown as an overlay from a local image; visibleMode decides when the
	 * overlay appears.
	 */
	private String imageTemplate(String visibleMode) {
		return "{\"template\":\"image\",\"image_view_settings\":{\"layout\":\"overlay\",\"image_source\":\"local\","
				+ "\"image_path\":\"fresca_top.png\",\"view_type\":\"alert\",\"visible_mode\":\"" + visibleMode + "\"}}";
	}

	/**
	 * All views attached to the window manager, read through Robolectric's shadow; overlays appear
	 * among them.
	 */
	private List<View> windows() {
		WindowManager wm = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/**
	 * Keeps only the window views that are AFImagePushView.
	 */
	private List<AFImagePushView> overlays() {
		List<AFImagePushView> views = new java.util.ArrayList<>();
		for (View view : windows()) {
			if (view instanceof AFImagePushView) {
				views.add((AFImagePushView) view);
			}
		}
		return views;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Waits a fixed time, used to show that no further requests arrive.
	 */
	private void pause(long milliseconds) {
		long end = System.currentTimeMillis() + milliseconds;
		waitFor("a pause", () -> System.currentTimeMillis() >= end);
	}

	@Test
	public void theRegistrationIdIsSentAfterTheSessionAndAFailedOneIsRetried() {
		server.setPushRetryMilliseconds(200);
		VeldeTix.getInstance(activity);
		VeldeTix.setApiKey(API_KEY);
		VeldeTix.setPushRegistrationId("gcm-1");
		// Without a session the id is still sent, refused each time, and tried no more after the
		// fifth attempt.
		waitFor("five refused registrations", () -> received("POST", "/push_registrations") == 5);
		pause(500);
		assertEquals("no retry after the fifth", 5, received("POST", "/push_registrations"));
		// The refused attempts carry no device market app id yet, so it is sent as the string
		// "null".
		assertEquals("null", server.getReceived("POST", "/push_registrations").get(0).params.get("device_market_app_id"));

		startSession();
		String marketAppId = AFUserProfile.getInstance().getDeviceMarketAppId();
		waitFor("the registration", () -> server.getReceived("POST", "/push_registrations").stream()
				.anyMatch(r -> marketAppId.equals(r.params.get("device_market_app_id")) && "gcm-1".equals(r.params.get("push_id"))));
		pause(500);
		int sent = received("POST", "/push_registrations");
		pause(500);
		// Once a registration succeeds, the count stays the same over another half second.
		assertEquals("no more retries once registered", sent, received("POST", "/push_registrations"));

		// A registration intent in the other push service's format: method_bind, error 0 and a
		// JSON body with channel and user ids.
		Intent bind = new Intent().putExtra("method", "method_bind").putExtra("error_msg", 0)
				.putExtra("content", "{\"response_params\":{\"channel_id\":\"c1\",\"user_id\":\"u1\"}}".getBytes());
		VeldeTix.handleBaiduPushRegistration(bind);
		// The stored registration id becomes JSON holding channel_id c1, and the push_id sent to
		// the server contains the user id u1.
		assertTrue(AFPushManager.getPushRegistrationId().contains("\"channel_id\":\"c1\""));
		waitFor("the Baidu registration", () -> server.getReceived("POST", "/push_registrations").stream()
				.anyMatch(r -> r.params.get("push_id").contains("u1")));
	}

	@Test
	public void theIdSavedByAnEarlierRunGoesOutWithTheSession() {
		// The saved id is written under the SDK's preference key before the session starts.
		AFSharedPreference.putString(activity, AFPushManager.PUSH_REG_ID_KEY, "gcm-0");
		startSession();
		assertEquals("gcm-0", server.getReceived("POST", "/sessions").get(0).params.get("push_id"));
	}

	@Test
	public void aTextNotificationIsPostedAndItsTapStartsTheTargetAndSendsThePushRun() {
		VeldeTix veldeTix = startSession();
		// An intent counts as a push from this SDK when the token is an extra of its own or sits
		// inside the message_string JSON; a plain message does not count.
		assertTrue(VeldeTix.isFrescaNotification(push(null)));
		assertTrue(VeldeTix.isFrescaNotification(new Intent().putExtra("message_string", "{\"ad_fresca_push_token\":\"x\"}")));
		assertFalse(VeldeTix.isFrescaNotification(new Intent().putExtra("message", "hello")));
		assertEquals("Crashers", VeldeTix.generateNotification(activity, push(null), UnityPlayerOverride.class, "App", 1, 0)
				.extras.getString(Notification.EXTRA_TITLE));
		// pending_intent_flags in the notification settings become the content intent's flags,
		// here FLAG_ONE_SHOT.
		Intent oneShot = push(null).putExtra("ad_fresca_notification_settings", "{\"pending_intent_flags\":" + PendingIntent.FLAG_ONE_SHOT + "}");
		assertEquals("the server's flags", PendingIntent.FLAG_ONE_SHOT,
				shadowOf(VeldeTix.generateNotification(activity, oneShot, UnityPlayerOverride.class, "App", 1, 0).contentIntent).getFlags());

		VeldeTix.showNotification(activity, push("{\"template\":\"text_only\"}"), UnityPlayerOverride.class, "Crashers", android.R.drawable.star_on, 0);
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Your crew is back", notification.extras.getString(Notification.EXTRA_TEXT));

		veldeTix.load(1);
		waitFor("the impression request", () -> received("POST", "/impressions/request") == 1);
		// A shown notification's token goes out with the next impression request, keyed by
		// push_notification_id 7.
		assertTrue(server.getReceived("POST", "/impressions/request").get(0).params.get("push_tokens").contains("\"7\":"));

		// The tap is simulated by starting VeldeTixPushActivity with the intent saved in the
		// notification's PendingIntent.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		VeldeTixPushActivity pushActivity = Robolectric.buildActivity(VeldeTixPushActivity.class, tapped).create().get();
		// The push activity starts the class given to showNotification and reports the run with a
		// PUT to /push_runs/7.
		assertEquals(UnityPlayerOverride.class.getName(), shadowOf(pushActivity).getNextStartedActivity().getComponent().getClassName());
		waitFor("the push run request", () -> received("PUT", "/push_runs/7") == 1);
	}

	@Test
	public void anImageNotificationShowsTheOverlayWhenItsVisibleModeAsks() {
		startSession();
		// The window count before showing, to check afterwards that a helper window was removed
		// again.
		int windows = windows().size();
		VeldeTix.showNotification(VeldeTix.generateAFPushNotification(activity, push(imageTemplate("without_fullscreen")), UnityPlayerOverride.class, "Crashers", 1, 0));
		// without_fullscreen gives only a text notification here, and the window count returns to
		// where it was.
		waitFor("the text notification on a full screen", () -> notifications().size() == 1);
		assertTrue(overlays().isEmpty());
		assertEquals("the helper window removed", windows, windows().size());
		// lock_only with the keyguard not in restricted input mode gives no overlay.
		VeldeTix.showNotification(VeldeTix.generateAFPushNotification(activity, push(imageTemplate("lock_only")), UnityPlayerOverride.class, "Crashers", 1, 0));
		waitFor("the text notification", () -> notifications().size() == 1);
		assertTrue(overlays().isEmpty());

		// With the keyguard in restricted input mode, lock_only now adds an overlay, and the
		// posted notification carries a picture extra.
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		VeldeTix.showNotification(VeldeTix.generateAFPushNotification(activity, push(imageTemplate("lock_only")), UnityPlayerOverride.class, "Crashers", 1, 0));
		waitFor("the overlay", () -> overlays().size() == 1);
		assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));

		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		// always adds an overlay with the keyguard out of restricted input mode too, so a second
		// one joins the first.
		VeldeTix.showNotification(VeldeTix.generateAFPushNotification(activity, push(imageTemplate("always")), UnityPlayerOverride.class, "Crashers", 1, 0));
		waitFor("the second overlay", () -> overlays().size() == 2);
	}
}
