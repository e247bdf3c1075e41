/*
 * Sends the "active" check for an impression that an AFImpressionRequest has already fetched,
 * reusing that request's access token and impression packet. start disables caching on both, then
 * queues an AFActivePacket on the shared AFHttpPacketProcessor. When the reply says the impression
 * is active, the request just finishes. Otherwise it copies the logic and cache flags back to the
 * impression request, registers reward impressions, and loads ad contents on the processor's
 * executor. A connection error re-queues the impression query through AFRequestManager before the
 * request is marked failed.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFActivePacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

public class AFActiveRequest extends AFRequest {

    private AFActivePacket activePacket = null;
    private AFImpressionRequest impressionRequest = null;
    /**
     * Taken from the impression request once, in the constructor; setImpressionRequest replaces
     * only the request, so the handler keeps using this packet.
     */
    private AFImpressionPacket impressionPacket = null;

    public void setImpressionRequest(final AFImpressionRequest impressionRequest) {
        this.impressionRequest = impressionRequest;
    }

    public AFActiveRequest(final AFImpressionRequest impressionRequest) {
        this.impressionRequest = impressionRequest;
        this.impressionPacket = impressionRequest.getImpressionPacket();
    }

    public AFImpressionRequest getImpressionRequest() {
        return this.impressionRequest;
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.ACTIVE;
    }

    @Override
    public void start() {
        super.start();

        String accessToken = this.impressionRequest.getAdInfo().impression.accessToken;

        // Both the request and its packet are switched off caching before the check is sent.
        this.impressionRequest.setCache(false);
        this.impressionPacket.setCache(false);

        // Built from the impression request's current packet, while the handler reads the packet
        // saved by the constructor.
        this.activePacket = new AFActivePacket(accessToken, this.impressionRequest.getImpressionPacket());
        this.activePacket.setHttpPacketHandler(new AFActivePacketHandler());
        this.activePacket.setTimeout(this.getTimeout());

        AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
        httpPacketProcessor.addPacket(this.activePacket);
    }


    @SuppressLint("HandlerLeak")
    class AFActivePacketHandler extends AFHttpPacketHandler<AFActivePacket> {
        @Override
        public void onFinish(AFActivePacket packet) {
            if (packet.isError()) {
                // Only connection failures are re-queued, using the impression's event index,
                // query string and user ID so it can be retried later; other errors just fail.
                if (packet.isConnectionError()) {
                    AFRequestManager.getInstance().queueImpressionRequest(AFActiveRequest.this.impressionRequest.getEventIndex(),
                            AFActiveRequest.this.impressionPacket.getQueryString(), AFActiveRequest.this.impressionRequest.getUserId());
                }
                AFActiveRequest.this.error();
                AFActiveRequest.this.finish();
            } else {
                boolean impressionActive = packet.isActive();

                // An impression that is not active needs its contents loaded; an active one
                // finishes at once (the else branch).
                if (!impressionActive) {
                    AFActiveRequest.this.impressionRequest.setLogicUsed(AFActiveRequest.this.impressionPacket.isLogicUsed());
                    AFActiveRequest.this.impressionRequest.setDisableCache(AFActiveRequest.this.impressionPacket.isDisableCache());
                    Context context = AFActivityManager.getInstance().getApplicationContext();
                    for (AdInfo adInfo : AFActiveRequest.this.impressionPacket.getImpressions()) {
                        if (adInfo != null && adInfo.isRewardCampaign()) {
                            AFRewardManager.RewardImpression rewardImpression = AFRewardManager.addRewardImpressionAdInfo(context, adInfo);
                            String currentUserId = AFUserProfile.getInstance().getUserId();
                            // compareTo throws on a null argument, so a missing user ID becomes
                            // the string "null" and then matches only ads whose user ID is also
                            // "null".
                            if (currentUserId == null) {
                                currentUserId = "null";
                            }
                            // Only rewards with LOGIC_NO_CHECK that belong to the current user are
                            // checked right away; other reward impressions are only registered.
                            if (adInfo.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_NO_CHECK &&
                                    adInfo.getUserId().compareTo(currentUserId) == 0) {
                                AFRewardManager.checkRewardImpression(context, rewardImpression);
                            }
                        }
                    }
                    // Content loading runs on the packet processor's executor, not in this
                    // handler, passing this request so requestContents can report back to it.
                    AFHttpPacketProcessor.getInstance().getExecutorService().execute(new Runnable(){
                        @Override
                        public void run() {
                            AFImpressionRequest.requestContents(AFActiveRequest.this, AFActiveRequest.this.impressionPacket.getImpressions(), false);
                        }

                    });
                    // The content task is already submitted, so this does not stop it; a canceled
                    // request is just finished here instead of waiting.
                    if (AFActiveRequest.this.isCanceled()) {
                        AFLogger.d(this, "[Load AD Content Skipped]");
                        AFActiveRequest.this.finish();
                    }
                } else {
                    AFActiveRequest.this.finish();
                }
            }
        }
    }
}
