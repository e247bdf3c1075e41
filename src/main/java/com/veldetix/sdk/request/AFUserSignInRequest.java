/*
 * Signs the user in with the server. start creates a sign-in packet with this request's timeout
 * and queues it on the shared packet processor, returning at once. The inner handler's onFinish
 * later ends the request: it first marks an error if the packet failed, then calls finish in every
 * case.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFUserSignInPacket;

public class AFUserSignInRequest extends AFRequest {
	
	private AFUserSignInPacket userSignInPacket = null;

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.USER_SIGN_IN;
	}

	@Override
	public void start() {
		super.start();
		
		userSignInPacket = new AFUserSignInPacket();
		userSignInPacket.setHttpPacketHandler(new AFUserSignInPacketHandler());
		userSignInPacket.setTimeout(getTimeout());
		
		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(userSignInPacket);
	}
	
	@SuppressLint("HandlerLeak")
	class AFUserSignInPacketHandler extends AFHttpPacketHandler<AFUserSignInPacket> {
		@Override
		public void onFinish(AFUserSignInPacket packet) {
			if (packet.isError()) {
				AFUserSignInRequest.this.error();
			}
			AFUserSignInRequest.this.finish();
		}
	}

}
