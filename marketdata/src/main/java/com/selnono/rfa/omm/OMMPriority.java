package com.selnono.rfa.omm;

import com.selnono.rfa.internal.rwf.RwfPriority;

/**
 * This OMMPriority class contains the priority information, a priority class
 * and a count.
 */
public abstract class OMMPriority implements Comparable<Object> {
	/** The default priority: class 1, count 1. */
	public static final OMMPriority DEFAULT = create((byte) 1, 1);

	protected byte _priorityClass;

	/** The PriorityClass of this OMM Priority. */
	public abstract byte getPriorityClass();

	protected int _count;

	/** The PriorityCount of this OMM Priority. */
	public abstract int getCount();

	@Override
	public boolean equals(Object compare) {
		if (compare instanceof OMMPriority) {
			OMMPriority other = (OMMPriority) compare;
			// Equality uses both class and count, matching the cases where compareTo returns 0.
			return getPriorityClass() == other.getPriorityClass() && getCount() == other.getCount();
		}
		return false;
	}

	/** The hash code for this OMMPriority */
	public int hashCode() {
		// Class goes in the high bits and count is added: class 1, count 1 gives 65537. Equal
		// priorities always hash alike.
		return ((int) getPriorityClass() << 16) + getCount();
	}

	@Override
	public int compareTo(Object other) {
		// A non-OMMPriority argument throws ClassCastException, and null throws
		// NullPointerException.
		OMMPriority otherPriority = (OMMPriority) other;

		// Sorts by class first and uses count only to break ties; the lower value sorts first.
		if (getPriorityClass() < otherPriority.getPriorityClass()) {
			return -1;
		}

		if (getPriorityClass() > otherPriority.getPriorityClass()) {
			return 1;
		}

		if (getCount() < otherPriority.getCount()) {
			return -1;
		}

		if (getCount() > otherPriority.getCount()) {
			return 1;
		}

		return 0;
	}

	@Override
	public String toString() {
		// Reads the protected fields, not the getters, so subclasses must fill _priorityClass and
		// _count for the output to match.
		return "{ " + _priorityClass + " " + _count + " }";
	}
	
	/**
	 * Factory method for OMMPriority.
	 * 
	 * @param priorityClass
	 *            The priority class of this OMMPriority.
	 * @param priorityCount
	 *            The priority count of this OMMPriority.
	 */
	public static OMMPriority create(byte priorityClass, int priorityCount) {
		return RwfPriority.createInternal(priorityClass, priorityCount);
	}
}
