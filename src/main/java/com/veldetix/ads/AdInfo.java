/*
 * Holds the data for one ad as public inner groups (impression, content, frame, view, reward,
 * action, test), along with lifecycle flags and the user ID it belongs to. Predicates combine
 * these groups: isValied checks the content required by the view type, isActive combines the cache
 * flag, the active flag and the frame expiry, and the reward and promotion checks read their
 * groups. implClickAction performs a click. It chooses, in priority order, the sign-in link, the
 * sales promotion, or the click URL. For the last two it reports the click to AFRequestManager at
 * most once.
 */
package com.veldetix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.iap.AFTestPurchaseQueue;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardActivity;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * clone uses Object.clone, which is shallow, so a copy shares its impression, frame, reward and
 * other group objects with the original.
 */
public class AdInfo implements Cloneable {

	public static final String ACTION_TYPE_ACTUAL_ITEM_PROMOTION = "actual_item_promotion";
	public static final String ACTION_TYPE_VIRTUAL_ITEM_PROMOTION = "virtual_item_promotion";

	public static final String MESSAGE_TYPE_IN_APP = "in_app";
	public static final String MESSAGE_TYPE_PUSH = "push";

	public static final int TEST_CONTROL_GROUP = 1;
	public static final int TEST_TEST_GROUP = 2;

	public String sessionId;

	// Impressoin data
	public class Impression {
		public String adType; // "type"
		public String messageType; // "message_type" "in_app" or "push"
		public String adImpressionId; // "ad_impression_id"
		public String accessToken; // "access_token"
		public String adImagePath; // "ad_image_path"
		public Bitmap adImage; // "ad_image"
		public String clickUrl; // "click_url"
		public String htmlCode; // "html_code"
		public String installIdentifier; // "install_identifier"
		public boolean isLogicUsed; // "is_logic_used"
		public boolean isSignInRequired; // "is_sign_in_required"
		public String signInUrl; // "sign_in_url"
		public boolean disableCache; // "without_cache"
	}
	
	/**
	 * The group classes are inner (non-static) classes, so any replacement must be created from an
	 * AdInfo instance, as in adInfo.new Impression().
	 */
	public Impression impression = new Impression();
	
	public class Content {
		public CONTET_STATUS status;
		public int viewIndex;
		public int imageLoadingTimeSeconds;
		public WebView webView = null;
	};
	
	public Content content = new Content();
	
	// Frame data
	public class Frame {
		
		public class Bar {
			public class Title {
				public boolean visible; // "title_visible"
				public String imagePath; // "title_image_path"
				public Bitmap image; // "title_image"
				public String align; // "title_align" // ("left" or "right" or
										// "center")
			}

			public class Background {
				public String imagePath; // "bg_image_path"
				public Bitmap image; // "bg_image"
			}

			public int height; // "bar_height"
			public Title title = new Title();
			public Background bg = new Background();
		}

		public class Badge {
			public String imagePath; // "badge_image_path"
			public Bitmap image; // "badge_image"
		}
		
		public Date expireDate;
		public String frameColor; // "frame_color"
		public Bar bar = new Bar();
		public Badge badge = new Badge();
	}
	
	public Frame frame = new Frame();
	
	// View data
	public class ViewData {
		public boolean displayCloseButton; // "display_close_button"
		/**
		 * Zero or a negative value turns auto close off; see useAutoClose.
		 */
		public int autoCloseTimeoutInterval; // "auto_close_timeout_interval" in seconds
		public int contentSizeTypeIndex; // "content_size_type_index"
		public AFGlobal.DEFAULT_VIEW_TYPE viewType = AFGlobal.DEFAULT_VIEW_TYPE.INVALID; // "view_type"
		public boolean canCloseWhenClickedBg; // "can_close_when_clicked_bg"
		/**
		 * Only the presence of the "action" and "close" keys is read here, by hasAcitonButton and
		 * hasCloseButton; the inner maps are not inspected.
		 */
		public HashMap<String, HashMap<String, Integer>> clickableArea = new HashMap<String, HashMap<String, Integer>>();
		public boolean isOverridingCloseMode;
	}
	
	public ViewData viewData = new ViewData();
	
	public enum REWARD_LOGIC_TYPE {
		LOGIC_NONE, LOGIC_INSTALL_CHECK, LOGIC_NO_CHECK, LOGIC_ACTION_CHECK
	};

	public enum REWARD_CHECK_PHASE {
		NONE, INCOMPLETED, INSTALL_CHECK_COMPLETED, COMPLETED, ARCHIVED
	};

	public enum REWARD_TYPE {
		NONE, INCENTIVIZED, REWARD
	}

