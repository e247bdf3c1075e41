/*
 * Reports the display of one message-box impression. start builds an AFDisplayPacket from the
 * impression ID and the profile's user ID, with an empty access token, zero timings and no test
 * token, then queues it on the shared processor. Its handler flags an error when the packet failed
 * and finishes the request in either case.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.packet.AFDisplayPacket;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;

public class AFMessageBoxDisplayRequest extends AFRequest {

    String impressionId;
    AFDisplayPacket displayPacket = null;
    
    public AFMessageBoxDisplayRequest( int impressionId ) {
        // The ID is stored as decimal text, so 42 becomes "42", and is passed to the packet in
        // that form.
        this.impressionId = Integer.toString( impressionId );
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.DISPLAY;
    }
    
    @Override
    public void start() {
        super.start();
        
        String accessToken = "";
        String impressionId = this.impressionId;
        long impressionResponseTime = 0;
        long imageDownloadTime = 0;
        String testToken = null;
        // The user ID is read when start runs, not when the request is constructed.
        String userId = AFUserProfile.getInstance().getUserId();
        
        // Generate display packet
        displayPacket = new AFDisplayPacket( accessToken, impressionId, impressionResponseTime, imageDownloadTime, testToken, userId );
        displayPacket.setHttpPacketHandler( new AFMessageBoxDisplayPacketHandler() );
        displayPacket.setTimeout( getTimeout() );
 
        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        packetProcessor.addPacket( displayPacket );
    }

    /**
     * AFDisplayPacket response handler
     */
    @SuppressLint( "HandlerLeak" )
    class AFMessageBoxDisplayPacketHandler extends AFHttpPacketHandler<AFDisplayPacket> {
        @Override
        public void onFinish( AFDisplayPacket packet ) {
            if ( packet.isError() ) {
                error();
            }
            
            // finish runs on both success and failure, so the request always ends once the packet
            // returns.
            finish();
        }
    }

}
