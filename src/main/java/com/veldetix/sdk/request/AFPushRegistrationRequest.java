/*
 * Sends a push registration packet through the shared packet processor and handles its result.
 * start moves the request into progress and queues the packet with the request's timeout. The
 * inner handler schedules a retry on failure, cancels further registration when the server reports
 * done, and finishes the request in every case.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;

import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFPushRegistrationPacket;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushRegistrationResult;

public class AFPushRegistrationRequest extends AFRequest {

	private AFPushRegistrationPacket pushRegistrationPacket = null;

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.PUSH_REG;
	}

	@Override
	public void start() {
		super.start();

		pushRegistrationPacket = new AFPushRegistrationPacket();
		pushRegistrationPacket.setHttpPacketHandler(new AFPushRegistrationPacketHandler());
		pushRegistrationPacket.setTimeout(getTimeout());

		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		httpPacketProcessor.addPacket(pushRegistrationPacket);
	}

	@SuppressLint("HandlerLeak")
	class AFPushRegistrationPacketHandler extends AFHttpPacketHandler<AFPushRegistrationPacket> {
		@Override
		public void onFinish(AFPushRegistrationPacket packet) {
			AFPushManager pushManager = AFPushManager.getInstance();
			AFPushRegistrationResult result = packet.getAFPushRegistrationResult();

			// A packet error or a fail status both count as failure: the request is marked in
			// error, the retry count raised, and a retry scheduled after the server's delay, or
			// after the default timer when the server gave zero or less.
			if (packet.isError() || result.status == AFPushRegistrationResult.PUSH_REG_STATUS.STATUS_FAIL) {
				AFPushRegistrationRequest.this.error();
				pushManager.increaseRetryCount();
				pushManager.requestRegistrationAfter(result.retryTimerMilliseconds > 0 ?
						result.retryTimerMilliseconds : AFPushRegistrationResult.defaultTimer);
			} else if (result.status == AFPushRegistrationResult.PUSH_REG_STATUS.STATUS_DONE) {
				pushManager.cancelRegistrationRequest();
			}

			// finish comes after error, so whoever handles the FINISHED phase already sees the
			// error status.
			AFPushRegistrationRequest.this.finish();
		}
	}
}
