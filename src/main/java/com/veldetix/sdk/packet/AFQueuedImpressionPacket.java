/*
 * Sends a caller-built query to the queued-impression endpoint and turns the reply into a list of
 * AdInfo impressions for one user. The constructor fixes the body by appending the delay offset,
 * and onSetBody writes it unchanged. onResponse decodes the reply and calls parseJson, which fills
 * the impressions list and sets the isDone flag that callers read afterwards. Each impression is
 * built inside its own try block, so one with unsupported or already-claimed reward data is
 * dropped without affecting the rest.
 */
package com.veldetix.sdk.packet;

import android.content.Context;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public class AFQueuedImpressionPacket extends AFHttpUrlConnectionPacket {
	private String query			= null;
	private int delayOffset			= 0;
	/**
	 * Read by callers through isDone(). parseJson sets it on its error paths, and onResponse sets
	 * it to true once parseJson returns normally.
	 */
	private boolean isDone			= false;
	/**
	 * The same list is reused across replies. parseJson clears it only when a reply has no error,
	 * so after an error reply it still holds whatever an earlier parse left.
	 */
	private ArrayList<AdInfo> impressions			= new ArrayList<AdInfo>();
	private String userId							= null;
	
	
	public AFQueuedImpressionPacket(String _query, int _delayOffset, String _userId) {
		super(AFHttpPacket.AFHttpMethodType.POST, AFUrl.QUEUED.toString());
		query									= _query;
		delayOffset								= _delayOffset;
		userId									= _userId;
		
		// For example, a query "a=1" with offset 30 becomes "a=1&delay_offset=30". onSetBody
		// writes the query exactly as given, so any encoding has to be done by the caller.
		query									+= "&delay_offset=" + delayOffset;
	}
	
	public ArrayList<AdInfo> getImpressions() {
		return impressions;
	}
	
	public boolean isDone() {
		return isDone;
	}
	
	@Override
	public String getQueryString() { return null; }

	@Override
	public void onSetHeader(HttpURLConnection httpUrlConnection) throws ProtocolException {
		setGeneralHeader(httpUrlConnection);
	}

	@Override
	public void onSetBody(OutputStream outputStream) throws IOException {
		DataOutputStream binaryWrite		= new DataOutputStream(outputStream);
		
	    /***
	     * log (Query String Info)
	     */
		AFLogger.d(this, "[QueryString]\n" + query);
		
		// writeBytes keeps only the low byte of each char of the query.
		binaryWrite.writeBytes(query);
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
		
		parseJson(strResponse);
		
		// Reached only if parseJson returns without throwing, and it then overrides whatever value
		// parseJson left in the flag.
		isDone									= true;
	}
	
	public void parseJson(String strResponse) throws AFException {
		Gson gson									= new Gson();
		
		QueuedImpressionJson json					= gson.fromJson(strResponse, QueuedImpressionJson.class);
		
		// A null parse, which is what Gson gives for an empty body, sets isDone to false before
		// error() runs.
		if(json == null) {
			isDone							= false;
			error();
			
			return;
		}else if( json.error != null) {
			// A negative retry_timer_milliseconds marks the packet done. Zero or a positive value
			// leaves isDone false.
			isDone				= json.error.retry_timer_milliseconds < 0 ? true : false;
			
			error();
			
			return;
		}
		
		impressions.clear();
		
		// A reply without an impressions list is accepted: the list stays empty and nothing
		// further is done.
		if (json.impressions == null)
			return;
		
		for(QueuedImpressionJson.Impression item : json.impressions) {
			// Any exception raised while building one item, whether an AFException or another
			// kind, is swallowed by the catches below. That item is skipped and the loop moves on
			// to the next one.
			try {
				AdInfo adInfo							= new AdInfo();
				adInfo.setUserId(userId);
				
				adInfo.impression.accessToken			= json.auth.access_token;
				adInfo.impression.adImpressionId		= Integer.toString(item.ad_impression.id);
				
				/***
				* 값이 존재할 경우 리워드 정보를 파싱한다.
				*/
				if(item.reward_data != null) {
					// LOGIC_NONE is set first so that logicType still holds a value if the index
					// lookups below fail. The empty catch leaves reward.type as it was.
					adInfo.reward.logicType				= AdInfo.REWARD_LOGIC_TYPE.LOGIC_NONE;
					
					try {
						adInfo.reward.logicType				= AdInfo.REWARD_LOGIC_TYPE.values()[item.reward_data.reward_logic_type];
						adInfo.reward.type					= AdInfo.REWARD_TYPE.values()[item.reward_data.reward_type];
					} catch( Exception e ) {}

					adInfo.reward.token					= item.reward_data.token;
					adInfo.reward.expireSeconds			= item.reward_data.expire_seconds;
					adInfo.reward.rewardIdentifier		= item.reward_data.reward_identifier;
					
					// Logic constants placed after LOGIC_ACTION_CHECK, or type constants placed
					// after REWARD, are rejected. The thrown AFException is caught at the bottom
					// of the loop, so such an impression is left out of the list.
					if( adInfo.reward.logicType.ordinal() > AdInfo.REWARD_LOGIC_TYPE.LOGIC_ACTION_CHECK.ordinal()
					|| adInfo.reward.type.ordinal() > AdInfo.REWARD_TYPE.REWARD.ordinal() ) {
						throw new AFException(AFExceptionCode.NOT_SUPPORTED_IMPRESSION); 
					}
					
					/***
					* 즉시 리워드가 지급되었고 이미 지급한 리워드 정보를 가지고 있을 경우 finishRewardClaim 메서드를 호출하여 리워드 요청을 종료한다.
					*/
					if( adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD ) {
						Context context				= AFActivityManager.getInstance().getApplicationContext();
						
						// In test mode an archived reward does not block the impression.
						if( AFRewardManager.hasArchivedReward(context, adInfo) && !adInfo.isTestModeEnabled() ) {
							AFRewardManager.finishRewardClaim(context, adInfo.reward.rewardIdentifier);
							throw new AFException(AFExceptionCode.REWARD_ALREADY_RECEIVED);
						}
					}
					
					// For an immediate reward with no install identifier, the field is given an
					// empty string so it holds "" rather than null.
					if( adInfo.reward.type == AdInfo.REWARD_TYPE.REWARD && adInfo.impression.installIdentifier == null ) {
						adInfo.impression.installIdentifier	 = "";
					}
						
					adInfo.reward.items					= AFRewardManager.convertJsonToRewardItem(item.reward_data.in_app_items);
				}
				
				impressions.add(adInfo);
			} catch(AFException e) {
				;
			} catch(Exception e) {
				;
			}
		}					
	}
	
	
	/**
	 * Gson mapping of the reply. auth supplies one access token shared by every impression, and
	 * error carries a retry timer next to its type and message. impressions lists ad impression
	 * ids with optional reward data, whose logic and type arrive as indexes into AdInfo's enums.
	 */
	public static class QueuedImpressionJson {
		private Auth auth;
		private Error error;
		public List<Impression> impressions;
		
		public class Impression {
			private AdImpression ad_impression;
			private RewardData reward_data;
			
			public class AdImpression {
				private int id;
			}
			
			public class RewardData {
				private int reward_logic_type;
				private int reward_type;
				private String token;

				private long expire_seconds;
				private String reward_identifier;
				private List<AFImpressionPacket.RewardItemJson> in_app_items;
			}
		}
		
		private class Auth {
			private String  access_token;
		}
		
		private class Error {
			private int type;
			private String message;
			private int retry_timer_milliseconds						= -1;
		}
	}
}
