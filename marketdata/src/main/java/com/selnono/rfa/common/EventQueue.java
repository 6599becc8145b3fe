package com.selnono.rfa.common;

import com.selnono.rfa.internal.common.EventQueueInt;

/**
 * An EventQueue is a Dispatchable to which event sources send events.
 * 
 * <p>
 * An application may use a single event queue, or create and use different
 * event queues for different purposes.
 * 
 * <pre>
 * EventQueue myEQ = EventQueue.create("My Q");
 * 		while( !done ) {
 * 			myEQ.dispatch( 1000 );
 * 		}
 * </pre>
 * 
 * @see Dispatchable
 */
public abstract class EventQueue implements Dispatchable
{
	/**
	 * Set once by the constructor and returned unchanged by getDispatchableName. It is null if the
	 * queue was created with a null name.
	 */
	protected String _name;

	/**
	 * Creates an EventQueue with the given name.
	 * 
	 * @param name
	 *          used to identify the EventQueue.
	 * @return EventQueue if successfully created.
	 */
	public static EventQueue create(String name)
	{
		// EventQueue is abstract, so callers always get the concrete queue built by EventQueueInt.
		return EventQueueInt.create(name);
	}

	/**
	 * Creates an EventQueue with the given name.
	 * 
	 * @param name
	 *          used to identify the EventQueue.
	 * @param rfaDispatching
	 *          whether to use RFA managed thread dispatching.
	 * @return EventQueue if successfully created.
	 */
	public static EventQueue create(String name, boolean rfaDispatching)
	{
		// Same as create(name), but the caller chooses whether RFA managed thread dispatching is
		// used.
		return EventQueueInt.create(name, rfaDispatching);
	}

	/**
	 * Returns EventQueue's current size.
	 */
	public abstract int getEventQueueCurrentSize();

	/**
	 * Returns EventQueue's configured maximum depth.
	 */
	public abstract int getEventQueueMaxDepth();

	/**
	 * Sets EventQueue's configured maximum depth.
	 */
	public abstract void setEventQueueMaxDepth(int newMaxDepth);

	/**
	 * Sets EventQueue's lowThreshold and highThreshold properties.
	 */
	public abstract void setEventQueueThreshold(int lowThreshold, int highThreshold);

	/**
	 * Returns EventQueue's lowThreshold.
	 */
	public abstract int getEventQueueLowThreshold();

	/**
	 * Returns EventQueue's highThreshold.
	 */
	public abstract int getEventQueueHighThreshold();

	/**
	 * Resets the EventQueue.
	 */
	public abstract void resetEventQueue();

	/**
	 * Destroys the EventQueue.
	 */
	abstract public void destroy();

	/**
	 * {@inheritDoc}
	 */
	public String getDispatchableName()
	{
		return _name;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract boolean isActive();

	/**
	 * Protected so that applications obtain queues only through the create factories.
	 */
	protected EventQueue(String name)
	{
		_name = name;
	}

}
