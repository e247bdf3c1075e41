/*
 * Creates, starts and tracks the SDK's network requests. A shared table holds at most one
 * impression or active request per event index, so load can turn a valid cached impression into an
 * active request or else start a fresh impression. Other request kinds get a configured timeout
 * and are started without being tracked, except the newest message box request, which token
 * lookups read later. Impression requests that must outlive the process are stored as JSON in
 * shared preferences by queueImpressionRequest. sendQueuedRequests replays them on a background
 * executor and drops each entry once its send reports done.
 */
package com.veldetix.sdk.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFJSONResponseListener;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton reached through getInstance; its table, list and message box field are
 * shared by every caller.
 */
public class AFRequestManager {

	/**
	 * Callback for foreach, given each tracked event index and its request just before that entry
	 * is removed.
	 */
	static public interface ForeachCodeFragment {
		public void run(Integer index, AFRequest request);
	}

	/**
	 * Preferences key under which the whole queued impression map is stored as one JSON string.
	 */
	private static final String QUEUED_HASH_KEY = "fresca_queued_requests";

	private static AFRequestManager instanse = null;
	
	/**
	 * Tracked requests keyed by event index; each put replaces any earlier request for the same
	 * index, so at most one impression or active request exists per index.
	 */
	private Hashtable<Integer, AFRequest> requestTable = new Hashtable<Integer, AFRequest>();
	
	/**
	 * Set by requestMessageBox and read by getImpressionRequestByMessageBoxToken; only the most
	 * recently started message box request is kept.
	 */
	private AFMessageBoxRequest currentMessageboxRequest = null;
	
	/**
	 * Requests registered from outside through addPedingRequest; cancelAllPendingRequests cancels
	 * and empties them.
	 */
	private ArrayList<AFRequest> pedingRequestList = new ArrayList<AFRequest>();
	
	/**
	 * Stays 0 until setTimeout is called, which clamps it to at least 1000.
	 */
	private long timeout = 0; // millisecond
	
	/**
	 * Gson target for a message box token; only its id field is read.
	 */
	private class AFMessageBoxRequestToken {
		int id;
	}
	
	/**
	 * Gson-serialized record of one deferred impression; date marks when it was queued and later
	 * yields the delay offset.
	 */
	private static class QueuedImpressionRequest {
		public String userId;
		public String query;
		public Date date;
		public int eventIndex;
		
		/**
		 * Combines event index and queue time in milliseconds, e.g. index 3 queued at 5000 ms
		 * gives "3-5000"; two queues for one index in the same millisecond share a key, so the
		 * later one replaces the earlier.
		 */
		public String getHashKey() {
			return eventIndex + "-" + date.getTime();
		}
	}
	
	/**
	 * Creates the instance on first call and returns that same instance afterwards.
	 */
	public static AFRequestManager getInstance() {
		if (instanse == null) {
			instanse = new AFRequestManager();
		}
		
		return instanse;
	}
	
	public AFRequest getRequest(int eventIndex) {
		return requestTable.get(eventIndex);
	}
	
	/**
	 * Cancels and removes every tracked request except cache-mode impression requests, which stay
	 * for later use by load, then cancels all pending requests.
	 */
	public void cancelAllRequests() {		
		Iterator<AFRequest> itor = requestTable.values().iterator();
		
		while (itor.hasNext()) {
			AFRequest request = itor.next();
			
			if (request.getRequestType() == AFRequestType.IMPRESSION) {
				AFImpressionRequest impRequest = (AFImpressionRequest)request;
				
				if (impRequest.isCache())
					continue;
			}

			request.cancel();
			itor.remove();
		}
		
		cancelAllPendingRequests();
	}
	
