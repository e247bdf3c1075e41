/*
 * Callback that receives one reward item per call.
 */
package com.veldetix.sdk.reward;

public interface AFRewardClaimListener {
	
	public void onRewardClaim(AFRewardItem reward);

}
