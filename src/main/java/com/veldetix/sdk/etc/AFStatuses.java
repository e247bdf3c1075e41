/*
 * Tracks a set of flags for an owner; flags can only be added, and reset restores the set given at
 * construction.
 */
package com.veldetix.sdk.etc;

import java.util.EnumSet;

/**
 * Keeps the statuses of its owner that are on.
 */
public class AFStatuses<Owner, E extends Enum<E>> {
	protected Owner owner;
	private EnumSet<E> statuses;
	private EnumSet<E> initial;

	public AFStatuses(Owner owner, EnumSet<E> statuses) {
		this.owner = owner;
		this.initial = statuses.clone();
		// setOn adds to the very set passed in until reset swaps in a copy of initial.
		this.statuses = statuses;
	}

	public synchronized void setOn(E status) {
		this.statuses.add(status);
	}

	public synchronized boolean isOn(E status) {
		return this.statuses.contains(status);
	}

	public synchronized void reset() {
		this.statuses = this.initial.clone();
	}
}
