/*
 * Keeps the pending purchase list and the last purchase index both in memory and in shared
 * preferences. The list is stored as Gson JSON, rewritten on every add and remove, and reloaded
 * whenever the in-memory copy is null. The index is stored under a per-user key and defaults to
 * PURCHASE_DEFAULT_INDEX. Also defines the retry-delay constants AFPurchaseManager uses to read
 * server replies.
 */
package com.veldetix.sdk.iap;

import android.content.Context;
import android.text.format.DateUtils;

import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFSharedPreference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AFPurchaseQueue {

	public static final int PURCHASE_DEFAULT_INDEX = -1;
	/**
	 * RETRY_TIMER_NONE (-1) means do not retry, and RETRY_TIMER_NULL (0) means use
	 * RETRY_DEFAULT_TIMER, which is 10000 ms.
	 */
	public static final long RETRY_TIMER_NONE = -1;
	public static final long RETRY_TIMER_NULL = 0;
	public static final long RETRY_DEFAULT_TIMER = 10 * DateUtils.SECOND_IN_MILLIS;
	
	/**
	 * -2 marks the index as not yet loaded, distinct from -1 "no index", so getPurhcaseIndex reads
	 * preferences only until a value is loaded.
	 */
	private static final int PURCHASE_INDEX_NULL = -2;
	private static final String PURCHASE_INDEX_KEY = "fresca_purhcase_index";
	private static final String PURCHASE_LIST_KEY = "fresca_purhcase_list";

	private static AFPurchaseQueue instance = null;
	
	private Context context = null;
	private ArrayList<AFPurchase> purchaseList = null;
	private int purhcaseIndex = PURCHASE_INDEX_NULL;
	
	public static synchronized AFPurchaseQueue getInstance(Context context) {
		if (instance == null) {
			instance = new AFPurchaseQueue(context);
		} else {
			// Each call replaces the stored context, so later reads and writes use the most recent
			// one.
			instance.context = context;
		}
		return instance;
	}

	private AFPurchaseQueue(Context context) {
		this.context = context;
		// With a null context nothing is restored; the list stays null until size, add or remove
		// first loads it.
		if (context != null) {
			restorePurhcaseIndex();
			restoreList();
		}
	}
	
	public int getPurhcaseIndex() {
		if (purhcaseIndex == PURCHASE_INDEX_NULL) {
			restorePurhcaseIndex();
		}
		return purhcaseIndex;
	}
	
	public void setPurhcaseIndex(int purhcaseIndex) {
		synchronized (AFPurchaseQueue.class) {
			AFLogger.i(this, "[AFPurchaseQueue setPurhcaseIndex] :: " + purhcaseIndex);
			this.purhcaseIndex = purhcaseIndex;
			AFSharedPreference.putIntWithUser(context, PURCHASE_INDEX_KEY, this.purhcaseIndex);
		}
	}
	
	public boolean add(AFPurchase purchase) {
		synchronized (AFPurchaseQueue.class) {
			AFLogger.i(this, "[AFPurchaseQueue Added] :: " + purchase);
			if (purchaseList == null) {
				restoreList();
			}
			purchaseList.add(purchase);
			syncList();
			return true;
		}
	}

	public boolean remove(AFPurchase purchase) {
		synchronized (AFPurchaseQueue.class) {
			AFLogger.i(this, "[AFPurchaseQueue removed] :: " + purchase);
			if (purchaseList == null) {
				restoreList();
			}
			// ArrayList.remove(Object) removes only the first element equal to the purchase.
			purchaseList.remove(purchase);
			syncList();
			return true;
		}
	}

	public AFPurchase getFirst() {
		// Does not load the list itself; it must already be loaded, for example by a prior size()
		// call as the worker makes. An empty list gives null.
		return (purchaseList.size() > 0) ? purchaseList.get(0) : null;
	}

	public int size() {
		if (purchaseList == null) {
			restoreList();
		}
		return purchaseList.size();
	}
	
	private synchronized void restorePurhcaseIndex() {
		this.purhcaseIndex = AFSharedPreference.getIntWithUser(context, PURCHASE_INDEX_KEY, PURCHASE_DEFAULT_INDEX);
	}
	
	private synchronized void restoreList() {
		synchronized (AFPurchaseQueue.class) {
			try {
				String json = AFSharedPreference.getString(context, PURCHASE_LIST_KEY);
				purchaseList = new Gson().fromJson(json, new TypeToken<List<AFPurchase>>() {
				}.getType());
				AFLogger.d("AFPurchaseQueue.restoreList() :: json = " + json);
			} catch (Exception e) {
				AFLogger.d("AFPurchaseQueue.restoreList() Error = " + e.getMessage());
			} finally {
				// A missing or unparsable stored list ends up as an empty list, so callers never
				// see null after a restore.
				if (purchaseList == null) {
					purchaseList = new ArrayList<AFPurchase>();
				}
			}
		}
	}

	private synchronized void syncList() {
		synchronized (AFPurchaseQueue.class) {
			try {
				String json = new Gson().toJson(purchaseList);
				AFSharedPreference.putString(context, PURCHASE_LIST_KEY, json);
				AFLogger.d("AFPurchaseQueue.syncList() :: json = " + json);
			} catch (Exception e) {
				// Failures are only logged, so the stored copy may then lag behind the in-memory
				// list.
				AFLogger.d("AFPurchaseQueue.syncList() Error = " + e.getMessage());
			}
		}
	}
}
