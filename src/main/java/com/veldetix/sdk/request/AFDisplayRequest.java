/*
 * Reports that an impression's ad was displayed. start reads the token, impression ID, test token
 * and user ID from the impression request's AdInfo, along with its request and image download
 * timings, then queues an AFDisplayPacket on the shared AFHttpPacketProcessor. The handler records
 * an error when the packet fails and finishes the request on both outcomes.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.packet.AFDisplayPacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;

public class AFDisplayRequest extends AFRequest {

    private AFDisplayPacket displayPacket = null;
    private AFImpressionRequest impressionRequest = null;

    public AFDisplayRequest(AFImpressionRequest impressionRequest) {
        this.impressionRequest = impressionRequest;
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.DISPLAY;
    }

    @Override
    public void start() {
        super.start();

        String accessToken = this.impressionRequest.getAdInfo().impression.accessToken;
        String impressionId = this.impressionRequest.getAdInfo().impression.adImpressionId;
        // The timings come from the impression request, so this request must be started only after
        // that request has recorded them.
        long impressionResponseTime = this.impressionRequest.getImpressionRequestTime();
        long imageDownloadTime = this.impressionRequest.getImageDownloadTime();
        String testToken = this.impressionRequest.getAdInfo().test.testToken;
        String userId = this.impressionRequest.getAdInfo().getUserId();

        // Argument order matters here: both timings are longs, and swapping them would still
        // compile.
        this.displayPacket = new AFDisplayPacket(accessToken, impressionId, impressionResponseTime, imageDownloadTime, testToken, userId);
        this.displayPacket.setHttpPacketHandler(new AFDisplayPacketHandler());
        this.displayPacket.setTimeout(this.getTimeout());

        AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
        httpPacketProcessor.addPacket(this.displayPacket);
    }

    @SuppressLint("HandlerLeak")
    class AFDisplayPacketHandler extends AFHttpPacketHandler<AFDisplayPacket> {
        @Override
        public void onFinish(AFDisplayPacket packet) {
            if (packet.isError()) {
                // A failed display report is only marked as an error here; nothing in this class
                // retries it.
                AFDisplayRequest.this.error();
            }
            AFDisplayRequest.this.finish();
        }
    }
}
