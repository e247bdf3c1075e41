/*
 * Sends the push token it was built with in one push-run packet through the shared packet
 * processor. start moves the request into progress, then queues the packet with the request's
 * timeout. The inner handler marks the request in error when the packet failed and finishes it in
 * every case, which passes the FINISHED phase to the request's handler; there is no retry.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPushRunPacket;
import com.veldetix.sdk.push.AFPushManager;

public class AFPushRunRequest extends AFRequest {

    private AFPushRunPacket pushRunPacket = null;
    private AFPushManager.AFPushToken pushToken = null;

    public AFPushRunRequest(AFPushManager.AFPushToken pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.PUSH_RUN;
    }

    @Override
    public void start() {
        super.start();

        this.pushRunPacket = new AFPushRunPacket(this.pushToken);
        this.pushRunPacket.setHttpPacketHandler(new AFPushRunPacketHandler());
        this.pushRunPacket.setTimeout(this.getTimeout());

        AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
        httpPacketProcessor.addPacket(this.pushRunPacket);
    }

    @SuppressLint("HandlerLeak")
    class AFPushRunPacketHandler extends AFHttpPacketHandler<AFPushRunPacket> {
        @Override
        public void onFinish(AFPushRunPacket packet) {
            // Only a packet error is checked; the response body is not read here.
            if (packet.isError()) {
                AFPushRunRequest.this.error();
            }
            AFPushRunRequest.this.finish();
        }
    }
}
