/*
 * Opens an SDK session with the server by sending a full description of the device, app, push
 * identifier and user, then applies what the reply returns. onSetBody builds the form-encoded body
 * and records the user id it sent. onResponse parses the reply, builds an AdInfo holding the
 * access token, session id and that user id, and writes server-assigned identifiers and
 * configuration back into AFUserProfile and AFConfig. It also handles the restore exchange:
 * restore_flag is sent while AFConfig.needRestore() is true, and that flag is cleared only when a
 * reply brings restore data.
 */
package com.veldetix.sdk.packet;

import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

public class AFSessionPacket extends AFHttpUrlConnectionPacket {
	
    /***
    * session
    * ======================================== 
    */
	private String userId;
	
    /***
    * impression 
    * ======================================== 
    */
	private AdInfo adInfo						= null;
	
	
	public AFSessionPacket() {
		super(AFHttpPacket.AFHttpMethodType.POST, AFUrl.SESSION.toString());
	}
	
	@Override
	public String getQueryString() { return null; }

	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection) throws ProtocolException {
		setGeneralHeader(httpUrlConnection);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream binaryWrite							= new DataOutputStream(outputStream);
		DeviceInfo deviceInfo									= DeviceInfo.sharedDevcie();
		QueryString queryString								= new QueryString();
		
		queryString.put("api_key", 							DefaultToUtf8.encode(AFConfig.getApiKey()));
		queryString.put("locale", 							DefaultToUtf8.encode(deviceInfo.locale));
		queryString.put("device_id", 						DefaultToUtf8.encode(deviceInfo.uniqueId));
		queryString.put("network_status", 					deviceInfo.networkStatus);
		queryString.put("push_id", 							DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
		queryString.put("timezone_name",					DefaultToUtf8.encode(deviceInfo.timezoneName));
		queryString.put("timezone_offset", 					deviceInfo.timezoneOffset);
		queryString.put("local_time", 						DefaultToUtf8.encode(deviceInfo.localTime));
		queryString.put("sdk_version", 						DefaultToUtf8.encode("2.5.5"));
		queryString.put("resolution", 						DefaultToUtf8.encode(deviceInfo.screenSize));
		queryString.put("orientation", 						deviceInfo.orientation);
		queryString.put("os_platform", 						AFGlobal.OS_TYPE.ANDROID);
		queryString.put("os_version", 						DefaultToUtf8.encode(deviceInfo.osVersion));
		queryString.put("device_model", 					DefaultToUtf8.encode(deviceInfo.model));
		queryString.put("app_version", 						DefaultToUtf8.encode(deviceInfo.appVersion));
		queryString.put("paid_flag",						deviceInfo.isInAppPurchasedUser);
		queryString.put("paid_count",						AFConfig.getInAppPurchaseCount());
		queryString.put("custom_parameters",				deviceInfo.getCustomParameterJSONString());
		queryString.put("stickiness_custom_parameters",		deviceInfo.getStickinessCustomParameterJSONString());
		queryString.put("referrer",							DefaultToUtf8.encode(deviceInfo.referrer));
		
		// restore_flag is added only when a restore is pending. Otherwise the key is absent rather
		// than false.
		if( AFConfig.needRestore() == true ) {
			queryString.put("restore_flag", true);
		}
		
		// These ids come from the profile, which onResponse updates from the server's reply, so a
		// later session sends the ids an earlier reply assigned.
		queryString.put("session_device_id", 				DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
		queryString.put("session_device_market_app_id",	
													DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
		
		if (AFUserProfile.getInstance().getUserId() != null) {
			// Saved before it is written so that onResponse can attach it to the AdInfo.
			userId = AFUserProfile.getInstance().getUserId();
			
			queryString.put("user_id", 						DefaultToUtf8.encode(userId));
			queryString.put("user_type", 					AFUserProfile.getInstance().getUserType().getType());
		}
			
	    /***
	     * log (Query String Info)
	     */
		AFLogger.d(this, "[QueryString]\n" + queryString.toString());
		
		// writeBytes keeps only the low byte of each char of the formatted query.
		binaryWrite.writeBytes(queryString.formatQuery());
		binaryWrite.flush();
		binaryWrite.close();
	}
	
	
	@Override
	public void onResponse(InputStream inputStream) throws Exception {
		byte[] data			= readBytes(inputStream);
		String strResponse	= new String(data, "UTF-8");
		
	     /***
	     * log (Response Info)
	     */
		AFLogger.d(this, "[Response]\n" + strResponse);
		
		Gson gson									= new Gson();
		
		// Gson returns null for an empty body, and the check below reports that as
		// INVALID_SESSION_REQUEST.
		SessionJson json							= gson.fromJson(strResponse, SessionJson.class);
		
	     /***
	     * occurred Exception
	     */
		if(json == null)
			throw new AFException(AFExceptionCode.INVALID_SESSION_REQUEST);
		
		if(json.error != null) 
			throw new AFException(json.error.type, json.error.message);
		
    	// Built only after both checks pass. An empty or error reply therefore leaves adInfo and
    	// the profile untouched and never reaches AFGlobal.onFinishSession.
    	adInfo										= new AdInfo();
    	
    	adInfo.setUserId(userId);
    	
    	adInfo.impression.accessToken				= json.auth.access_token;
    	// The session id arrives as an int and is stored as its decimal text, so 1024 becomes
    	// "1024".
    	adInfo.sessionId							= Integer.toString(json.session.id);
    	
    	/***
    	 * device_id 입력값이 없을 경우 이전에 입력된 값을 사용하도록 한다.
    	 */
		if (json.session.device_id != null) {
			String deviceId = json.session.device_id;
			
			AFUserProfile.getInstance().setDeviceId(deviceId);
		}
		
		/***
		 * device_id와 마찬가지로 DeviceMarketAppId 또한 변경 가능성이 있다.
		 */
		if (json.session.device_market_app_id != null) {
			String deviceMarketAppId = json.session.device_market_app_id;
			
			AFUserProfile.getInstance().setDeviceMarketAppId(deviceMarketAppId);
		}
		
		// Config is applied only when the reply carries it and an application context is
		// available. Otherwise the current settings stay as they are.
		if( json.config != null ) {
			Context context										= AFActivityManager.getInstance().getApplicationContext();
			
			if( context != null ) {
				AFConfig.updateConfig(context, json.config);
			}
		}
		
		// With a restore pending, a reply carrying restore_data puts the custom parameters back
		// and clears the flag. Without restore_data the flag is set true again, so the next
		// session sends restore_flag once more. When no restore is pending, neither branch runs.
		if( AFConfig.needRestore() == true && json.restore_data != null ) {
			AFConfig.restoreCustomParameters( json.restore_data.custom_parameters );
			AFConfig.setNeedRestore(false);
		} else if( AFConfig.needRestore() == true ) {
			AFConfig.setNeedRestore(true);
		}
    	
		AFGlobal.onFinishSession();
	}
	
	
	/**
	 * Gson mapping of the session reply. auth and session give the access token and ids, and a
	 * present error makes onResponse throw before anything else is used. config and its nested
	 * types are public and handed whole to AFConfig.updateConfig. restore_data holds the custom
	 * parameters to put back.
	 */
	public class SessionJson {
		private Auth auth;
		private Session session;
		private Error error;
		private Config config;
		private RestoreData restore_data;
		
		private class Auth {
			private String  access_token;
		}
		
		private class Error {
			private int type;
			private String message;
		}
		
		private class Session {
			private int id;
			private String device_id;
			private String device_market_app_id;
		}
		
		public class Config {
			public List<String> stickiness_custom_parameters;
			public ViewData view_data;
			public RequestData request_data;
			
			/**
			 * Animation timings for the delay, show and close phases, each in milliseconds.
			 */
			public class ViewData {
				public long delay_animation_duration_milliseconds;
				public long show_animation_duration_milliseconds;
				public long close_animation_duration_milliseconds;
			}
			
			/**
			 * A custom-parameter timer and three timeouts, each in milliseconds and held as long.
			 */
			public class RequestData {
				public long custom_params_timer_milliseconds;
				
				public long connection_timeout_milliseconds;
				public long message_timeout_milliseconds;
				public long content_timeout_milliseconds;
			}
		}
		
		/**
		 * Values are left as generic objects. Gson decodes JSON numbers to Double, strings to
		 * String, arrays to lists and nested objects to maps.
		 */
		public class RestoreData {
			public Map<String, Object> custom_parameters;
		}
	}
}
