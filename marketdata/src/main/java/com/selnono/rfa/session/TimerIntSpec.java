package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * TimerIntSpec is a subclass of the <code>InterestSpec</code> class
 * to create an interest in timed event.
 * The timer event can be delivered as a one time only event or
 * a recurring event.
 * <p>
 * The timer interest is based on a number of milli-second delay.
 *
 * @see com.selnono.rfa.common.InterestSpec
 */
public class TimerIntSpec implements InterestSpec
{
	/**
     * Returns the type of interest specification.
     * @return Integer value representing this specification type.
     * @see com.selnono.rfa.session.TimerIntSpec
     */
	public int getInterestSpecType()
	{
		// Type code 150 identifies timer interests. It must stay distinct from the other interest
		// spec codes (124, 125, 127 to 131).
		return 150;
	}

	/**
     * Creates and returns a copy of this object.
     * @return A complete copy of this object.
     */
	public Object clone()
	{
		Object my = null;
		try {
			// If super.clone throws, the exception is swallowed and null is returned.
			my = super.clone();
		} catch (CloneNotSupportedException ex) { }
		return my;
	}
	
  	/**
     * Define the number of millisecond before the timer event occurs.
     * @param delay Milli-second delay for the time event to occurs.
     */
	public void setDelay (long delay)
	{
		// Not validated, so zero or negative delays are stored as given.
		_millisecond = delay;
	}

	/**
     * Adjust the interest in the event to be a one-time delivery
     * vs. a recurrent timed event.
     * @param repeat True to make this timer event recurrent or False for one-time only
     * event.
     */
	public void setRepeating (boolean repeat)
	{
		_repeating = repeat;
	}

	/**
     * Retrieve current timer interest is recurrent or one-time only behavior.
     * @return True if the timer interest is recurrent.
     */
	public boolean isRepeating ()
	{
		return _repeating;
	}

	/**
     * Retrieve current value of the milli-second delay associated to the timer
     * interest.
     * @return Milli-second of the delay.
     */
	public long getDelay ()
	{
		return _millisecond;
	}

	/**
	 * Until set, the timer is one-shot with a delay of 0.
	 */
	private boolean _repeating;
	private long _millisecond;
	
}
