/*
 * SDK error codes, each pairing a numeric code with a message template. Some templates take
 * String.format arguments (%d, %s), and some are empty.
 */
package com.veldetix.sdk.etc;

public enum AFExceptionCode {
	UNKNOWN_ERROR          (-1, "Unknown Error"),
	NO_APIKEY               (1, "No API Key set to VeldeTix"),
	NO_ACTIVITY             (2, "No Activity set to VeldeTix"),
	NO_INTERNET_CONNECTION  (3, "No Internet Connection"),
	NO_DEVICE_ID            (4, ""),
	NO_NETWORK_STATUS       (5, ""),
	INVALID_ADREQEST_IMPRESSION (6, "We're sorry, but something went wrong. /impression"),
	INVALID_ADREQEST_IMAGE      (7, "We're sorry, but something went wrong. /image"),
	INVALID_ADREQEST_DISPLAYED  (8, "We're sorry, but something went wrong. /displayed"),
	INVALID_ADREQEST_CLICKED    (9, "We're sorry, but something went wrong. /clicked"),
	AD_TIMEOUT                  (10, "Request Timed Out (%d msec)"),
	NO_APP_VERSION              (11, "No app version in manifest.xml"),
	INVALID_SESSION_REQUEST     (12, "We're sorry, but something went wrong. /session"),
	INVALID_ADREQEST_ACTIVE     (13, "We're sorry, but something went wrong. /active"),
    AD_IMPRESSION_EXPIRED       (14, "This AD is expired"),
    INVALID_PUSH_RUN_REQUEST    (15, "We're sorry, but something went wrong. /push_notification"),
    UNKNOWN_REQUEST_TYPE        (16, ""),
    UNKNOWN_VIEW_TYPE           (17, ""),
	NO_IMAGE_SIZE_TYPE_INDEX    (18, "No matched view for ImageSizeIndex=%d"),
	INVALID_ADREQUEST_REWARDED  (19, "We're sorry, but something went wrong. /rewarded"),
	INVALID_REWARD_APP_INSTALLED  (20, "Advertizing app is already installed in this device"),
	NOT_SUPPORTED_IMPRESSION    (21, "Campaign is matched, but this campaign is not allowed to display on this SDK version"),
	INVALID_PUSH_REGISTRATION_REQUEST (22, "We're sorry, but something went wrong. /push_notification/register"),
	INVALID_PURCHASE_REQUEST(23, "We're sorry, but something went wrong. /purchases"),
	INVALID_PURCHASE_INDEX_REQUEST(24, "We're sorry, but something went wrong. /purchases/index"),
	INVALID_AFPURCHASE(25, "AFPurchase is invalid (%s)."),
	REWARD_ALREADY_RECEIVED(26, "This device already received the reward item of matched campaign. Please use checkRewardItems() and AFRewardItemListener to get the item(s)"),
	CONTROL_GROUP_REQUEST(27, "This message is now shown to users becuase of A/B Test option"),
	INVALID_USER_SIGN_IN_REQUEST(28, "We're sorry, but something went wrong. /app_user/sign_in"),
    INVALID_TOKEN(29, "This token is not valid.")
	
	;
	
    /**
     * Numeric code returned by getType; the values are distinct across all constants.
     */
    private int code;
    private String message;
    AFExceptionCode(int code, String message){
        this.code = code;
        this.message = message;
    }

    public int getType(){
        return this.code;
    }
    
    /**
     * Formats the template with the given arguments and returns the raw template if formatting
     * throws. E.g. AD_TIMEOUT.getMessage(5000) gives "Request Timed Out (5000 msec)", while
     * AD_TIMEOUT.getMessage() lacks the %d argument and returns the template unchanged. Templates
     * without specifiers ignore extra arguments.
     */
    public String getMessage(Object... args){
    	String ret = message;
    	try{
    		ret = String.format(message, args);
    	}
    	catch(Exception e){   
    		// skip this trouble.
    	}
    	return ret;
    }
}