	public class Reward {
		public REWARD_TYPE type;
		public REWARD_LOGIC_TYPE logicType;
		public String rewardIdentifier;
		public REWARD_CHECK_PHASE status;
		public String token;
		public boolean valid = false;
		public long expireSeconds;
		public List<AFRewardItem> items = new ArrayList<AFRewardItem>();
		
		public boolean hasReward() {
			// Only the item count matters; valid, status and expireSeconds are not consulted.
			return items.size() > 0;
		}
	}
	
	public boolean isPushMessage() {
		// A null messageType counts as not push.
		return impression.messageType != null && impression.messageType.equals(MESSAGE_TYPE_PUSH);
	}
	
	public boolean hasClickableArea() {
		return viewData.clickableArea.size() > 0;
	}

	public boolean hasAcitonButton() {
		return viewData.clickableArea.containsKey("action");
	}

	public boolean hasCloseButton() {
		return viewData.clickableArea.containsKey("close");
	}
	
	public Reward reward = new Reward();

	public boolean hasReward() {
		return reward != null && reward.hasReward();
	}

	public boolean isRewardCampaign() {
		// INCENTIVIZED ads with items are not reward campaigns; implClickAction routes them
		// through AFRewardActivity instead.
		return hasReward() && reward.type == REWARD_TYPE.REWARD;
	}

	public class Action {
		public String type; // "type" "actual_item_promotion"
		public String token; // "action_token"
		public AFPurchase targetPurchase;
	}
	
	public Action action = new Action();

	public boolean hasSalesPromotion() {
		return action.type != null
				&& (action.type.equals(ACTION_TYPE_ACTUAL_ITEM_PROMOTION) || action.type
						.equals(ACTION_TYPE_VIRTUAL_ITEM_PROMOTION));
	}
	
	public boolean isLogicUsed() {
		return impression != null && impression.isLogicUsed;
	}

	public boolean isSignInRequired() {
		// The flag alone is not enough; without a non-empty signInUrl, implClickAction falls
		// through to the promotion or click-URL branch.
		return impression.isSignInRequired && impression.signInUrl != null
				&& impression.signInUrl.length() > 0;
	}

	// ----- CONTROL FLAGS ---------------

	// Test Flag
	public class Test {
		public int testGroupType;
		public String testToken;
		public Date expireDate;
	}
	
	private boolean isTestModeEnabled;
	public Test test = new Test();

	private boolean isCached;
	private boolean isActive;
	private boolean isDisplayed;
	private boolean isClicked;
	
	/**
	 * Holds the string "null" rather than null; setUserId maps null to the same marker that
	 * AFUserProfile stores.
	 */
	private String userId = "null";

	public void setAutoCloseTimeoutInterval(int autoCloseTimeout) {
		viewData.autoCloseTimeoutInterval = autoCloseTimeout;
	}
	
	public int getAutoCloseTimeoutInterval() {
		return viewData.autoCloseTimeoutInterval;
	}
	
	public boolean useAutoClose() {
		// True for any positive interval, for example 5; false for 0.
		return viewData.autoCloseTimeoutInterval > 0;
	}
	
	@Override
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {

		}

