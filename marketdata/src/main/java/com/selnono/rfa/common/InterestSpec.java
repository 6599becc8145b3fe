package com.selnono.rfa.common;

/**
 * An InterestSpec describes the events a client registers for with an
 * EventSource. The EventSource keeps a clone of the specification given at
 * registration.
 * 
 * @see EventSource
 * @see Handle
 */
public interface InterestSpec extends Cloneable
{
	/**
	 * Returns the type of this interest specification.
	 * 
	 * @return a number identifying the kind of interest.
	 */
	public int getInterestSpecType();

	/**
	 * Creates and returns a copy of this interest specification.
	 */
	public Object clone();
}
