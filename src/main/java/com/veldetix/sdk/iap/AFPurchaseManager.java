/*
 * Records in-app purchases and uploads them to the server in order on one background thread.
 * logPurchase validates a purchase and attaches any action token or test token stored earlier for
 * the same item id. It then appends the purchase to the persistent AFPurchaseQueue and calls
 * startRequest. startRequest refreshes device data on the UI thread and hands an AFPurchaseWorker
 * to a one-thread executor. The worker fetches a purchase index when none is stored, then sends
 * queued purchases oldest first. A failed request reschedules startRequest through retryTimer, up
 * to maxRetryCount scheduled retries, and a fully drained queue resets that count.
 */
package com.veldetix.sdk.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.request.AFPurchaseIndexReqeust;
import com.veldetix.sdk.request.AFPurchaseReqeust;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("SimpleDateFormat")
public class AFPurchaseManager {
	private static AFPurchaseManager instance = null;
	
	/**
	 * A single worker thread, so workers run one after another and two uploads never walk the
	 * queue at the same time.
	 */
	private ExecutorService executorService = null;
	private AFTimer retryTimer = new AFTimer();
	/**
	 * Counts timer-scheduled retries since the last resetRetry. Once it reaches maxRetryCount,
	 * both startRequest and startRequestAfter do nothing until resetRetry is called.
	 */
	private int retryCount = 0;
	private final int maxRetryCount = 5;
	
	/**
	 * Maps an item id to its action token. logPurchase uses an entry at most once and then removes
	 * it.
	 */
	private HashMap<String,String> actionTrackingMap;
	
	public static AFPurchaseManager getInstance() {
		if (instance == null) {
			instance = new AFPurchaseManager();
		}
		return instance;
	}
	
	private AFPurchaseManager() {
		actionTrackingMap = new HashMap<String, String>();
		executorService = Executors.newFixedThreadPool(1);
	}
	
	/**
	 * "actual_item_promotion" yields a HARD_ITEM with only id and name, and
	 * "virtual_item_promotion" yields a SOFT_ITEM with price and currency. Any other action type
	 * returns null.
	 */
	public AFPurchase generatePromotionPurchase(AFImpressionPacket.ImpressionJson.Impression impression) {
		
		AFPurchase p = null;
		if (impression.action_data.action_type.equals("actual_item_promotion")) {
			p = new AFPurchase.Builder(AFPurchase.Type.HARD_ITEM)
			.setItemId(impression.action_data.action_target_purchase.unique_value)
			.setItemName(impression.action_data.action_target_purchase.name)
			.build();
		} else if (impression.action_data.action_type.equals("virtual_item_promotion")) {
			// discount_value is read as the price when the type is DISCOUNTED_TYPE_PRICE and as
			// the rate when it is DISCOUNT_TYPE_RATE, and the other value stays 0. For example,
			// rate type with value 20 gives price 0 and discount rate 20.
			AFPurchase.DiscountType dt = AFPurchase.DiscountType.fromInteger(impression.action_data.action_target_purchase.discount_type_id);
			double discountRate = 0;
			double originalPrice = 0;
			if (dt == AFPurchase.DiscountType.DISCOUNTED_TYPE_PRICE) {
				originalPrice = impression.action_data.action_target_purchase.discount_value;
			} else if (dt == AFPurchase.DiscountType.DISCOUNT_TYPE_RATE) {
				discountRate = impression.action_data.action_target_purchase.discount_value;
			}
			p = new AFPurchase.Builder(AFPurchase.Type.SOFT_ITEM)
			.setItemId(impression.action_data.action_target_purchase.unique_value)
			.setItemName(impression.action_data.action_target_purchase.name)
			.setPrice(originalPrice)
			.setCurrencyCode(impression.action_data.action_target_purchase.currency_code)
			.build();
			p.setDiscountType(dt);
			p.setDiscountRate(discountRate);
		}
		
		return p;
	}
	
