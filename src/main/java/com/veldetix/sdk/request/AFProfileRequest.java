package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFProfilePacket;

/**
 * AFProfileRequest
 * 
 * Issue profile request
 */
public class AFProfileRequest extends AFRequest {

    /**
     * Null until start() runs.
     */
    private AFProfilePacket profilePacket = null;

    /**
     * Get request type
     */
    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.PROFILE;
    }

    /**
     * Start profile request
     */
    @Override
    public void start() {
        super.start();

        // Generate profile packet
        profilePacket = new AFProfilePacket();

        // Set profile packet response handler
        profilePacket.setHttpPacketHandler( new AFProfilePacketHandler() );

        // Set timeout
        profilePacket.setTimeout( getTimeout() );

        // Add request to packet processor
        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        packetProcessor.addPacket( profilePacket );
    }

    /**
     * AFProfilePacket response handler
     */
    @SuppressLint( "HandlerLeak" )
    class AFProfilePacketHandler extends AFHttpPacketHandler<AFProfilePacket> {

        @Override
        public void onFinish( AFProfilePacket packet ) {
            // finish() runs on both outcomes; error() only flags the failure first.
            if ( packet.isError() ) {
                // Finish when error
                error();
            }

            finish();
        }

    }

}
