/*
 * Builds an ad-impression request as a POST form body and turns the JSON reply into a list of
 * AdInfo objects. onSetHeader sets the general headers and builds the query string from device,
 * user and push state. onSetBody writes that same string, so onSetHeader must run before
 * onSetBody, getQueryString or any requeue. onResponse decodes the reply as UTF-8 and passes it to
 * parseJson, which maps it with Gson onto the nested ImpressionJson classes, handles errors and
 * fills impressions through parseImpression. The cache flag decides whether failures are requeued,
 * thrown and reported, or routed quietly to error().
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
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.iap.AFTestPurchaseQueue;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushTokenQueue;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardManager;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One packet per ad request; parseJson refills its impressions from each reply.
 */
public class AFImpressionPacket extends AFHttpUrlConnectionPacket {
    /**
     * The constructor replaces the -1 default; the value is sent as event_index and passed again
     * when a failed request is requeued.
     */
    private int eventIndex = -1;
    /**
     * Encoded form built by generateQueryString; it stays null until onSetHeader runs and is
     * reused as the body and as the requeue payload.
     */
    private String queryFormatString;
    /**
     * Parsed ads in reply order, minus any that failed to parse; parseJson clears the list before
     * filling it.
     */
    private ArrayList<AdInfo> impressions = new ArrayList<>();
    /**
     * Set by geteQuery when a pending push token goes into the request; a reply without an error
     * then clears that token in AFPushManager.
     */
    private boolean pushTokenRequested = false;
    /**
     * Copied from the reply's cache block by parseJson; it stays false when that block is absent.
     */
    private boolean isLogicUsed = false;
    private boolean disableCache = false;
    /**
     * Chooses the failure path: when true, an empty or error reply calls error() instead of
     * requeueing and throwing, and per-impression failures go unreported.
     */
    private boolean isCache = false;

    public boolean canceled;
    public boolean contentTimedout;

    public int currentViewIndex;
    /**
     * Captured by geteQuery only when the profile has a user id; parseImpression receives it, but
     * for non-push ads it is overwritten with the profile's current id.
     */
    private String userId;

    /**
     * Always a POST to the request URL; only the event index and cache flag vary.
     */
    public AFImpressionPacket(int eventIndex, boolean isCache) {
        super(AFHttpPacket.AFHttpMethodType.POST, AFUrl.REQUEST.toString());

        this.eventIndex = eventIndex;
        this.isCache = isCache;
    }

    public int getEventIndex() {
        return this.eventIndex;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    /**
     * Returns the first parsed ad, or null while the list is empty.
     */
    public AdInfo getAdInfo() {
        if (impressions.size() > 0)
            return impressions.get(0);

        return null;
    }

    public ArrayList<AdInfo> getImpressions() {
        return impressions;
    }

    /**
     * Builds a JSON array of impression ids in list order, e.g. ids 12 and 7 give ["12","7"]; if
     * Gson throws, the result stays "[]".
     */
    public String getJSONImpressionIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (AdInfo adInfo : impressions)
            ids.add(adInfo.impression.adImpressionId);

        String idsStr = "[]";
        try {
            idsStr = new Gson().toJson(ids);
        } catch (Exception e) {}

        return idsStr;
    }

    public boolean isLogicUsed() {
        return isLogicUsed;
    }

    public boolean isDisableCache() {
        return disableCache;
    }

    /**
     * Gson fills these classes by field name, so each field name must match its JSON key; Gson
     * sets the private fields by reflection.
     */
    public static class ImpressionJson {
        public List<Impression> impressions;
        private Error error;
        public Cache cache;
        public Auth auth;
        public List<String> used_push_token_ids;

        private class Error {
            private int type;
            private String message;
            /**
             * -1 marks the key as absent; any value of 0 or more makes parseJson requeue the
             * request.
             */
            private int retry_timer_milliseconds = -1;
            /**
             * Push tokens the server used even though it returned an error; parseJson removes them
             * from the local queue.
             */
            private List<String> used_push_token_ids;
        }

        private class Cache {
            private boolean disable_cache_flag;
            private boolean logic_flag;
        }

        private class Auth {
            private String access_token;
        }

        public class Impression {
            public ActionData action_data;
            private AdImpression ad_impression;
            private FrameData frame_data;
            private ViewData view_data;
            public TestData test_data;
            private RewardData reward_data;

            public class ActionData {
                public String action_type;
                public String action_token;
                public PurchaseJson action_target_purchase;
            }

            public class AdImpression {
                private int id;
                private String html_code;
                private String message_type;
                private String ad_type;

