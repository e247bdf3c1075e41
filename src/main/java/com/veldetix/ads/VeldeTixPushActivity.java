/*
 * Transparent, full-screen activity that is opened with a push token string, an optional click URL
 * and a target class as intent extras. It first forwards to the click URL through ACTION_VIEW, or
 * to the target class when there is no URL. It then stores the token, refreshes device info,
 * reports the push run with the token parsed by Gson, and finishes at once. Each step has its own
 * try block, so a failure in one does not stop the later ones.
 */
package com.veldetix.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.sdk.request.AFRequestManager;
import com.google.gson.Gson;

public class VeldeTixPushActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before any content is set; this
		// activity never sets content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		Intent intent = getIntent();
		String pushTokenString = intent.getStringExtra("ad_fresca_push_token");
		String clickUrl = intent.getStringExtra("ad_fresca_click_url");
		Class<?> targetClass = (Class<?>) intent.getSerializableExtra("ad_fresca_target_class");
		
		try {
			Intent nextIntent;
			// A click URL takes precedence over the target class.
			if(clickUrl != null)
				nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			else
				nextIntent = new Intent(this, targetClass);
			// -1 means no custom flags were set; the default CLEAR_TOP with SINGLE_TOP reuses an
			// existing instance of the target at the top of its task.
			if(AFPushNotification.customIntentFlags != -1)
				nextIntent.setFlags(AFPushNotification.customIntentFlags);
			else
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(nextIntent);
		} catch(Exception e) {
			Log.w("Nudge", e.getMessage());
		}
		
		AFPushManager.setPushToken(pushTokenString);
		
		DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
		try {
			deviceInfo.fetchData(this);
		} catch (Exception e) {
			AFGlobal.onExceptionCaught(new AFException(e));
		}
		try {
			AFRequestManager requestManager = AFRequestManager.getInstance();
			Gson gson = new Gson();
			// The token is JSON for AFPushManager.AFPushToken; a parse or request failure is only
			// logged.
			requestManager.requestPushRun(gson.fromJson(pushTokenString, AFPushManager.AFPushToken.class));
		} catch(Exception e) {
			Log.w("Nudge", "requestPushRun failed: " + e.getMessage());
		}
		// Finishing immediately keeps this pass-through activity from staying on the back stack.
		finish();
	}
}
