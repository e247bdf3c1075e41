package com.veldetix.sdk.etc;

/**
 * Keeps the phase of its owner and tells a change of phase to onPhaseChanged.
 */
public class AFPhase<Owner, E extends Enum<E>> {
	protected Owner owner;
	private E phase;

	public AFPhase(Owner owner, E initial) {
		this.owner = owner;
		this.phase = initial;
	}

	protected void onPhaseChanged(E prev, E current) {
	}

	public void setPhase(E phase) {
		E prev;
		synchronized (this) {
			prev = this.phase;
			this.phase = phase;
		}
		if (prev != phase) {
			onPhaseChanged(prev, phase);
		}
	}

	public E getPhase() {
		return this.phase;
	}

	public boolean isPhase(E phase) {
		return this.phase == phase;
	}
}
