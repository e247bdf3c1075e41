/*
 * Fetches message-box data for a user and message-box type and hands the raw JSON response to a
 * listener. start queues an AFMessageBoxPacket with an inner handler. onFinish passes null on
 * error or the response string on success, then finishes the request. The listener runs on the UI
 * thread when an activity is available, and on the callback's thread otherwise.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFJSONResponseListener;
import com.veldetix.sdk.etc.AFMessageBoxType;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFMessageBoxPacket;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.ArrayList;

public class AFMessageBoxRequest extends AFRequest {

    private String userId;
    private AFMessageBoxType messageBoxType;
    private AFMessageBoxPacket messageBoxPacket = null;
    private AFJSONResponseListener jsonResponseListener;

    public AFMessageBoxRequest( String userId, AFMessageBoxType messageBoxType, AFJSONResponseListener jsonResponseListener ) {
        this.userId = userId;
        this.messageBoxType = messageBoxType;
        this.jsonResponseListener = jsonResponseListener;
    }

    public ArrayList<AdInfo> getImpressions() {
        // Returns null until start has created the packet, so callers must check before using the
        // list.
        return messageBoxPacket != null ? messageBoxPacket.getImpressions() : null;
    }

    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.MESSAGE_BOX;
    }

    @Override
    public void start() {
        super.start();

        // Generate message box packet
        messageBoxPacket = new AFMessageBoxPacket( userId, messageBoxType );

        // Set message box packet response handler
        messageBoxPacket.setHttpPacketHandler( new AFMessageBoxPacketHandler() );

        // Set timeout
        messageBoxPacket.setTimeout( getTimeout() );

        // Add request to packet processor
        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        packetProcessor.addPacket( messageBoxPacket );
    }

    /**
     * Message box packet handler
     */
    @SuppressLint( "HandlerLeak" )
    class AFMessageBoxPacketHandler extends AFHttpPacketHandler<AFMessageBoxPacket> {

        @Override
        public void onFinish( AFMessageBoxPacket packet ) {

            if ( packet.isError() ) {
                // Finish when error
                error();

                // A null JSON string is how the listener learns that the request failed.
                postResponse( null );
            } else {
                String jsonStr = packet.getResponseString();
                postResponse( jsonStr );
            }

            // When the response is posted to the UI thread, finish can run before the listener
            // does.
            finish();
        }

        private void postResponse( final String jsonStr ) {
            final Activity activity = AFActivityManager.getInstance().getActivity();

            // With no current activity there is no UI thread to post to, so the listener is called
            // directly on this thread.
            if ( activity != null ) {
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // The listener is optional: with none set, the request still runs and
                        // finishes, and the response is dropped.
                        if ( jsonResponseListener != null )
                            jsonResponseListener.onJSONResponse( jsonStr );
                    }
                } );
            } else {
                if ( jsonResponseListener != null )
                    jsonResponseListener.onJSONResponse( jsonStr );
            }
        }
    }

}
