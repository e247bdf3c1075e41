/*
 * Reports one purchase synchronously. The constructor stores the purchase, its index, the valid
 * purchase date and a delay offset. start builds an AFPurchasePacket from those values and
 * processes it on the calling thread, then flags an error on failure and finishes. Afterwards the
 * getters read the index and retry delay held by the packet.
 */
package com.veldetix.sdk.request;

import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPurchasePacket;

import java.util.Date;

public class AFPurchaseReqeust extends AFRequest {
    
    private AFPurchasePacket packet = null;
    private AFPurchase purchase;
    private int purchaseIndex;
    private Date validPurchasedDate;
    private long delayOffset;

    public AFPurchaseReqeust(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate, long delayOffset) {
        this.purchase = purchase;
        this.purchaseIndex = purchaseIndex;
        this.validPurchasedDate = validPurchasedDate;
        this.delayOffset = delayOffset;
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.PURCHASE;
    }
    
    @Override
    public void start() {
        super.start();

        // Generate purchase packet
        packet = new AFPurchasePacket( purchase, purchaseIndex, validPurchasedDate, delayOffset);

        // Set timeout
        packet.setTimeout( getTimeout() );

        // Process packet
        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        // processPacket runs inline, so start blocks its caller until the packet is done.
        packetProcessor.processPacket( packet );

        if ( packet.isError() ) {
            // Finish when error
            error();
        }

        // finish runs on success and failure alike.
        finish();
    }
    
    /**
     * The packet field is null until start runs, so call this only after start.
     */
    public int getPurchaseIndex() {
        return packet.getPurchaseIndex();
    }

    public long getRetryTimerMilliseconds() {
        return packet.getRetryTimerMilliseconds();
    }
}
