/*
 * Opens a session with the server. start builds a session packet that carries this request's
 * timeout and queues it on the shared packet processor without waiting for it. Completion arrives
 * through the inner handler's onFinish, which marks the request failed if the packet errored and
 * then finishes it either way.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFSessionPacket;

public class AFSessionRequest extends AFRequest {

	private AFSessionPacket sessionPacket = null;
	
	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.SESSION;
	}
	
	@Override
	public void start() {
		super.start();
		
		sessionPacket = new AFSessionPacket();
		sessionPacket.setHttpPacketHandler(new AFSessionPacketHandler());
		sessionPacket.setTimeout(getTimeout());
		
		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(sessionPacket);
	}
	
	@SuppressLint("HandlerLeak")
	class AFSessionPacketHandler extends AFHttpPacketHandler<AFSessionPacket> {
		@Override
		public void onFinish(AFSessionPacket packet) {
			
			if (packet.isError()) {
				AFSessionRequest.this.error();
			}
			
			AFSessionRequest.this.finish();
		}
	}
}
