/*
 * Fetches a reward for a reward impression. start builds a reward packet from the impression's id
 * and tokens and hands it to the shared packet processor's processPacket. Then, still inside
 * start, it marks the request failed if the packet reports an error and finishes it either way.
 * getAdInfo returns null until start has built the packet.
 */
package com.veldetix.sdk.request;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFRewardPacket;
import com.veldetix.sdk.reward.AFRewardManager;

public class AFRewardRequest extends AFRequest{
	private AFRewardManager.RewardImpression rewardImpression = null;
	private AFRewardPacket rewardPacket = null;
	
	public AFRewardRequest(AFRewardManager.RewardImpression rewardImpression) {
		this.rewardImpression = rewardImpression;
	}
	
	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.REWARD;
	}
	
	public AdInfo getAdInfo() {
		return rewardPacket == null ? null : rewardPacket.getAdInfo();
	}
	
	@Override
	public void start() {
		super.start();
		
		rewardPacket = new AFRewardPacket(rewardImpression.adImpressionId, rewardImpression.rewardToken, rewardImpression.testToken);
		rewardPacket.setTimeout(getTimeout());
		
		AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
		packetProcessor.processPacket(rewardPacket);
		
		if (rewardPacket.isError()) {
			error();
		}

		finish();
	}
}
