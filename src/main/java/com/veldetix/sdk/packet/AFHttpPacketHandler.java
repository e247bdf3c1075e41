/*
 * Receives phase messages from packets on the handler's thread, turns the ordinal back into a
 * phase, and calls onFinish with the packet only when the phase is FINISHED; an ordinal outside
 * the enum is logged and dropped.
 */
package com.veldetix.sdk.packet;

import android.os.Handler;
import android.os.Message;

import com.veldetix.sdk.util.AFLogger;

public abstract class AFHttpPacketHandler<PacketType extends AFHttpPacket> extends Handler {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		AFHttpPacket.Phase.PhaseEnum phase = null;
		try {
			phase = AFHttpPacket.Phase.PhaseEnum.values()[msg.what];
		} catch (Exception e) {
			// ordinal out of range
			AFLogger.e(this, "[Unknown Phase Ordinal] " + msg.what + " - " + msg.obj);
			return;
		}

		@SuppressWarnings("unchecked")
		PacketType packet = (PacketType)msg.obj;
		switch (phase) {	
		case FINISHED: onFinish(packet); break;
		default: break;
		}
	}
	public abstract void onFinish(PacketType packet);
}