	public void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener listener) {

		/* 구매 로그 보내기 전에 한번 더 체크 */
		try {
			validatePurchase(purchase);
		} catch (AFException afe) {
			AFLogger.d("[AFPurchaseWorker] validatePurchase.Error :: " + afe);
			// With a listener the error goes only to the listener; without one it is logged in
			// test mode only. Both paths return, so an invalid purchase is never queued or sent.
			if (listener != null) {
				listener.onException(purchase, afe);
				return;
			}
			if (AFConfig.isTestMode()) AFLogger.e_ex("logPurchase() Error with reason = " + afe.getMessage() + ", purchase = " + purchase);
			return;				
		}
		
		// Uses the same class-level lock as the add, remove and clear methods, so a token cannot
		// be consumed and replaced at the same moment.
		synchronized (AFPurchaseManager.class) {
			// On the same session, ActionToken
			if (actionTrackingMap.containsKey(purchase.getItemId())) {
				// The action token is consumed: it is set on this purchase and removed, so a later
				// purchase of the same item goes out without it.
				String actionToken = actionTrackingMap.get(purchase.getItemId());
				purchase.setActionToken(actionToken);
				actionTrackingMap.remove(purchase.getItemId());
			}
			
			// test group: one-time (in memory), control group: stored with optional expire date
			Map<String, String> testGroupMap = AFTestPurchaseQueue.getInstance().get(purchase.getItemId(), AdInfo.TEST_TEST_GROUP);
			// A test-group entry takes precedence, and the control group is consulted only when
			// the item has no test-group entry.
			if (testGroupMap != null) {
				String testToken = testGroupMap.get("testToken");
				purchase.setTestToken(testToken);
				
				AFTestPurchaseQueue.getInstance().remove(purchase.getItemId(), AdInfo.TEST_TEST_GROUP);
			} else {
				testGroupMap = AFTestPurchaseQueue.getInstance().get(purchase.getItemId(), AdInfo.TEST_CONTROL_GROUP);
				if (testGroupMap != null) {
					String expireDateString = testGroupMap.get("expireDate");
					Date expireDate = null;
					// If the stored date fails to parse, expireDate stays null and the entry is
					// treated as never expiring.
					if (expireDateString != null) {
						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							expireDate = dateFormat.parse(expireDateString);
						} catch (Exception e) {}
					}
					
					// An expired entry is removed without attaching its token; otherwise the token
					// is attached and the entry removed. Either way a control-group entry serves
					// at most one purchase.
					if (expireDate != null && expireDate.before(new Date())) {
						AFTestPurchaseQueue.getInstance().remove(purchase.getItemId(), AdInfo.TEST_CONTROL_GROUP);
					} else {
						String testToken = testGroupMap.get("testToken");
						purchase.setTestToken(testToken);
						
						AFTestPurchaseQueue.getInstance().remove(purchase.getItemId(), AdInfo.TEST_CONTROL_GROUP);
					}
				}
			}
		}

		if (AFConfig.isTestMode()) AFLogger.i_ex("logPurchase() with " + purchase.toString());
		else AFLogger.d("[AFPurchaseManager.logPurchase] :: " + purchase.toString());
		
		// Without an application context the purchase is neither queued nor sent, although its
		// tokens were already consumed above.
		Context context = AFActivityManager.getInstance().getApplicationContext();
		if (context != null) {
			AFPurchaseQueue.getInstance(context).add(purchase);
			startRequest();
		}
	}
	
	public boolean isEmpty() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		// With no context the queue is reported empty rather than failing.
		if (context == null) {
			return true;
		}
		return (AFPurchaseQueue.getInstance(context).size() == 0);
	}
	
	/**
	 * Rules are checked in order, so the first failing one picks the message. Price must be
	 * strictly positive, so 0 is rejected.
	 */
	private void validatePurchase(AFPurchase purchase) throws AFException {
		if (purchase == null) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, "purchase is null");
		}
		if (purchase.getCurrencyType() == null) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, "AFPurchase.Type is null");
		}
		if (purchase.getItemId() == null || purchase.getItemId().length() == 0) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, "ItemId is null or empty");
		}
		if (purchase.getCurrencyCode() == null || purchase.getCurrencyCode().length() == 0) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, "CurrencyCode is null");
		}
		if (purchase.getPrice() <= 0) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, "Price must be greater than zero");
		}
	}
	
	/**
	 * ActionTargetPurcahse의 경우 logPurchase 시 actionToken을 같이 보내준다
	 * @param itemId ActionTargetPurcahse의 unique_value
	 * @param actionToken 해당 구매에 설정할 actionToken
	 */
	public void addActionTrackingItemId(String itemId, String actionToken) {
		synchronized (AFPurchaseManager.class) {
			actionTrackingMap.put(itemId, actionToken);
		}
	}
	
	/**
	 * @param itemId 추적을 해제할 ActionTargetPurcahse의 unique_value
	 */
	public void removeActionTrackingItemId(String itemId) {
		synchronized (AFPurchaseManager.class) {
			if (actionTrackingMap.containsKey(itemId)) {
				actionTrackingMap.remove(itemId);
			}
		}
	}
	
	/**
	 * Also clears the in-memory test-group tokens; persisted control-group entries stay.
	 */
	public void clearActionTracking() {
		AFLogger.d("[AFPurchase] clearActionTracking :: ");
		synchronized (AFPurchaseManager.class) {
			actionTrackingMap.clear();
		}
		AFTestPurchaseQueue.getInstance().clearTestGroupMap();
	}
	
	public void startRequest() {
		// Cancels any pending scheduled retry so a direct call and a timer firing do not both
		// start a worker.
		retryTimer.stop();
		if (checkRetry()) {							
			Activity activity = AFActivityManager.getInstance().getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	Context context = AFActivityManager.getInstance().getApplicationContext();
						if (context != null) {
							try {
								// If fetching device data throws, no worker is queued and no retry
								// is scheduled. Without a current activity nothing runs at all.
								DeviceInfo.sharedDevcie().fetchData(context);
							} catch (Exception e) {
								return;
							}
							executorService.execute(new AFPurchaseWorker());
						}
				    }
				});
				
			}
		}
	}
	
	private void startRequestAfter(long after) {
		retryTimer.stop();
		// A delay below 1 ms means no retry is scheduled.
		if (after < 1) {
			AFLogger.d("[AFPurchaseManager.startAfter] DO NOT RETRY :: " + after);
		} else {
			if (checkRetry()) {							
				// Counted before scheduling. For example, going from 4 to 5 schedules the last
				// retry, after which checkRetry fails.
				retryCount++;
				AFLogger.d("[AFPurchaseManager.startAfter] :: after = " + after + "ms, retryCount = " + retryCount);
				retryTimer.start(after, new TimerTask() {
					@Override
					public void run() {
						startRequest();
					}
				});
			}
		}
	}
	
	private boolean checkRetry() {
		boolean shouldRetry = true;
		if (retryCount >= maxRetryCount) {
			AFLogger.d("[AFPurchaseManager.start] Max retryCount reached :: " + maxRetryCount);
			shouldRetry = false;
		}
		return shouldRetry;
	}
	
	public void resetRetry() {
		// Called by the worker once the queue is drained; callers may also call it to allow
		// retries again.
		retryCount = 0;
	}
	
	private class AFPurchaseWorker implements Runnable {

		public AFPurchaseWorker() {
		}
		
		@Override
		public void run() {
			Context context = AFActivityManager.getInstance().getApplicationContext();
			if (context != null) {
				AFPurchaseQueue queue = AFPurchaseQueue.getInstance(context);
				int purchaseIndex = queue.getPurhcaseIndex();
				AFLogger.d("[AFPurchaseWorker] current purchaseIndex :: " + purchaseIndex);
				
				// PURCHASE_DEFAULT_INDEX (-1) means no index is known, so one is requested from
				// the server before any purchase is sent.
				if (purchaseIndex == AFPurchaseQueue.PURCHASE_DEFAULT_INDEX) {
					AFPurchaseIndexReqeust indexReq = AFRequestManager.getInstance().requestPurchaseIndex();
					if (indexReq.isError()) {
						// retry the entire process via timer
						AFLogger.d("[AFPurchaseWorker] AFPurchaseIndexReqeust.Error :: purchaseIndex = " + purchaseIndex + ", getRetryTimerMilliseconds = " + indexReq.getRetryTimerMilliseconds());
						// The server's retry delay is read as follows: -1 or any negative value
						// gives up without scheduling, 0 uses RETRY_DEFAULT_TIMER, and a positive
						// value is used as given. For example, -1 returns, 0 schedules 10000 ms,
						// and 3000 schedules 3000 ms.
						if (indexReq.getRetryTimerMilliseconds() == AFPurchaseQueue.RETRY_TIMER_NONE || indexReq.getRetryTimerMilliseconds() < AFPurchaseQueue.RETRY_TIMER_NULL) {
							return;
						} else {
							if (indexReq.getRetryTimerMilliseconds() == AFPurchaseQueue.RETRY_TIMER_NULL) {
								startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
							} else {
								startRequestAfter(indexReq.getRetryTimerMilliseconds());
							}
							return;
						}
						
					} else {
						// keep reading purchases
						AFLogger.d("[AFPurchaseWorker] AFPurchaseIndexReqeust.OK getPurchaseIndex :: " + indexReq.getPurchaseIndex());
						purchaseIndex = indexReq.getPurchaseIndex();
						queue.setPurhcaseIndex(purchaseIndex);
					}
				}
				
				int queueSize = queue.size();
				AFLogger.d("[AFPurchaseWorker] purchaseQueue.size :: " + queueSize);
				// Size is read again after each removal, so purchases added by logPurchase during
				// this run are also sent.
				while (queueSize > 0) {
					AFPurchase purchase = queue.getFirst();
					Date validPurchasedDate = null;
					long delayOffset = 0;
					// A user-set time is sent as the purchase date with an offset of 0. Otherwise
					// the date is null and the offset is the whole seconds elapsed since the
					// recorded date, e.g. 95400 ms ago gives 95.
					if (purchase.isUserSetPurchaseTime) {
						validPurchasedDate = purchase.getPurchaseDate();
					} else {
						long now = new Date().getTime();
						long purchaseTime = purchase.getPurchaseDate().getTime();
						delayOffset = (now - purchaseTime) / 1000;
					}
					AFLogger.d("[AFPurchaseWorker] current AFPurchase :: " + purchase.toString() + " :: purchaseIndex+1 = " + (purchaseIndex + 1) + ", validPurchasedDate = " + validPurchasedDate + ", delayOffset = " + delayOffset);
					
					// Each purchase is sent with the stored index plus one; on success the index
					// the server returns becomes the new stored index.
					AFPurchaseReqeust purchaseReq = AFRequestManager.getInstance().requestPurchase(purchase, purchaseIndex+1, validPurchasedDate, delayOffset);
					if (purchaseReq.isError()) {
						// retry the entire process via timer
						AFLogger.d("[AFPurchaseWorker] AFPurchaseReqeust.Error :: purchaseIndex = " + purchaseIndex + ", getRetryTimerMilliseconds = " + purchaseReq.getRetryTimerMilliseconds());
						// When no retry is wanted, this purchase is dropped for good and the index
						// is reset to -1, so the next run fetches a fresh index. A default-delay
						// retry is still scheduled for the rest of the queue.
						if (purchaseReq.getRetryTimerMilliseconds() == AFPurchaseQueue.RETRY_TIMER_NONE || purchaseReq.getRetryTimerMilliseconds() < AFPurchaseQueue.RETRY_TIMER_NULL) {
							// remove the invalid purchase from here
							purchaseIndex = AFPurchaseQueue.PURCHASE_DEFAULT_INDEX;
							queue.setPurhcaseIndex(purchaseIndex);
							queue.remove(purchase);
							startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
							return;
						} else {
							if (purchaseReq.getRetryTimerMilliseconds() == AFPurchaseQueue.RETRY_TIMER_NULL) {
								startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
							} else {
								startRequestAfter(purchaseReq.getRetryTimerMilliseconds());
							}
							return;
						}
						
					} else {
						// keep reading purchases
						AFLogger.d("[AFPurchaseWorker] AFPurchaseReqeust.OK getPurchaseIndex :: " + purchaseReq.getPurchaseIndex());
						// The new index is persisted before the purchase is removed from the
						// queue.
						purchaseIndex = purchaseReq.getPurchaseIndex();
						queue.setPurhcaseIndex(purchaseIndex);
						queue.remove(purchase);
					}
					queueSize = queue.size();
				}
				
				// DONE
				resetRetry();
				AFLogger.d("[AFPurchaseWorker] is DONE w/o errors!");
			} else {
				// With no context, the whole run is retried after the default delay.
				startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
			}
		}
	}
}