                private String click_url;
                private boolean sign_in_required_flag;
                private String sign_in_url;
                private String image_url;
                private long expire_seconds;
                private String install_identifier;
                private boolean logic_flag;
                private boolean disable_cache_flag;
            }

            private class Area {
                /**
                 * Copied into a map keyed "x", "y", "w" and "h" under "action" or "close" in the
                 * view data.
                 */
                private int x, y, w, h;
            }

            private class ClickableArea {
                private Area action;
                private Area close;
            }

            public class FrameData {
                private boolean bar_title_image_flag;
                private String frame_color;
                private int bar_height;
            }

            public class ViewData {
                private int view_type;
                private boolean override_close_mode_flag;
                private int content_size_type_index;
                private int auto_close_timer;
                private ClickableArea clickable_area;
                private CloseMode close_mode;

                private class CloseMode {
                    private boolean display_close_btn_flag;
                    private boolean bg_flag;
                }
            }

            public class TestData {
                public int test_group_type_id;
                public String test_token;
                public long expire_seconds;
            }

            public class RewardData {
                private int reward_type;
                private int reward_logic_type;
                private String token;
                private String reward_identifier;
                private long expire_seconds;
                private List<RewardItemJson> in_app_items;
            }
        }
    }

    /**
     * Declared as action_target_purchase inside ActionData and so read from each impression's
     * action block.
     */
    public static class PurchaseJson {
        public String name;
        public String currency_code;
        public double discount_value;
        public int discount_type_id;
        public String unique_value;
        public String security_token;
    }

    /**
     * Element type of in_app_items, handed to AFRewardManager.convertJsonToRewardItem.
     */
    public static class RewardItemJson {
        public String name;
        public int quantity;
        public String unique_value;
        public String security_token;
    }

    @Override
    public String getQueryString() {
        return queryFormatString;
    }

    @Override
    public void onSetHeader(HttpURLConnection httpUrlConnection) throws ProtocolException {
        setGeneralHeader(httpUrlConnection);

        generateQueryString();
    }

