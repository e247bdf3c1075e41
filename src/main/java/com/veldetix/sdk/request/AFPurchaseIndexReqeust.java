/*
 * Fetches a purchase index synchronously. start processes the packet inline on the calling thread,
 * flags an error on failure and finishes; the getters then read the index and retry delay from the
 * packet.
 */
package com.veldetix.sdk.request;

import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPurchaseIndexPacket;

public class AFPurchaseIndexReqeust extends AFRequest {
    
    private AFPurchaseIndexPacket packet;

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.PURCHASE_INDEX;
    }

    @Override
    public void start() {
        super.start();

        packet = new AFPurchaseIndexPacket();
        packet.setTimeout( getTimeout() );

        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        // processPacket runs inline, so start does not return until the packet is done and isError
        // can be read right away.
        packetProcessor.processPacket( packet );

        if ( packet.isError() ) {
            // Finish when error
            error();
        }

        finish();
    }
    
    /**
     * Reads from the packet, so start must have run first.
     */
    public int getPurchaseIndex() {
        return packet.getPurchaseIndex();
    }

    public long getRetryTimerMilliseconds() {
        return packet.getRetryTimerMilliseconds();
    }
}
