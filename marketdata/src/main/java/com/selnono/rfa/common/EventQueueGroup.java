package com.selnono.rfa.common;

import com.selnono.rfa.internal.common.EventQueueGroupImpl;

/**
 * An EventQueueGroup is a Dispatchable made of several EventQueues. Each
 * dispatch call dispatches one event from one of its queues; the queues are
 * chosen by their priority and by the group's algorithm.
 * <p>
 * A queue that belongs to a group is dispatched only through the group.
 * 
 * <pre>
 * EventQueueGroup group = EventQueueGroup.create(&quot;My Group&quot;);
 * group.addEventQueue(myEQ, EventQueueGroup.HIGH);
 * while( !done ) {
 * 	group.dispatch( 1000 );
 * }
 * </pre>
 * 
 * @see EventQueue
 * @see Dispatchable
 */
public abstract class EventQueueGroup implements Dispatchable
{
	/**
	 * Priority of a queue within its group. The constants below are the only values and are
	 * compared by identity.
	 */
	public static class QueuePriority
	{
		protected String _name;

		protected QueuePriority(String name)
		{
			_name = name;
		}

		public String toString()
		{
			return _name;
		}
	}

	/**
	 * Order in which a group looks at its queues of the different priorities. The constants below
	 * are the only values and are compared by identity.
	 */
	public static class AlgorithmType
	{
		protected String _name;

		protected AlgorithmType(String name)
		{
			_name = name;
		}

		public String toString()
		{
			return _name;
		}
	}

	/**
	 * Highest priority; LOW is the lowest.
	 */
	public static final QueuePriority HIGH = new QueuePriority("HIGH");

	public static final QueuePriority NORMAL = new QueuePriority("NORMAL");

	public static final QueuePriority LOW = new QueuePriority("LOW");

	/**
	 * The default algorithm: the priority looked at first changes from call to call, so that the
	 * high queues go first most often but the normal and low queues are not starved.
	 */
	public static final AlgorithmType ABACAB = new AlgorithmType("ABACAB");

	/**
	 * Always looks at the high queues first, then the normal ones, then the low ones.
	 */
	public static final AlgorithmType HIGH_TO_LOW = new AlgorithmType("HIGH_TO_LOW");

	/**
	 * Set once by the constructor and returned by getDispatchableName.
	 */
	protected String _name;

	/**
	 * Creates an EventQueueGroup with the given name.
	 * 
	 * @param name
	 *          used to identify the EventQueueGroup.
	 * @return EventQueueGroup
	 */
	public static EventQueueGroup create(String name)
	{
		return new EventQueueGroupImpl(name);
	}

	/**
	 * Adds an EventQueue to this group. A queue already in the group is left as it is.
	 * 
	 * @param queue
	 *          the EventQueue to add.
	 * @param priority
	 *          HIGH, NORMAL or LOW.
	 */
	public abstract void addEventQueue(EventQueue queue, QueuePriority priority);

	/**
	 * Removes an EventQueue from this group; afterwards it is dispatched on its own again.
	 * 
	 * @param queue
	 *          the EventQueue to remove.
	 */
	public abstract void removeEventQueue(EventQueue queue);

	/**
	 * Sets the order in which the queues of the different priorities are looked at.
	 * 
	 * @param type
	 *          ABACAB or HIGH_TO_LOW.
	 */
	public abstract void setAlgorithm(AlgorithmType type);

	/**
	 * {@inheritDoc}
	 */
	public String getDispatchableName()
	{
		return _name;
	}

	/**
	 * Protected so that applications obtain groups only through create.
	 */
	protected EventQueueGroup(String name)
	{
		_name = name;
	}
}
