/*
 * Tracks reward impressions in one JSON map kept in private SharedPreferences and keyed by reward
 * identifier, and moves each through check phases. An incentivized impression goes from
 * INCOMPLETED to INSTALL_CHECK_COMPLETED once its package is installed, then to COMPLETED when the
 * server reports it valid. A REWARD-type impression goes straight to COMPLETED; finishing a claim
 * marks an impression ARCHIVED. Checks run inline or on a shared thread pool, and each check, put
 * and remove holds the class lock. On completion, if a claim listener and a current activity
 * exist, the items are delivered on the UI thread.
 */
package com.veldetix.sdk.reward;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.request.AFRewardRequest;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AFRewardManager{
	
	/**
	 * Intent extra key from which AFRewardActivity reads the URL to open.
	 */
	public static final String REWARD_CLICK_URL_BUNDLE_KEY		="ad_fresca_click_url";
		
	/**
	 * Preferences key that holds the whole impression map as one JSON object.
	 */
	final private static String HASH_KEY = "unchecked_impressions";

	/**
	 * Cached pool shared by asynchronous checks and archive requests; its tasks may overlap, so
	 * the class lock serialises their storage work.
	 */
	final private static ExecutorService exec = Executors.newCachedThreadPool();
	

	public AFRewardManager(){
		
	}
	
	/**
	 * Linear scan that is true only for a REWARD-type entry with the ad's reward identifier and
	 * ARCHIVED status. It reads without the lock, so it sees the last committed state.
	 */
	public static boolean hasArchivedReward(Context context, AdInfo adInfo){
		boolean result = false;
		
		List<RewardImpression> rewardImpressionList = fetchRewardImpressions(context);
		for(RewardImpression rewardImpression : rewardImpressionList){
			if(rewardImpression.rewardType == AdInfo.REWARD_TYPE.REWARD.ordinal()){
				if(rewardImpression.rewardIdentifier.equals(adInfo.reward.rewardIdentifier) 
						&& rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.ARCHIVED.ordinal()){
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * When isSynchronized is true, the check runs on the caller's thread and blocks through the
	 * package scan and network requests. Otherwise it is queued and this returns at once.
	 */
	public static void checkRewardItems(final Context context, boolean isSynchronized, final boolean isIncentivisedOnly){
		if(isSynchronized == true){
			checkRewardItemsImpl(context, isIncentivisedOnly);
		}else{
			exec.execute( new Runnable() {
			    public void run() {
			    	checkRewardItemsImpl(context, isIncentivisedOnly);
			    }
			});
		}
	}
	
	/**
	 * Checks the given instance as passed, not reloaded from storage, so its status is the
	 * caller's copy.
	 */
	public static void checkRewardImpression(final Context context, final RewardImpression rewardImpression){
		exec.execute( new Runnable() {
		    public void run() {
		    	checkRewardItemImpl(context, rewardImpression);
		    }
		});
	}

	
	/**
	 * Gathers the items of COMPLETED incentivized impressions and deletes each one, so a second
	 * call returns nothing new. It then queues a check, so impressions that complete now appear
	 * only on a later call.
	 */
	public static List<AFRewardItem> getAvailableRewardItems(Context context){
		List<AFImpressionPacket.RewardItemJson> totalItemList = new ArrayList<AFImpressionPacket.RewardItemJson>();
		
		List<RewardImpression> rewardImpressionList = fetchRewardImpressions(context);
		for(RewardImpression rewardImpression : rewardImpressionList){
			if(rewardImpression.rewardType == AdInfo.REWARD_TYPE.INCENTIVIZED.ordinal()){
				if(rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal()){
					totalItemList.addAll(rewardImpression.rewardItemList);
					removeImpression(context, rewardImpression);
				}
			}
		}
		checkRewardItems(context, false, true);
		return convertJsonToRewardItem(totalItemList);
	}
	
	
	/**
	 * Leaves the reward token unset. An exception mid-loop returns the items converted so far; a
	 * null list throws inside the try and so yields an empty list.
	 */
	public static List<AFRewardItem> convertJsonToRewardItem(List<AFImpressionPacket.RewardItemJson> totalItemList){
		List<AFRewardItem> rewardItemList = new ArrayList<AFRewardItem>();
		try{
			for(AFImpressionPacket.RewardItemJson itemJson : totalItemList ){
				AFRewardItem item = new AFRewardItem();
				item.setName(itemJson.name);
				item.setQuantity(itemJson.quantity);
				item.setUniqueValue(itemJson.unique_value);
				item.setSecurityToken(itemJson.security_token);
			
				rewardItemList.add(item);
			}
			return rewardItemList;
		}catch(Exception e){
			return rewardItemList;
		}
	}
	
	/**
	 * Reverse of convertJsonToRewardItem, with the same partial-result behaviour on an exception.
	 */
	public static List<AFImpressionPacket.RewardItemJson> convertRewardItemToJson(List<AFRewardItem> totalItemList){
		List<AFImpressionPacket.RewardItemJson> itemJsonList = new ArrayList<AFImpressionPacket.RewardItemJson>();
		try{
			for(AFRewardItem item : totalItemList ){
				AFImpressionPacket.RewardItemJson itemJson = new AFImpressionPacket.RewardItemJson();
				itemJson.name = item.getName();
				itemJson.quantity = item.getQuantity();
				itemJson.unique_value = item.getUniqueValue();
				itemJson.security_token = item.getSecurityToken();
			
				itemJsonList.add(itemJson);
			}
			return itemJsonList;
		}catch(Exception e){
			return itemJsonList;
		}
	}
	
	/**
	 * Expiry is now plus expireSeconds, multiplied as a long; for example, 3600 gives a date one
	 * hour ahead. Only incentivized impressions are stored here; other types are only returned.
	 */
	public static RewardImpression addRewardImpressionAdInfo(Context context, AdInfo adInfo){
		long addMilliSeconds = 1000L * adInfo.reward.expireSeconds;
		long dt = new Date().getTime() + addMilliSeconds;
		Date rewardExpireDate = new Date(dt);
		
		// Also changes the status of the caller's AdInfo.
		adInfo.reward.status = AdInfo.REWARD_CHECK_PHASE.INCOMPLETED;
		RewardImpression rewardImpression = new RewardImpression();
		rewardImpression.adImpressionId = adInfo.impression.adImpressionId;
		rewardImpression.installIdentifier = adInfo.impression.installIdentifier;
		rewardImpression.rewardIdentifier = adInfo.reward.rewardIdentifier;
		rewardImpression.rewardStatus = adInfo.reward.status.ordinal();
		rewardImpression.rewardType = adInfo.reward.type.ordinal();
		rewardImpression.rewardLogicType = adInfo.reward.logicType.ordinal();
		rewardImpression.rewardToken = adInfo.reward.token;
		rewardImpression.testToken = adInfo.test.testToken;
		rewardImpression.rewardExpireDate = rewardExpireDate;
		rewardImpression.rewardItemList =convertRewardItemToJson(adInfo.reward.items);
		rewardImpression.userId = adInfo.getUserId();
		
		if(rewardImpression.rewardType == AdInfo.REWARD_TYPE.INCENTIVIZED.ordinal()){
			putImpression(context, rewardImpression);
		}
		
		return rewardImpression;
	}
	
	/**
	 * Scans all installed applications for an exact package-name match.
	 */
	public static boolean checkPackage(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    List<ApplicationInfo> appList = pm.getInstalledApplications(0);

	    boolean isInstalled = false;
	    for(ApplicationInfo ai : appList) {
	        if(ai.packageName.equals(packageName)) {
	            isInstalled = true;
	            break;
	        }
	    }

	    return isInstalled;
	}

	/**
	 * Holds the lock for the whole pass, so an overlapping pass waits instead of checking the same
	 * entries at the same time. Each entry is saved through put or remove; the map is re-read at
	 * the end only for the log.
	 */
	private static void checkRewardItemsImpl(Context context, boolean isIncentivisedOnly){
		synchronized (AFRewardManager.class) {
			List<RewardImpression> rewardImpressionList = fetchRewardImpressions(context);
			
			for(RewardImpression rewardImpression : rewardImpressionList){
				if( isIncentivisedOnly == true && rewardImpression.rewardType != AdInfo.REWARD_TYPE.INCENTIVIZED.ordinal())
				{
					continue;
				}else{
					checkRewardItemImpl(context, rewardImpression);
				}
			}
			
			List<RewardImpression> checkedImpressionList = fetchRewardImpressions(context);
			String json = new Gson().toJson(checkedImpressionList);
			AFLogger.d("checkRewardItemsImpl: Done... size=" + checkedImpressionList.size() + " : " +json);
		}
	}
	
	/**
	 * COMPLETED and ARCHIVED entries are left alone, and an expired INCOMPLETED entry is deleted.
	 * Any other entry goes on only if its user matches the current user. The lock is reentrant, so
	 * being called from checkRewardItemsImpl while it already holds the lock does not deadlock.
	 */
	private static void checkRewardItemImpl(final Context context, final RewardImpression rewardImpression){
		synchronized (AFRewardManager.class) {
			if(rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal()
					|| rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.ARCHIVED.ordinal() ){
				// already handled, nothing to do
			}
			else if(rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INCOMPLETED.ordinal() 
					&& rewardImpression.rewardExpireDate.before(new Date())){
				String json = new Gson().toJson(rewardImpression);
				AFLogger.d("doCheckRewardItems: rewardImpression is expired..." +json);
				removeImpression(context, rewardImpression);
			} else{
				
				// Null, empty and the text "null" all become "null", so an impression saved
				// without a user matches a logged-out current user.
				String impressionUserId = rewardImpression.userId;
				if(impressionUserId == null || impressionUserId.length() == 0 || impressionUserId.equals("null") == true){
					impressionUserId = "null";
				}
				String currentUser = AFUserProfile.getInstance().getUserId();
				if(currentUser == null || currentUser.length() == 0 || currentUser.equals("null") == true){
					currentUser = "null";
				}
					
				if(currentUser.compareTo(impressionUserId) != 0){
					//rewardImpression은 다른 유저의 것... 내가 볼 수 없다.
					AFLogger.d("checkRewardItemImpl NOT MATCHED : (impressionUserId = " + impressionUserId + ", currentUser = " + currentUser + ")");
					// A mismatched entry stays stored unchanged, ready for when that user is
					// current.
					return;
				}
				AFLogger.d("checkRewardItemImpl MATCHED : (impressionUserId = " + impressionUserId + ", currentUser = " + currentUser + ")");
				
				
				
				///install 체크
				if(rewardImpression.rewardType == AdInfo.REWARD_TYPE.INCENTIVIZED.ordinal()){
					if(rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INCOMPLETED.ordinal() ){
						// A missing package returns with the status unchanged, so a later check
						// retries. Saving the intermediate status before the request lets a failed
						// request resume at the server step without another package scan.
						boolean isInstalled = checkPackage(context, rewardImpression.installIdentifier);
						if(isInstalled == false){
							return;
						}
						rewardImpression.rewardStatus = AdInfo.REWARD_CHECK_PHASE.INSTALL_CHECK_COMPLETED.ordinal();
						putImpression(context, rewardImpression);
					}
					
					/////서버 리워드 체크&클레임
					if(rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INSTALL_CHECK_COMPLETED.ordinal() ){
						AFRequestManager requestManager = AFRequestManager.getInstance();
						
						AFRewardRequest rewardRequest = requestManager.requestReward(rewardImpression);
						// An error keeps INSTALL_CHECK_COMPLETED, so the next check sends the
						// request again.
						if(rewardRequest.isError() == true){
							String json = new Gson().toJson(rewardImpression);
							AFLogger.d("doCheckRewardItems: rewardImpression is unchecked with error..." +json);
							return;
						} else{
							AdInfo adInfo = rewardRequest.getAdInfo();
							// The entry is saved as COMPLETED before any notification. Without a
							// listener or activity, its items stay stored for
							// getAvailableRewardItems.
							if(adInfo.reward.valid == true){
								rewardImpression.rewardStatus = AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal();
								putImpression(context, rewardImpression);
								if(AFGlobal.getRewarClaimListener() != null  && AFActivityManager.getInstance().getActivity() != null){
									// Items are converted off the UI thread; each one gets the
									// reward identifier as its reward token before the listener
									// receives it.
									final List<AFRewardItem> list = convertJsonToRewardItem(rewardImpression.rewardItemList);
									AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
										public void run() {
											for(AFRewardItem item : list){
												item.setRewardToken(rewardImpression.rewardIdentifier);
												AFGlobal.getRewarClaimListener().onRewardClaim(item);
											}
										}
									});
									
								}
							}
							else{
								String json = new Gson().toJson(rewardImpression);
								AFLogger.d("doCheckRewardItems: rewardImpression is failed and removed..." +json);
								// An invalid response deletes the entry, so it is never checked
								// again.
								removeImpression(context, rewardImpression);
							}
						}
					}
				}
				///// for reward campaign.. incentivized 캠페인이 아닐 경우...
				else if(rewardImpression.rewardType == AdInfo.REWARD_TYPE.REWARD.ordinal()){
					// No install or server step here: the entry completes only when a listener and
					// an activity exist, and otherwise stays INCOMPLETED for a later check.
					if(rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INCOMPLETED.ordinal() ){
						if(AFGlobal.getRewarClaimListener() != null  && AFActivityManager.getInstance().getActivity() != null){
							rewardImpression.rewardStatus = AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal();
							putImpression(context, rewardImpression);
							final List<AFRewardItem> list = convertJsonToRewardItem(rewardImpression.rewardItemList);
							AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
								public void run() {
									for(AFRewardItem item : list){
										item.setRewardToken(rewardImpression.rewardIdentifier);
										AFGlobal.getRewarClaimListener().onRewardClaim(item);
									}
								}
							});	
						}
					}
				}
			}
		}
	}

	/**
	 * An unknown identifier does nothing. A found entry is saved as ARCHIVED, which
	 * hasArchivedReward reports, before a reward request is queued; the request's result is not
	 * used.
	 */
	public static void finishRewardClaim(final Context context, String rewardIdentifier) {
		synchronized (AFRewardManager.class) {
			final RewardImpression rewardImpression = getImpression(context, rewardIdentifier);
			if( rewardImpression != null){
				String json = new Gson().toJson(rewardImpression);
				AFLogger.d("doCheckRewardItems: rewardImpression is ARCHIVED..." +json);
				rewardImpression.rewardStatus = AdInfo.REWARD_CHECK_PHASE.ARCHIVED.ordinal();
				putImpression(context, rewardImpression);
				
				exec.execute( new Runnable() {
				    public void run() {
				    	AFRequestManager requestManager = AFRequestManager.getInstance();
						requestManager.requestReward(rewardImpression);
				    }
				});
			}
		}
		
	}
	

	
	/**
	 * Parses the whole map and runs validate() on each copy without writing it back. With nothing
	 * stored, the "{}" default gives an empty list.
	 */
	private static List<RewardImpression> fetchRewardImpressions(Context context){
	    SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
	    
    	String json = prefs.getString(HASH_KEY, "{}");
	    Gson gson=new Gson();
	    Map<String, RewardImpression> rewardImressionMap = gson.fromJson(json, new TypeToken<Map<String, RewardImpression>>(){}.getType());
	    Set<String> keySet = rewardImressionMap.keySet();
	    
		List<RewardImpression> rewardImpressionList = new ArrayList<RewardImpression>();
		for(String key : keySet){
			RewardImpression rewardImpression = rewardImressionMap.get(key);
			rewardImpression.validate();
			rewardImpressionList.add(rewardImpression);
		}
		return rewardImpressionList;
	}
	
	/**
	 * Skips validate(), so a lookup matches only the exact key the entry was stored under.
	 */
	private static RewardImpression getImpression(Context context, String rewardIdentifier){
		synchronized (AFRewardManager.class) {
		    SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
		    
	    	String json = prefs.getString(HASH_KEY, "{}");
		    Gson gson=new Gson();
		    Map<String, RewardImpression> rewardImressionMap = gson.fromJson(json, new TypeToken<Map<String, RewardImpression>>(){}.getType());
		    
			return rewardImressionMap.get(rewardIdentifier);
		}
		
	}
	
	/**
	 * Read-modify-write of the whole map under the lock. validate() first fills a missing
	 * identifier so the key is set, and an entry with the same identifier is replaced. commit()
	 * writes before the lock is released.
	 */
	private static void putImpression(Context context, RewardImpression impression ){
		synchronized (AFRewardManager.class) {
		    SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
		    
	    	String json = prefs.getString(HASH_KEY, "{}");
		    Gson gson=new Gson();
		    Map<String, RewardImpression> rewardImressionMap = gson.fromJson(json, new TypeToken<Map<String, RewardImpression>>(){}.getType());

			impression.validate();
			rewardImressionMap.put(impression.rewardIdentifier, impression);
		    
		    json = new Gson().toJson(rewardImressionMap);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(HASH_KEY, json);
			editor.commit();
		}
		
	}
	
	/**
	 * Same read-modify-write as putImpression but deletes the key; an absent identifier still
	 * rewrites the unchanged map.
	 */
	private static void removeImpression(Context context, RewardImpression impression ){
		synchronized (AFRewardManager.class) {
		    SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
		    
	    	String json = prefs.getString(HASH_KEY, "{}");
		    Gson gson=new Gson();
		    Map<String, RewardImpression> rewardImressionMap = gson.fromJson(json, new TypeToken<Map<String, RewardImpression>>(){}.getType());

			impression.validate();
			rewardImressionMap.remove(impression.rewardIdentifier);
		    
		    json = new Gson().toJson(rewardImressionMap);
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putString(HASH_KEY, json);
			edit.commit();
		}
		
	}
	
	/**
	 * Stored record of one impression, with enums saved as ordinals, so reordering REWARD_TYPE or
	 * REWARD_CHECK_PHASE would change what stored data means.
	 */
	public static class RewardImpression{
		public String adImpressionId;
		public String installIdentifier;
		public String rewardIdentifier;
		public int rewardType;
		public int rewardStatus;
		public int rewardLogicType;
		public String rewardToken;
		public String testToken;
		public String userId; //유저마다 다른 impression들을 보여 주기 위해...
		
		public Date rewardExpireDate;
		
		public List<AFImpressionPacket.RewardItemJson> rewardItemList;
		
		public RewardImpression(){
		}
		
		public void validate() { 
			// impressions stored without a type are treated as incentivized
			if(this.rewardType == 0){
				this.rewardType = AdInfo.REWARD_TYPE.INCENTIVIZED.ordinal();
			}
			// A missing identifier comes from the install identifier for incentivized entries and
			// from the reward token for REWARD entries.
			if( this.rewardIdentifier == null && this.rewardType == AdInfo.REWARD_TYPE.INCENTIVIZED.ordinal()){
				this.rewardIdentifier = this.installIdentifier;
			}else if(this.rewardIdentifier == null && this.rewardType == AdInfo.REWARD_TYPE.REWARD.ordinal()){
				this.rewardIdentifier = this.rewardToken;
			}
		}
		
		public boolean isRewardCampaign() {
			if (this.rewardType == AdInfo.REWARD_TYPE.REWARD.ordinal())
				return true;
			
			return false;
		}
	}

}
