/*
 * Reports a click on an ad to the server. start builds an AFClickPacket from the ad's access
 * token, impression ID and test token and queues it on the shared AFHttpPacketProcessor. The
 * handler marks the request as failed on a packet error, and finishes the request on both
 * outcomes.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFClickPacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;

public class AFClickRequest extends AFRequest{

    private AFClickPacket clickPacket = null;
    private AdInfo adInfo = null;

    public AFClickRequest(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.CLICK;
    }

    /**
     * request Click
     */
    @Override
    public void start() {
        super.start();

        // The ad's impression must already hold its access token and ID, since both are read here
        // with no null check.
        String accessToken = this.adInfo.impression.accessToken;
        String impressionId = this.adInfo.impression.adImpressionId;

        this.clickPacket = new AFClickPacket(accessToken, impressionId, this.adInfo.test.testToken);
        this.clickPacket.setHttpPacketHandler(new AFClickPacketHandler());
        this.clickPacket.setTimeout(this.getTimeout());

        AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
        httpPacketProcessor.addPacket(this.clickPacket);
    }

    /**
     * Click Packet Handler
     */
    @SuppressLint("HandlerLeak")
    class AFClickPacketHandler extends AFHttpPacketHandler<AFClickPacket> {
        @Override
        public void onFinish(AFClickPacket packet) {
            if (packet.isError()) {
                // An error is recorded before finishing, so code reacting to finish can see that
                // the click failed.
                AFClickRequest.this.error();
            }
            AFClickRequest.this.finish();
        }
    }
}
