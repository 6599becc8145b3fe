package com.selnono.rfa.session;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.session.SessionManager;

/**
 * A Session is the set of connections configured under a session name; it
 * creates the event sources through which an application subscribes and
 * publishes.
 * <p>
 * A session is named "namespace::name" as configured under
 * <code>Sessions/name/connectionList</code>; a name without a namespace is in
 * the "_Default" namespace. Each acquire must be matched by one release.
 * 
 * <pre>
 * Session session = Session.acquire(&quot;myNamespace::mySession&quot;);
 * OMMConsumer consumer = (OMMConsumer) session.createEventSource(108, &quot;myConsumer&quot;);
 * ...
 * consumer.destroy();
 * session.release();
 * </pre>
 * 
 * @see EventSource
 */
public abstract class Session
{
	/**
	 * Acquires the session with the given name, creating it on first use.
	 * 
	 * @param name
	 *          the session name, "namespace::name" or "name".
	 * @return the Session, or null if it cannot be created.
	 */
	public static Session acquire(String name)
	{
		return SessionManager.acquire(name, null);
	}

	/**
	 * Acquires the session with the given name, creating it on first use for the
	 * given identity. The identity is ignored when the session already exists.
	 * 
	 * @param name
	 *          the session name, "namespace::name" or "name".
	 * @param identity
	 *          the user identity of a new session.
	 * @return the Session, or null if it cannot be created.
	 */
	public static Session acquire(String name, PrincipalIdentity identity)
	{
		return SessionManager.acquire(name, identity);
	}

	/**
	 * Releases this session. The last release shuts the session and its
	 * connections down.
	 */
	public abstract void release();

	/**
	 * Returns the full name of this session.
	 */
	public abstract String getName();

	/**
	 * Creates an event source of this session.
	 * 
	 * @param sourceType
	 *          type of the event source.
	 * @param sourceName
	 *          name given to the event source.
	 * @return the EventSource, or null for an unknown type.
	 */
	public abstract EventSource createEventSource(int sourceType, String sourceName);

	/**
	 * Creates an event source of this session.
	 * 
	 * @param sourceType
	 *          type of the event source.
	 * @param sourceName
	 *          name given to the event source.
	 * @param option
	 *          an option of the event source type: for an OMM consumer whether it
	 *          uses connections of its own, for an OMM provider whether its
	 *          clients receive completion events.
	 * @return the EventSource, or null for an unknown type.
	 */
	public abstract EventSource createEventSource(int sourceType, String sourceName, boolean option);
}
