/*
 * Persists pending push tokens in one shared-preference string holding a JSON object that maps
 * each push notification id, as a decimal string, to the token's raw JSON. getInstance keeps a
 * single instance and swaps in the caller's context on every call. addToken and removeById each
 * read, change and write the whole object inside a lock on the class, so within a process
 * concurrent updates do not overwrite each other. getTokenJSONs returns the stored string as is.
 */
package com.veldetix.sdk.push;

import android.content.Context;

import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/*
 * Queue for fresca_push_tokens with JSON string. Order is not ensured. Synchronized.
 */
public class AFPushTokenQueue {
	private Context context;
	private static final String TOKEN_QUEUE_KEY = "fresca_push_tokens";
	private static AFPushTokenQueue instance = null;

	public static AFPushTokenQueue getInstance(Context context) {
		if (instance == null)
			instance = new AFPushTokenQueue(context);
		else
			instance.context = context;
		return instance;
	}

	public AFPushTokenQueue(Context context) {
		this.context = context;
	}

	/**
	 * Tokens that fail to parse or have an fc_id of zero or less are dropped. A second token with
	 * the same push_notification_id replaces the first; for example, two tokens with id 7 leave
	 * one entry under key "7".
	 */
	public void addToken(String tokenJSON) {
		AFPushManager.AFPushToken token = null;

		try {
			token = new Gson().fromJson(tokenJSON, AFPushManager.AFPushToken.class);
		} catch (Exception e) {
		}

		if (token == null || token.fc_id <= 0) {
			return;
		}

		// A failure before putString leaves the stored string unchanged, and no error reaches the
		// caller.
		synchronized (AFPushTokenQueue.class) {
			try {
				String totalJson = AFSharedPreference.getString(context, TOKEN_QUEUE_KEY);
				Gson gson = new Gson();

				Map<String, String> totalMap = null;
				if (totalJson != null) {
					Type type = new TypeToken<Map<String, String>>() {
					}.getType();
					totalMap = gson.fromJson(totalJson, type);
				} else {
					totalMap = new HashMap<String, String>();
					// starts with empty
				}
				totalMap.put(Integer.toString(token.push_notification_id), tokenJSON);
				totalJson = gson.toJson(totalMap);

				AFSharedPreference.putString(context, TOKEN_QUEUE_KEY, totalJson);
				AFLogger.d("AFPushTokenQueue.addToken() = " + tokenJSON);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * pId must be the decimal key that addToken used. An unknown id rewrites the stored object
	 * unchanged, and with nothing stored this writes "{}".
	 */
	public void removeById(String pId) {
		synchronized (AFPushTokenQueue.class) {
			try {
				String totalJson = AFSharedPreference.getString(context, TOKEN_QUEUE_KEY);
				Gson gson = new Gson();

				Map<String, String> totalMap = null;
				if (totalJson != null) {
					Type type = new TypeToken<Map<String, String>>() {
					}.getType();
					totalMap = gson.fromJson(totalJson, type);
				} else {
					totalMap = new HashMap<String, String>();
					// starts with empty
				}
				totalMap.remove(pId);
				totalJson = gson.toJson(totalMap);

				AFSharedPreference.putString(context, TOKEN_QUEUE_KEY, totalJson);
				AFLogger.d("AFPushTokenQueue.removeById() = " + pId);
			} catch (Exception e) {
			}
		}
	}

	// JSON object mapping push notification ids to token JSONs, "{}" if none
	public String getTokenJSONs() {
		String totalJson = null;
		try {
			totalJson = AFSharedPreference.getString(context, TOKEN_QUEUE_KEY);
		} catch (Exception e) {
		}
		if (totalJson == null) {
			totalJson = "{}";
		}
		AFLogger.d("AFPushTokenQueue.getTokenJSONs() = " + totalJson);
		return totalJson;
	}
}