		return obj;
	}
	
	@Override
	protected void finalize() {
	}

	/**
	 * Clears the cache, active, display and test flags but leaves isClicked. The frame bitmaps are
	 * recycled and dropped, so they must not be drawn afterwards. The ad image is only dropped if
	 * it was already recycled; it is not recycled here.
	 */
	public void reset() {
		isDisplayed = false;
		isCached = false;
		isTestModeEnabled = false;
		isCached = false;
		isActive = false;

		if (impression.adImage != null && impression.adImage.isRecycled())
			impression.adImage = null;
		if (frame.bar.bg.image != null) {
			frame.bar.bg.image.recycle();
			frame.bar.bg.image = null;
		}
		if (frame.bar.title.image != null) {
			frame.bar.title.image.recycle();
			frame.bar.title.image = null;
		}
		if (frame.badge.image != null) {
			frame.badge.image.recycle();
			frame.badge.image = null;
		}
	}

	public boolean isTestModeEnabled() {
		return isTestModeEnabled;
	}

	public void setTestModeEnabled(boolean isTestModeEnabled) {
		this.isTestModeEnabled = isTestModeEnabled;
	}

	public boolean isCached() {
		return this.isCached;
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	/**
	 * A NATIVE ad needs both a non-empty image path and a loaded bitmap. A WEB ad needs htmlCode
	 * that contains "action/back". Any other view type, including the default INVALID, is never
	 * valid.
	 */
	public boolean isValied() {
		boolean isImpressionOk;
		boolean isImageOk;

		if (this.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.NATIVE) {
			isImpressionOk = (this.impression.adImagePath != null
					&& this.impression.adImagePath.length() > 0);
			isImageOk = this.impression.adImage != null;
		} else if (this.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.WEB) {
			isImpressionOk = (this.impression.htmlCode != null && this.impression.htmlCode
					.contains("action/back"));
			isImageOk = true;
		} else {
			isImpressionOk = false;
			isImageOk = false;
		}
		return isImpressionOk && isImageOk;
	}

	public boolean isExpired() {

		boolean ret = false;

		// With no expireDate the ad never expires; because the comparison is a strict after, it is
		// still unexpired at the exact expiry instant.
		if (frame.expireDate != null) {

			Date now = new Date();
			if (now.after(frame.expireDate)) {
				ret = true;
			}

		}

		return ret;
	}

	public boolean disableCache() {
		return impression.disableCache;
	}

	public boolean isActive() {
		// An ad that is not cached is always active. A cached ad needs the active flag and no
		// expiry; for example, cached and active with an expireDate of yesterday gives false.
		return (!isCached || (isActive && !isExpired()));
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isDisplayed() {
		return isDisplayed;
	}

	public void setDisplayed(boolean isDisplayed) {
		this.isDisplayed = isDisplayed;
	}

	public boolean isClicked() {
		return isClicked;
	}

	public void setClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}

	public boolean hasClickUrl() {
		return impression.clickUrl != null && impression.clickUrl.length() > 0;
	}

	public String getClickUrl() {
		return impression.clickUrl;
	}
	
	public void implClickAction() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
		AFActivityManager activityManager = AFActivityManager.getInstance();
		Activity activity 	= activityManager.getActivity();
		
		// This branch only opens the sign-in URL and never reports a click.
		if (this.isSignInRequired() && !AFUserProfile.getInstance().isSignedIn()) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(this.impression.signInUrl));
				activity.startActivity(intent);
			} catch (Exception e) {
				// Any failure here, including from a null activity, is passed to
				// AFGlobal.onExceptionCaught instead of being thrown.
				AFGlobal.onExceptionCaught(new AFException(e));
			}
			if(AFConfig.isTestMode()) {
				AFLogger.i_ex("Run deep link: " + this.impression.signInUrl);
			}
		} else if (hasSalesPromotion()) {
			try {
				if(AFGlobal.getPromotionListener() == null) {
					// Thrown so the catch below reports the missing listener; the click request
					// after the try still runs.
					throw new Exception("AFSalesPromotionListener is not implemented");
				} 
				AFPurchase purchase = action.targetPurchase;
				// The item is registered for action tracking and the test-purchase queue before
				// the listener is called, so both records exist when onPromotion runs.
				AFPurchaseManager.getInstance().addActionTrackingItemId(
						action.targetPurchase.getItemId(), action.token);
				AFTestPurchaseQueue.getInstance().add(action.targetPurchase.getItemId(), test.testGroupType, test.testToken, test.expireDate);
				AFGlobal.getPromotionListener().onPromotion(purchase);
			} catch(Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
			// Sent at most once per AdInfo, because setClicked(true) blocks repeats, and never
			// when test mode is enabled.
			if (!this.isTestModeEnabled() && !this.isClicked()) {
				requestManager.requestClick(this);
				this.setClicked(true);
			}
			
		} else if (hasClickUrl()) {
			try {
				Intent i;
				// For an incentivized ad with reward items, this AdInfo is registered with
				// AFRewardManager and AFRewardActivity opens the URL passed as an extra; any other
				// ad opens the URL with ACTION_VIEW.
				if (this.hasReward()
						&& this.reward.type == REWARD_TYPE.INCENTIVIZED) {
					Context context = activityManager.getApplicationContext();
					AFRewardManager.addRewardImpressionAdInfo(context, this);
					i = new Intent(context, AFRewardActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);					
					i.putExtra("ad_fresca_click_url", this.impression.clickUrl);
				} else {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getClickUrl()));
				}
				activity.startActivity(i);
			} catch (Exception e) {
				AFGlobal.onExceptionCaught(new AFException(e));
			}
			if(AFConfig.isTestMode()) {
				AFLogger.i_ex("Run deep link: " + this.getClickUrl());
			}
			if (!this.isTestModeEnabled() && !this.isClicked()) {
				requestManager.requestClick(this);
				this.setClicked(true);
			}
		}
	}

	public void setUserId(String userId) {
		// Null is stored as "null", so getUserId never returns null.
		if(userId == null)
			this.userId = "null";
		else
			this.userId = userId;
	}
	
	public String getUserId() {
		return this.userId;
	}
	
	public enum CONTET_STATUS {
		NONE, LOADING, DONE, ERROR, CANCELED
	}
}
