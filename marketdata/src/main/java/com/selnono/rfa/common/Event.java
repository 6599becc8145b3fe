package com.selnono.rfa.common;

/**
 * The Event interface is the base type for all RFA Events.
 * 
 * @see com.selnono.rfa.common.Handle
 */

public interface Event
{
	/**
	 * An event with an uninitialized type.
	 */

	public static final int UNDEFINED_EVENT = 0;

	/**
	 * This event occurs when a call that was expected to take some time to
	 * complete has finished.
	 * 
	 * @see com.selnono.rfa.common.CompletionEvent
	 */

	public static final int COMPLETION_EVENT = 2;

	/**
	 * This event corresponds to an application's registered timer expiring.
	 * 
	 * @see com.selnono.rfa.common.TimerEvent
	 */

	public static final int TIMER_EVENT = 3;

	/**
	 * This event corresponds to an error in attempting to publish some
	 * information.
	 */

	public static final int PUB_ERROR_EVENT = 106;

	/**
	 * This event represents state changes in a connection.
	 * 
	 * @see com.selnono.rfa.common.ConnectionEvent
	 */

	public static final int CONNECTION_EVENT = 113;

	/**
	 * This event represents the activation of a client session.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMActiveClientSessionPubEvent
	 */

	public static final int OMM_ACTIVE_CLIENT_SESSION_PUB_EVENT = 125;

	/**
	 * This event represents the deactivation of a client session.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMInactiveClientSessionPubEvent
	 */

	public static final int OMM_INACTIVE_CLIENT_SESSION_PUB_EVENT = 126;

	/**
	 * This event represents an OMM item event.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMItemEvent
	 */

	public static final int OMM_ITEM_EVENT = 121;

	/**
	 * This event represents an error in an OMM command.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMCmdErrorEvent
	 */

	public static final int OMM_CMD_ERROR_EVENT = 122;

	/**
	 * This event represents a solicited OMM item event.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMSolicitedItemEvent
	 */

	public static final int OMM_SOLICITED_ITEM_EVENT = 123;

	/**
	 * This event represents an OMM listener event.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMListenerEvent
	 */

	public static final int OMM_LISTENER_EVENT = 124;

	/**
	 * This event represents OMM connection state changes.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMConnectionEvent
	 */

	public static final int OMM_CONNECTION_EVENT = 129;

	/**
	 * This event represents OMM connection statistics.
	 * 
	 * @see com.selnono.rfa.session.omm.OMMConnectionStatsEvent
	 */

	public static final int OMM_CONNECTION_STATS_EVENT = 130;

	/**
	 * Authorization activity.
	 */
	public static final int AUTHORIZATION_EVENT = 401;

	/**
	 * Returns the type of this event as an integer, one of the enumeration values
	 * defined in this class.
	 */
	public int getType();

	/**
	 * Gets the EventQueue, if any, that this event was sent to.
	 */
	public EventQueue getEventQueue();

	/**
	 * Gets the EventSource of this event.
	 */
	public EventSource getEventSource();

	/**
	 * Gets the interest specification, if any, under which this event was
	 * delivered to a client.
	 */
	public InterestSpec getInterestSpec();

	/**
	 * Gets the closure that was set when the interest was registered.
	 */
	public Object getClosure();

	/**
	 * Returns the handle associated with this event.
	 */
	public Handle getHandle();

	/**
	 * Whether the event stream of this event is closed.
	 */
	public boolean isEventStreamClosed();

	/**
	 * Provides the age of the event.
	 */
	public long getEventAge();

	/**
	 * Provides the age of the event in nanoseconds.
	 */
	public long getEventAgeNano();

	/**
	 * Redeclaring toString in an interface adds no obligation, because every implementation
	 * inherits Object.toString. It only lets event types document their own text form here.
	 */
	public String toString();
}
