/*
 * Android Handler that turns a request's phase message back into a phase and calls onFinish with
 * the request only for FINISHED; other phases are ignored.
 */
package com.veldetix.sdk.request;

import android.os.Handler;
import android.os.Message;

import com.veldetix.sdk.util.AFLogger;

public abstract class AFRequestHandler<T extends AFRequest> extends Handler {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		AFRequest.Phase.PhaseEnum phase = null;
		try {
			// A what outside the enum's range throws here, so the message is logged and dropped.
			phase = AFRequest.Phase.PhaseEnum.values()[msg.what];
		} catch (Exception e) {
			// ordinal out of range
			AFLogger.e(this, "[Unknown Phase Ordinal] " + msg.what + " - " + msg.obj);
			return;
		}

		@SuppressWarnings("unchecked")
		T request = (T)msg.obj;
		switch (phase) {
		case FINISHED: onFinish(request); break;
		default: break;
		}
	}
	public abstract void onFinish(T request);
}
