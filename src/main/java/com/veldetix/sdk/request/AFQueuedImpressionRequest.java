/*
 * Runs its packet inline: start hands it to processPacket and reads its error and impressions
 * right after, unlike the push requests, which queue a packet and wait for a handler. For each
 * reward-campaign impression it records a reward impression. It checks that impression at once
 * when the reward needs no logic check and the impression belongs to the current user. finish is
 * reached on both the error and the success path.
 */
package com.veldetix.sdk.request;

import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFQueuedImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.view.AFActivityManager;

/**
 * Sends again an impression request that was stored after a connection error.
 */
public class AFQueuedImpressionRequest extends AFRequest {
	private String query = null;
	private int delayOffset = 0;
	private String userId = null;
	private AFQueuedImpressionPacket queuedPacket = null;

	public AFQueuedImpressionRequest(String query, int delayOffset, String userId) {
		this.query = query;
		this.delayOffset = delayOffset;
		this.userId = userId;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.QUEUE_IMPRESSION;
	}

	/**
	 * False until start has created the packet; afterwards it reflects the packet's own done
	 * state.
	 */
	public boolean isDone() {
		return queuedPacket != null && queuedPacket.isDone();
	}

	@Override
	public void start() {
		super.start();

		queuedPacket = new AFQueuedImpressionPacket(query, delayOffset, userId);
		queuedPacket.setTimeout(getTimeout());

		AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
		packetProcessor.processPacket(queuedPacket);

		if (queuedPacket.isError()) {
			error();
		} else {
			Context context = AFActivityManager.getInstance().getApplicationContext();
			for (AdInfo adInfo : queuedPacket.getImpressions()) {
				if (adInfo != null && adInfo.isRewardCampaign()) {
					AFRewardManager.RewardImpression rewardImpression = AFRewardManager.addRewardImpressionAdInfo(context, adInfo);
					String currentUserId = AFUserProfile.getInstance().getUserId();
					// A null current id is compared as the text "null" against the impression's
					// user id.
					if (currentUserId == null) {
						currentUserId = "null";
					}
					// Impressions of another user, or with a checked logic type, are stored but
					// not checked now.
					if (adInfo.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_NO_CHECK &&
							adInfo.getUserId().compareTo(currentUserId) == 0) {
						AFRewardManager.checkRewardImpression(context, rewardImpression);
					}
				}
			}
		}

		finish();
	}
}
