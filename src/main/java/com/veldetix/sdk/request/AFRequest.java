/*
 * Each request moves from INITIATED to IN_PROGRESS on start, then to FINISHED on finish, and
 * carries ERROR and CANCELED flags that are only ever added. A phase change is posted as an
 * Android Message to the request handler set at that moment. The message's what is the phase
 * ordinal and its obj the request, and AFRequestHandler decodes it back. Subclasses call
 * super.start first and end with finish, after error when they failed.
 */
package com.veldetix.sdk.request;

import android.os.Message;

import com.veldetix.sdk.etc.AFPhase;
import com.veldetix.sdk.etc.AFStatuses;

import java.util.EnumSet;

/**
 * The base of every request: a phase whose change is sent to the request's handler, and its statuses.
 */
public abstract class AFRequest {

	static class Statuses extends AFStatuses<AFRequest, Statuses.StatusEnum> {

		enum StatusEnum {
			ERROR,
			CANCELED,;
		}

		public Statuses(AFRequest owner) {
			super(owner, EnumSet.noneOf(StatusEnum.class));
		}
		public void error() {
			this.setOn(StatusEnum.ERROR);
		}
		public boolean isError() {
			return this.isOn(StatusEnum.ERROR);
		}
		public void cancel() {
			this.setOn(StatusEnum.CANCELED);
		}
		public boolean isCanceled() {
			return this.isOn(StatusEnum.CANCELED);
		}
	}

	static class Phase extends AFPhase<AFRequest, Phase.PhaseEnum> {

		enum PhaseEnum {
			INITIATED,
			IN_PROGRESS,
			FINISHED,
			;
		}
		public Phase(AFRequest owner) {
			super(owner, PhaseEnum.INITIATED);
		}
		@Override
		protected void onPhaseChanged(PhaseEnum prev, PhaseEnum current) {
			super.onPhaseChanged(prev, current);

			// The handler is read when the change happens, so once cancel has set it to null no
			// message is sent; setting the same phase again sends nothing either, since AFPhase
			// skips unchanged phases.
			AFRequestHandler<?> handler = owner.requestHandler;
			if(handler != null) {
				Message msg = new Message();
				msg.obj = this.owner;
				msg.what = current.ordinal();
				handler.sendMessage(msg); // call on the handler's thread
			}
		}
	}

	private Phase phase = new Phase(this);
	private Statuses statuses = new Statuses(this);
	private long timeout;
	private AFRequestHandler<?> requestHandler = null;

	public abstract AFRequestType getRequestType();

	public void start() {
		this.phase.setPhase(Phase.PhaseEnum.IN_PROGRESS);
	}

	public void finish() {
		this.phase.setPhase(Phase.PhaseEnum.FINISHED);
	}

	public void error() {
		this.statuses.error();
	}

	public void cancel() {
		this.statuses.cancel();
		// Dropping the handler keeps later phase messages, such as FINISHED, from reaching it.
		this.setRequestHandler(null);
	}

	public boolean isCanceled() {
		return this.statuses.isCanceled();
	}

	public boolean isError() {
		return this.statuses.isError();
	}

	public boolean isInProgress() {
		return this.phase.isPhase(Phase.PhaseEnum.IN_PROGRESS);
	}

	public boolean isFinished() {
		return this.phase.isPhase(Phase.PhaseEnum.FINISHED);
	}

	public void setTimeout(long millisecond) {
		// Values below 1 are raised to 1, so 0 or -5 become 1; before any call the timeout is 0.
		this.timeout = Math.max(millisecond, 1);
	}

	public long getTimeout() {
		return this.timeout;
	}

	public void setRequestHandler(AFRequestHandler<?> requestHandler) {
		this.requestHandler = requestHandler;
	}
}
