package com.veldetix.sdk.request;

import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFQueuedImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.view.AFActivityManager;

/**
 * Sends again an impression request that was stored after a connection error.
 */
public class AFQueuedImpressionRequest extends AFRequest {
	private String query = null;
	private int delayOffset = 0;
	private String userId = null;
	private AFQueuedImpressionPacket queuedPacket = null;

	public AFQueuedImpressionRequest(String query, int delayOffset, String userId) {
		this.query = query;
		this.delayOffset = delayOffset;
		this.userId = userId;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.QUEUE_IMPRESSION;
	}

	public boolean isDone() {
		return queuedPacket != null && queuedPacket.isDone();
	}

	@Override
	public void start() {
		super.start();

		queuedPacket = new AFQueuedImpressionPacket(query, delayOffset, userId);
		queuedPacket.setTimeout(getTimeout());

		AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
		packetProcessor.processPacket(queuedPacket);

		if (queuedPacket.isError()) {
			error();
		} else {
			AFRewardManager.addRewardImpressions(AFActivityManager.getInstance().getApplicationContext(), queuedPacket.getImpressions());
		}

		finish();
	}
}