	/**
	 * With nothing tracked for the index, a fresh impression is requested. A cache-mode impression
	 * that is finished, error-free and still valid is removed and replaced by an active request
	 * built from it. Any other impression, and any active request, is cancelled and replaced by a
	 * new impression request.
	 */
	public void load(int eventIndex) {
		boolean canUseCache = false;
		AFRequest request = requestTable.get(eventIndex);
		
		if (request == null) {
			requestImpression(eventIndex);
		} else {
			switch (request.getRequestType()) {
			case IMPRESSION:
				AFImpressionRequest impRequest = (AFImpressionRequest)request;
				
				if (impRequest.isCache() == true &&
					impRequest.isFinished() == true &&
					impRequest.isError() == false &&
					impRequest.isCacheValid() == true) {
					
					canUseCache = true;
				}
				
				if (canUseCache == true) {
					requestTable.remove(eventIndex);
					requestActive(impRequest);
				} else {
					impRequest.cancel();
					requestTable.remove(eventIndex);
					requestImpression(eventIndex);
				}
				
				break;
			case ACTIVE:
				request.cancel();
				requestTable.remove(eventIndex);
				requestImpression(eventIndex);
				
				break;
			// Other request types are reported as an exception and their entry is left in the
			// table untouched.
			default:
				AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_REQUEST_TYPE));
				
			}
		}
	}
	
	/**
	 * Hands each entry to the fragment and then removes it, so the table is empty afterwards; the
	 * fragment must not add to or remove from the table, or the fail-fast iterator throws.
	 */
	public void foreach(ForeachCodeFragment codefragment) {
		Iterator<Map.Entry<Integer, AFRequest>> itor = requestTable.entrySet().iterator();
		
		while (itor.hasNext()) {
			Map.Entry<Integer, AFRequest> entry = itor.next();
			codefragment.run(entry.getKey(), entry.getValue());
			itor.remove();
		}
	}

	/**
	 * Cancels and drops every cache-mode impression request, finished or not; non-cache requests
	 * stay.
	 */
	public void clearCache() {
		Iterator<Map.Entry<Integer, AFRequest>> itor = requestTable.entrySet().iterator();
		
		while(itor.hasNext()) {
			Map.Entry<Integer, AFRequest> entry = itor.next();
			AFRequest request = entry.getValue();
			
			if (request != null &&
				request.getRequestType() == AFRequestType.IMPRESSION) {
				AFImpressionRequest impressionRequest = (AFImpressionRequest)request;
				
				if (impressionRequest.isCache() == true) {
					impressionRequest.cancel();
					itor.remove();
				}
			}
		}
	}
	
	/**
	 * Narrower than clearCache: only cache-mode impressions that already carry ad info and whose
	 * logic was used are cancelled and dropped.
	 */
	public void clearCacheByLogics() {
		Iterator<Map.Entry<Integer, AFRequest>> itor = requestTable.entrySet().iterator();
		
		while(itor.hasNext()) {
			Map.Entry<Integer, AFRequest> entry = itor.next();
			AFRequest request = entry.getValue();
			
			if (request != null &&
				request.getRequestType() == AFRequestType.IMPRESSION) {
				AFImpressionRequest impressionRequest = (AFImpressionRequest)request;
				
				if (impressionRequest.isCache() == true &&
					impressionRequest.getAdInfo() != null &&
					impressionRequest.isLogicUsed() == true) {
					impressionRequest.cancel();
					itor.remove();
				}
			}
		}
	}
	
	/**
	 * Uses the same selection as clearCacheByLogics: cache-mode impressions with ad info and used
	 * logic are cancelled and removed.
	 */
	public void clearCacheByUserChanging() {
		Iterator<Map.Entry<Integer, AFRequest>> itor = requestTable.entrySet().iterator();
		
		while(itor.hasNext()) {
			Map.Entry<Integer, AFRequest> entry = itor.next();
			AFRequest request = entry.getValue();
			
			if (request.getRequestType() == AFRequestType.IMPRESSION) {
				AFImpressionRequest impressionRequest = (AFImpressionRequest)request;
				
				if (impressionRequest.isCache() == true &&
					impressionRequest.getAdInfo() != null &&
					impressionRequest.isLogicUsed() == true) {
					impressionRequest.cancel();
					itor.remove();
				}
			}
		}
	}
	
	public void requestSession() {
		AFSessionRequest request = new AFSessionRequest();
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
	}
	
	/**
	 * Signals the start of a load, starts a non-cache impression with the message timeout and
	 * tracks it under its event index, replacing any earlier request for that index.
	 */
	public void requestImpression(int eventIndex) {
		AFGlobal.onStartLoad();
		
		AFImpressionRequest request = new AFImpressionRequest(eventIndex, false);
		request.setUserId(AFUserProfile.getInstance().getUserId());
		request.setTimeout(AFConfig.getMessageTimeoutInterval());
		request.start();
		
		requestTable.put(Integer.valueOf(eventIndex), request);
	}

	public void requestDisplay(AFImpressionRequest impressionRequest) {
		AFDisplayRequest displayRequest = new AFDisplayRequest(impressionRequest);
		displayRequest.setTimeout(AFConfig.getConnectionTimeoutInterval());
		displayRequest.start();
	}
	
	public void requestClick(AdInfo adInfo) {
		AFClickRequest clickRequest = new AFClickRequest(adInfo);
		clickRequest.setTimeout(AFConfig.getConnectionTimeoutInterval());
		clickRequest.start();
	}
	
	/**
	 * Like requestImpression but in cache mode, with the connection timeout and no load-start
	 * signal; load consumes it later.
	 */
	public void requestCache(int eventIndex) {
		AFImpressionRequest request = new AFImpressionRequest(eventIndex, true);
		request.setUserId(AFUserProfile.getInstance().getUserId());
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
		
		requestTable.put(Integer.valueOf(eventIndex), request);
	}
	
	/**
	 * Turns a finished impression into an active request with the message timeout and tracks it
	 * under the impression's event index, in the slot load has just cleared.
	 */
	public void requestActive(AFImpressionRequest impressionRequest) {
		AFGlobal.onStartLoad();
		
		AFActiveRequest activeRequest = new AFActiveRequest(impressionRequest);
		activeRequest.setTimeout(AFConfig.getMessageTimeoutInterval());
		activeRequest.start();
		
		requestTable.put(Integer.valueOf(impressionRequest.getEventIndex()), activeRequest);
	}
	
	/**
	 * Returns isDone as read straight after start returns; sendQueuedRequests uses this to decide
	 * whether to drop the stored entry.
	 */
	public boolean requestQueued(String query, int delayOffset, String userId) {
		AFQueuedImpressionRequest queuedRequest = new AFQueuedImpressionRequest(query, delayOffset, userId);
		queuedRequest.setTimeout(AFConfig.getConnectionTimeoutInterval());
		queuedRequest.start();
		return queuedRequest.isDone();
	}
	
	public void requestPushRegistration() {
		AFPushRegistrationRequest request = new AFPushRegistrationRequest();
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
	}
	
	public void requestPushRun(AFPushManager.AFPushToken pushToken) {
		AFPushRunRequest request = new AFPushRunRequest(pushToken);
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
	}
	
	/**
	 * The returned request lets the caller read its outcome; it is not placed in the table.
	 */
	public AFRewardRequest requestReward(AFRewardManager.RewardImpression rewardImpression) {
		AFRewardRequest rewardRequest = new AFRewardRequest(rewardImpression);
		rewardRequest.setTimeout(AFConfig.getConnectionTimeoutInterval());
		rewardRequest.start();
		
		return rewardRequest;
	}
	
	public AFPurchaseReqeust requestPurchase(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate, long delayOffset) {
		AFPurchaseReqeust request = new AFPurchaseReqeust(purchase, purchaseIndex, validPurchasedDate, delayOffset);
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
		
		return request;
	}
	
	public AFPurchaseIndexReqeust requestPurchaseIndex() {
		AFPurchaseIndexReqeust request = new AFPurchaseIndexReqeust();
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
		
		return request;
	}
	
	public void requesUpdateProfile() {
		AFProfileRequest request = new AFProfileRequest();
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
	}
	
	public void requestUserSignIn() {
		AFUserSignInRequest request = new AFUserSignInRequest();
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
	}
	
	/**
	 * Records the request before starting it so later token lookups can find its impressions.
	 */
	public void requestMessageBox(String userId, AFMessageBoxType messageBoxType, AFJSONResponseListener jsonListener) {
		AFMessageBoxRequest request = new AFMessageBoxRequest(userId, messageBoxType, jsonListener);
		currentMessageboxRequest = request;
		request.setTimeout(AFConfig.getConnectionTimeoutInterval());
		request.start();
	}
	
	/**
	 * The token is JSON with an integer id, e.g. {"id":42}, which is matched as the string "42"
	 * against each impression's adImpressionId. Returns null when there is no message box request
	 * or it has no impressions, when the token does not parse, or when nothing matches.
	 */
	public AFImpressionRequest getImpressionRequestByMessageBoxToken(String token) {
		AFImpressionRequest impressionRequest = null;
		
		if (currentMessageboxRequest == null || currentMessageboxRequest.getImpressions() == null)
			return null;
		
		Gson gson = new Gson();
		AFMessageBoxRequestToken tokenJson;
		
		try {
			tokenJson = gson.fromJson(token, AFMessageBoxRequestToken.class);
		} catch (Exception e) {
			return null;
		}
		
		String impressionId = Integer.toString(tokenJson.id);
		AdInfo targetImpression = null;
		
		for (AdInfo impression : currentMessageboxRequest.getImpressions()) {
			if (impression.impression.adImpressionId.equals(impressionId)) {
				targetImpression = impression;
				break;
			}
		}
		
		if (targetImpression != null) {
			// Uses event index 0 and non-cache mode; the request is neither started nor tracked,
			// only post-processed with the matched ad.
			impressionRequest = new AFImpressionRequest(0, false);
			impressionRequest.setTimeout(AFConfig.getConnectionTimeoutInterval());
			impressionRequest.doPostProcessOnly(targetImpression);
		}
		
		return impressionRequest;
	}
	
	public void requestMessageBoxDisplay(int id) {
		AFMessageBoxDisplayRequest displayRequest = new AFMessageBoxDisplayRequest(id);
		displayRequest.setTimeout(AFConfig.getConnectionTimeoutInterval());
		displayRequest.start();
	}
	
	/**
	 * Clamps to at least one second, e.g. 300 becomes 1000 while 5000 stays 5000.
	 */
	public void setTimeout(long millisecond) {
		this.timeout = Math.max(millisecond, 1 * 1000);
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Exceptions from the list are swallowed, so adding and removing never throw to callers.
	 */
	public void addPedingRequest(AFRequest request) {
		try {
			pedingRequestList.add(request);
		} catch (Exception e) {}
	}
	
	public void removePedingRequest(AFRequest request) {
		try {
			pedingRequestList.remove(request);
		} catch (Exception e) {}
	}
	
	public void cancelAllPendingRequests() {
		Iterator<AFRequest> itor = pedingRequestList.iterator();
		
		while (itor.hasNext()) {
			AFRequest request = itor.next();
			request.cancel();
			itor.remove();
		}
	}
	
	/**
	 * Adds an impression to the persisted queue, stamped with the current time so its delay can be
	 * computed when it is sent.
	 */
	public void queueImpressionRequest(int eventIndex, String query, String userId) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		QueuedImpressionRequest queuedRequest = new QueuedImpressionRequest();
		queuedRequest.userId = userId;
		queuedRequest.date = new Date();
		queuedRequest.query = query;
		queuedRequest.eventIndex = eventIndex;
		
		// Queue and dequeue both lock on the class, so their read-modify-write cycles on the
		// stored map do not interleave and lose entries.
		synchronized(AFRequestManager.class) {
			SharedPreferences pref = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
			// The default "{}" makes the first queue start from an empty map.
			String jsonData = pref.getString(QUEUED_HASH_KEY, "{}");
			
			Map<String, QueuedImpressionRequest> requestMap = new Gson().fromJson(
					jsonData, new TypeToken<Map<String, QueuedImpressionRequest>>() {}.getType());
			
			requestMap.put(queuedRequest.getHashKey(), queuedRequest);
			jsonData = new Gson().toJson(requestMap);
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(QUEUED_HASH_KEY, jsonData);
			// commit writes synchronously, so the entry is stored before the lock is released.
			editor.commit();
		}
	}
	
	/**
	 * Removes one key from the persisted map; a key that is absent leaves the map unchanged.
	 */
	private void dequeueImpressionRequest(String key) {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		
		synchronized(AFRequestManager.class) {
			SharedPreferences pref = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
			String jsonData = pref.getString(QUEUED_HASH_KEY, "{}");
			
			Map<String, QueuedImpressionRequest> requestMap = new Gson().fromJson(
					jsonData, new TypeToken<Map<String, QueuedImpressionRequest>>() {}.getType());
			
			requestMap.remove(key);
			jsonData = new Gson().toJson(requestMap);
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(QUEUED_HASH_KEY, jsonData);
			editor.commit();
		}
	}
	
	/**
	 * Reads a snapshot of the stored map on the calling thread, then sends each entry on the
	 * packet processor's executor.
	 */
	public void sendQueuedRequests() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		final SharedPreferences pref = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
		String jsonData = pref.getString(QUEUED_HASH_KEY, "{}");
		
		final Map<String, QueuedImpressionRequest> requestMap = new Gson().fromJson(
				jsonData, new TypeToken<Map<String, QueuedImpressionRequest>>() {}.getType());
		final Set<String> keys = requestMap.keySet();
		
		AFHttpPacketProcessor.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				Iterator<String> itor = keys.iterator();
				
				while(itor.hasNext()) {
					String key = itor.next();
					QueuedImpressionRequest request = requestMap.get(key);
					// Whole seconds since the entry was queued, e.g. an entry queued 90500 ms ago
					// gives 90.
					int dealyOffset = (int)(((new Date()).getTime() - request.date.getTime()) / 1000);
					boolean isDone = requestQueued(request.query, dealyOffset, request.userId);

					// Entries not done stay stored and are retried on the next call.
					if (isDone) {
						dequeueImpressionRequest(key);
					}
				}
			}
		});
	}
}
