/*
 * Holds one-time test tokens for item ids in two groups. Test-group entries live only in an
 * in-memory map. Control-group entries are stored under a per-user shared preference as a JSON
 * object mapping item id to an entry's JSON string. Each entry is a map with "testToken" and an
 * optional "expireDate" in "yyyy-MM-dd HH:mm:ss" form; AFPurchaseManager reads and removes it when
 * it logs a purchase of that item. get, add and remove lock on the class object.
 */
package com.veldetix.sdk.iap;

import android.content.Context;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFTestPurchaseQueue {
	private static final String TEST_PURCHASE_LIST_KEY = "fresca_test_purhcases";
	
	private static AFTestPurchaseQueue instance = null;
	/**
	 * Item id to entry JSON for the test group. Entries are lost on clearTestGroupMap or when the
	 * process ends.
	 */
	private HashMap<String,String> testGroupTrackidngMap = new HashMap<String,String>();
	public static AFTestPurchaseQueue getInstance() {
		if (instance == null) {
			instance = new AFTestPurchaseQueue();
		}
		return instance;
	}
	
	public void clearTestGroupMap() {
		testGroupTrackidngMap.clear();
	}
	
	// test group: one-time entries kept in memory, control group: entries stored per user
	public Map<String, String> get(String itemId, int testGroupType) {
		// Stays null when there is no entry, when the group type matches neither case, or when any
		// parse fails, since exceptions are swallowed.
		Map<String, String> testPurchase = null;
		synchronized (AFTestPurchaseQueue.class) {
			try {
				String testPurchasesJson = null;
				switch (testGroupType) {
				case AdInfo.TEST_TEST_GROUP:
					testPurchasesJson = testGroupTrackidngMap.get(itemId);
					break;
				case AdInfo.TEST_CONTROL_GROUP:
					testPurchasesJson = AFSharedPreference.getStringWithUser(AFActivityManager.getInstance().getApplicationContext(), TEST_PURCHASE_LIST_KEY);
					if (testPurchasesJson != null) {
						// Stored values are themselves JSON strings, so a control-group lookup
						// parses twice: the outer map here, then the entry below.
						Map<String, String> testPurchases = new Gson().fromJson(testPurchasesJson, new TypeToken<Map<String, String>>() {}.getType());
						testPurchasesJson = testPurchases.get(itemId);
					} else {
						testPurchasesJson = null;
					}
					break;
				}
				
				if (testPurchasesJson != null) {
					testPurchase = new Gson().fromJson(testPurchasesJson, new TypeToken<Map<String, String>>() {}.getType());
				}
			} catch (Exception e) {}
		}
		return testPurchase;
	}
	
	public void add(String itemId, int testGroupType, String testToken, Date expireDate) {
		synchronized (AFTestPurchaseQueue.class) {
			try {
				
				// Adding again for the same item replaces the earlier entry. The date is formatted
				// with the default time zone, matching how AFPurchaseManager parses it back.
				Map<String, String> testPurchases = new HashMap<String, String>();
				testPurchases.put("testToken", testToken);
				if (expireDate != null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					String expiredDateString = dateFormat.format(expireDate);
					testPurchases.put("expireDate", expiredDateString);
				}
				
				String testPurchasesJson = null;
				Gson gson = new Gson();
				String purchaseJson = gson.toJson(testPurchases);
				Context context = AFActivityManager.getInstance().getApplicationContext();
				// A group type matching neither case stores nothing. Errors are printed, not
				// thrown, so callers cannot tell whether the entry was saved.
				switch (testGroupType) {
				case AdInfo.TEST_TEST_GROUP:
					testGroupTrackidngMap.put(itemId, purchaseJson);
					break;
				case AdInfo.TEST_CONTROL_GROUP:
					// The whole stored map is read, changed and written back inside the class
					// lock, so two adds through this class cannot drop each other's entries.
					testPurchasesJson = AFSharedPreference.getStringWithUser(context, TEST_PURCHASE_LIST_KEY);
					Map<String,String> purchaseList = null;
					if (testPurchasesJson != null) {
						purchaseList = new Gson().fromJson(testPurchasesJson, new TypeToken<Map<String, String>>() {}.getType());
					} else {
						purchaseList = new HashMap<String,String>();
					}
					purchaseList.put(itemId, purchaseJson);
					testPurchasesJson = gson.toJson(purchaseList);
					AFSharedPreference.putStringWithUser(context, TEST_PURCHASE_LIST_KEY, testPurchasesJson);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void remove(String itemId, int testGroupType) {
		synchronized (AFTestPurchaseQueue.class) {
			switch (testGroupType) {
			case AdInfo.TEST_TEST_GROUP:
				try {
					testGroupTrackidngMap.remove(itemId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case AdInfo.TEST_CONTROL_GROUP:
				try {
					Context context = AFActivityManager.getInstance().getApplicationContext();
					String testPurchasesJson = AFSharedPreference.getStringWithUser(context, TEST_PURCHASE_LIST_KEY);
					Map<String,String> purchaseList = null;
					// Even when nothing is stored, an empty JSON object "{}" is written back after
					// the removal.
					if (testPurchasesJson != null) {
						purchaseList = new Gson().fromJson(testPurchasesJson, new TypeToken<Map<String, String>>() {}.getType());
					} else {
						purchaseList = new HashMap<String,String>();
					}
					
					try {
						purchaseList.remove(itemId);
					} catch (Exception e) {}
					
					testPurchasesJson = new Gson().toJson(purchaseList);
					AFSharedPreference.putStringWithUser(context, TEST_PURCHASE_LIST_KEY, testPurchasesJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				break;
			}
		}
		
	}
}