    /**
     * Collects every request parameter; text values pass through DefaultToUtf8.encode, while
     * numbers and booleans go in as they are. Calling it also sets userId and pushTokenRequested
     * as side effects.
     */
    public QueryString geteQuery() {
        final DeviceInfo deviceInfo = DeviceInfo.sharedDevcie();
        Context context = AFActivityManager.getInstance().getApplicationContext();

        QueryString queryString = new QueryString();

        queryString.put("api_key", DefaultToUtf8.encode(AFConfig.getApiKey()));
        queryString.put("locale", DefaultToUtf8.encode(deviceInfo.locale));
        queryString.put("device_id", DefaultToUtf8.encode(deviceInfo.uniqueId));
        queryString.put("push_id", DefaultToUtf8.encode(AFPushManager.getPushRegistrationId()));
        queryString.put("network_status", deviceInfo.networkStatus);
        queryString.put("timezone_name", DefaultToUtf8.encode(deviceInfo.timezoneName));
        queryString.put("timezone_offset", deviceInfo.timezoneOffset);
        queryString.put("local_time", DefaultToUtf8.encode(deviceInfo.localTime));
        queryString.put("sdk_version", DefaultToUtf8.encode("2.5.5"));
        queryString.put("resolution", DefaultToUtf8.encode(deviceInfo.screenSize));
        queryString.put("orientation", deviceInfo.orientation);
        queryString.put("os_platform", AFGlobal.OS_TYPE.ANDROID);
        queryString.put("os_version", DefaultToUtf8.encode(deviceInfo.osVersion));
        queryString.put("device_model", DefaultToUtf8.encode(deviceInfo.model));
        queryString.put("app_version", DefaultToUtf8.encode(deviceInfo.appVersion));
        queryString.put("paid_flag", deviceInfo.isInAppPurchasedUser);
        queryString.put("paid_count", AFConfig.getInAppPurchaseCount());
        queryString.put("custom_parameters", deviceInfo.getCustomParameterJSONString());
        queryString.put("stickiness_custom_parameters", deviceInfo.getStickinessCustomParameterJSONString());
        queryString.put("event_index", eventIndex);
        queryString.put("cached_flag", isCache());
        queryString.put("promotion_flag", AFGlobal.getPromotionListener() != null);
        // Always sends an empty array.
        queryString.put("blocked_ad_campaign_ids", "[]");
        queryString.put("multiple_match_flag", true);

        queryString.put("session_device_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceId()));
        queryString.put("session_device_market_app_id", DefaultToUtf8.encode(AFUserProfile.getInstance().getDeviceMarketAppId()));
        // Sends the queued push tokens; parseJson later removes those the server reports as used.
        queryString.put("push_tokens", DefaultToUtf8.encode(AFPushTokenQueue.getInstance(context).getTokenJSONs()));

        // user_id and user_type are sent only when the profile has a user id.
        if (AFUserProfile.getInstance().getUserId() != null) {
            userId = AFUserProfile.getInstance().getUserId();
            queryString.put("user_id", DefaultToUtf8.encode(userId));
            queryString.put("user_type", AFUserProfile.getInstance().getUserType().getType());
        }

        String pushToken = AFPushManager.getPushToken();
        // The token is added without encoding, and the flag lets a successful reply clear it.
        if (pushToken != null) {
            queryString.put("push_token", pushToken);
            pushTokenRequested = true;
        }

        return queryString;
    }

    private void generateQueryString() {
        QueryString queryString = geteQuery();
        // Logs the parameters before they are formatted into the stored string.
        AFLogger.d(this, "[QueryString]\n" + queryString.toString());

        this.queryFormatString = queryString.formatQuery();
    }

    @Override
    public void onSetBody(OutputStream outputStream) throws IOException {
        // writeBytes keeps only the low eight bits of each char of the query string. Closing this
        // stream also closes the connection's output stream.
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        dataOutputStream.writeBytes(getQueryString());
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    @Override
    public void onResponse(InputStream inputStream) throws Exception {
        // readBytes reads the whole body before decoding it as UTF-8 and parsing it.
        byte[] responseData = readBytes(inputStream);
        String strResponse = new String(responseData, "UTF-8");
        AFLogger.d(this, "[Response]\n" + strResponse);
        parseJson(strResponse);
    }

    /**
     * Gson returns null for an empty body, which counts as an invalid reply. Non-cache packets
     * requeue with the current query and user id and then throw; cache packets call error() and
     * return with impressions left as they were.
     */
    public void parseJson(String strResponse) throws AFException {
        Gson gson = new Gson();
        ImpressionJson json = gson.fromJson(strResponse, ImpressionJson.class);

        if (json == null) {
            if (!isCache()) {
                AFRequestManager.getInstance().queueImpressionRequest(eventIndex, getQueryString(), AFUserProfile.getInstance().getUserId());
                throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
            } else {
                error();
                return;
            }
        } else if (json.error != null) {
            // Error reply: a non-negative retry timer requeues the request, used tokens are
            // removed, and the server's type and message become the thrown AFException.
            if (!isCache()) {
                // For example, a retry timer of 0 requeues the request, while a missing key
                // (default -1) does not.
                if (json.error.retry_timer_milliseconds >= 0)
                    AFRequestManager.getInstance().queueImpressionRequest(eventIndex, getQueryString(), AFUserProfile.getInstance().getUserId());

                if (json.error.used_push_token_ids != null && json.error.used_push_token_ids.size() > 0) {
                    Context context = AFActivityManager.getInstance().getApplicationContext();
                    for (String pId : json.error.used_push_token_ids)
                        AFPushTokenQueue.getInstance(context).removeById(pId);
                }

                throw new AFException(json.error.type, json.error.message);
            } else {
                error();
                return;
            }
        } else if (pushTokenRequested) {
            AFPushManager.setPushToken(null);
        }

        if (json.cache != null) {
            disableCache = json.cache.disable_cache_flag;
            isLogicUsed = json.cache.logic_flag;
        }

        // Tokens the server reports as used are removed so they are not sent again.
        if (json.used_push_token_ids != null && json.used_push_token_ids.size() > 0) {
            Context context = AFActivityManager.getInstance().getApplicationContext();
            for (String pId : json.used_push_token_ids)
                AFPushTokenQueue.getInstance(context).removeById(pId);
        }

        // Cleared before refilling so a reused packet never keeps ads from an earlier reply.
        impressions.clear();
        if (json.impressions != null) {
            for (ImpressionJson.Impression impressionJson :  json.impressions) {
                // Each impression is parsed on its own, so one failure drops only that entry;
                // non-cache packets report it through AFGlobal.onExceptionCaught and wrap plain
                // exceptions in AFException.
                try {
                    AdInfo adInfo = parseImpression(impressionJson, userId,json.auth.access_token);
                    // viewIndex counts only the kept ads; if the second of three fails, the third
                    // gets index 1.
                    adInfo.content.viewIndex = impressions.size();
                    impressions.add(adInfo);
                } catch (AFException e) {
                    if (!isCache())
                        AFGlobal.onExceptionCaught(e);
                } catch (Exception e) {
                    if (!isCache())
                        AFGlobal.onExceptionCaught(new AFException(e));
                }
            }
        }

        // Thrown for cache packets too, whenever no impression survives parsing.
        if (impressions.size() == 0)
            throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
    }

    /**
     * Copies the impression-level fields for every message. Push messages return right after that;
     * other ads also get frame, view, action, test and reward data. Throwing an AFException
     * rejects the impression, and parseJson then skips it.
     */
    public static AdInfo parseImpression(ImpressionJson.Impression impressionJson,String userId, String accessToken) throws AFException {
        AdInfo adInfo = new AdInfo();
        adInfo.setUserId(userId);
        adInfo.impression.accessToken = accessToken;
        adInfo.impression.adImpressionId = Integer.toString(impressionJson.ad_impression.id);
        adInfo.impression.messageType = impressionJson.ad_impression.message_type;
        adInfo.impression.adType = impressionJson.ad_impression.ad_type;
        adInfo.impression.clickUrl = impressionJson.ad_impression.click_url;
        adInfo.impression.isSignInRequired = impressionJson.ad_impression.sign_in_required_flag;
        adInfo.impression.signInUrl = impressionJson.ad_impression.sign_in_url;
        adInfo.impression.adImagePath = impressionJson.ad_impression.image_url;
        adInfo.impression.htmlCode = impressionJson.ad_impression.html_code;
        adInfo.impression.installIdentifier = impressionJson.ad_impression.install_identifier;
        adInfo.impression.isLogicUsed = impressionJson.ad_impression.logic_flag;
        adInfo.impression.disableCache = impressionJson.ad_impression.disable_cache_flag;

        // The id "0" switches test mode on; later the archived-reward check is skipped in test
        // mode.
        adInfo.setTestModeEnabled(adInfo.impression.adImpressionId != null && adInfo.impression.adImpressionId.equals("0"));
        
        if (!adInfo.isPushMessage()) {
            adInfo.frame.bar.height = impressionJson.frame_data.bar_height;
            // The color arrives without a hash, e.g. "FF0000" becomes "#FF0000".
            adInfo.frame.frameColor = "#" + impressionJson.frame_data.frame_color;
            adInfo.frame.bar.title.visible = impressionJson.frame_data.bar_title_image_flag;
            try {
                // The number is used as an index into the enum; an index out of range is swallowed
                // and leaves viewType unchanged.
                adInfo.viewData.viewType = AFGlobal.DEFAULT_VIEW_TYPE.values()[impressionJson.view_data.view_type];
            } catch (Exception e) {}
            adInfo.viewData.autoCloseTimeoutInterval = impressionJson.view_data.auto_close_timer;
            adInfo.viewData.isOverridingCloseMode = impressionJson.view_data.override_close_mode_flag;
            adInfo.viewData.contentSizeTypeIndex = impressionJson.view_data.content_size_type_index;

            if (impressionJson.view_data.clickable_area != null) {
                if (impressionJson.view_data.clickable_area.action != null) {
                    ImpressionJson.Impression.Area area = impressionJson.view_data.clickable_area.action;
                    HashMap<String, Integer> areaMap = new HashMap<String, Integer>();
                    areaMap.put("x", area.x);
                    areaMap.put("y", area.y);
                    areaMap.put("w", area.w);
                    areaMap.put("h", area.h);
                    adInfo.viewData.clickableArea.put("action", areaMap);
                }
                if (impressionJson.view_data.clickable_area.close != null) {
                    ImpressionJson.Impression.Area area = impressionJson.view_data.clickable_area.close;
                    HashMap<String, Integer> areaMap = new HashMap<String, Integer>();
                    areaMap.put("x", area.x);
                    areaMap.put("y", area.y);
                    areaMap.put("w", area.w);
                    areaMap.put("h", area.h);
                    adInfo.viewData.clickableArea.put("close", areaMap);
                }
            }

            if (impressionJson.view_data.close_mode != null) {
                adInfo.viewData.displayCloseButton = impressionJson.view_data.close_mode.display_close_btn_flag;
                adInfo.viewData.canCloseWhenClickedBg = impressionJson.view_data.close_mode.bg_flag;
            }

            // The expiry is relative to the time of parsing, e.g. 3600 gives now plus 3,600,000
            // ms; 0 or less means no expiry date.
            long expireSeconds = impressionJson.ad_impression.expire_seconds;
            if (expireSeconds <= 0)
                adInfo.frame.expireDate = null;
            else {
                long time = new Date().getTime() + (expireSeconds * 1000);
                adInfo.frame.expireDate = new Date(time);
            }

            if (impressionJson.action_data != null) {
                // Only the two item-promotion action types are accepted; any other type rejects
                // the impression.
                if (!impressionJson.action_data.action_type.equals("actual_item_promotion") &&
                        !impressionJson.action_data.action_type.equals("virtual_item_promotion")) {
                    throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
                } else {
                    adInfo.action.type = impressionJson.action_data.action_type;
                    adInfo.action.token = impressionJson.action_data.action_token;
                    adInfo.action.targetPurchase = AFPurchaseManager.getInstance().generatePromotionPurchase(impressionJson);
                    // The impression is rejected when no promotion purchase can be built from its
                    // data.
                    if (adInfo.action.targetPurchase == null)
                        throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);
                }
            }

            if (impressionJson.test_data != null) {
                adInfo.test.testGroupType = impressionJson.test_data.test_group_type_id;
                adInfo.test.testToken = impressionJson.test_data.test_token;

                long tExpireSeconds = impressionJson.test_data.expire_seconds;
                if (tExpireSeconds <= 0)
                    adInfo.test.expireDate = null;
                else {
                    long time = new Date().getTime() + (tExpireSeconds * 1000); // milliseconds
                    adInfo.test.expireDate = new Date(time);
                }

                // control group: remember the purchase, show nothing
                if (adInfo.test.testGroupType == AdInfo.TEST_CONTROL_GROUP) {
                    // The control group still records the purchase item with its test group, token
                    // and expiry, and the throw then keeps the ad from being shown.
                    if (adInfo.action.targetPurchase != null)
                        AFTestPurchaseQueue.getInstance().add(adInfo.action.targetPurchase.getItemId(), adInfo.test.testGroupType, adInfo.test.testToken, adInfo.test.expireDate);

                    throw new AFException(AFExceptionCode.CONTROL_GROUP_REQUEST);
                }
            }
            
            if (impressionJson.reward_data != null) {
                // Preset to LOGIC_NONE; an out-of-range logic or reward index makes the lookup
                // throw, which rejects the impression as not supported.
                adInfo.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.LOGIC_NONE;
                try {
                        adInfo.reward.logicType = AdInfo.REWARD_LOGIC_TYPE.values()[impressionJson.reward_data.reward_logic_type];
                        adInfo.reward.type = AdInfo.REWARD_TYPE.values()[impressionJson.reward_data.reward_type];
                } catch (Exception e) {
                    throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
                }
                adInfo.reward.token = impressionJson.reward_data.token;
                adInfo.reward.expireSeconds = impressionJson.reward_data.expire_seconds;
                adInfo.reward.rewardIdentifier = impressionJson.reward_data.reward_identifier;

                // Enum values past LOGIC_ACTION_CHECK or REWARD are rejected even though the
                // lookup succeeded.
                if ((adInfo.reward.logicType.ordinal() > AdInfo.REWARD_LOGIC_TYPE.LOGIC_ACTION_CHECK.ordinal()) ||
                        (adInfo.reward.type.ordinal() > AdInfo.REWARD_TYPE.REWARD.ordinal())) {
                    throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION);
                }

                if (adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD) {
                    Context context = AFActivityManager.getInstance().getApplicationContext();
                    // A reward already archived outside test mode is finished again and the
                    // impression is rejected as already received.
                    if (AFRewardManager.hasArchivedReward(context, adInfo) && !adInfo.isTestModeEnabled()) {
                        AFRewardManager.finishRewardClaim(context, adInfo.reward.rewardIdentifier);
                        throw new AFException(AFExceptionCode.REWARD_ALREADY_RECEIVED);
                    }
                }

                // Reward ads get an empty install identifier instead of null.
                if(adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD && adInfo.impression.installIdentifier == null){
                    adInfo.impression.installIdentifier = "";
                }

                // The reward items are converted last, after every reward check has passed.
                adInfo.reward.items = AFRewardManager.convertJsonToRewardItem(impressionJson.reward_data.in_app_items);
            }

            // A web view is rejected unless its HTML contains "action/back".
            if (adInfo.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.WEB && (adInfo.impression.htmlCode == null || !adInfo.impression.htmlCode.contains("action/back")))
                throw new AFException(AFExceptionCode.INVALID_ADREQEST_IMPRESSION);

            // The earlier user id is replaced with the profile's current one, and an empty or
            // "null" string is turned into null.
            adInfo.setUserId(AFUserProfile.getInstance().getUserId());

            if (adInfo.getUserId() == null || adInfo.getUserId().length()== 0 || adInfo.getUserId().equals("null")) {
                adInfo.setUserId(null);
            }

        }
        // Push messages reach this line with only the impression fields set.
        return adInfo;
    }

}
