/*
 * Keeps one process-wide, reference-counted registry of sessions keyed by their
 * configuration-resolved name, and builds event sources by reflection from a type-id table.
 * acquire creates a session on first use and registers it as a bean, or bumps the count of an
 * existing one. release lowers the count, and at zero it removes the entry, sends a shutdown
 * request to the session and unregisters its beans. finalSessionCleanup should follow release: it
 * uninitializes Context only when no sessions remain and acquire was the one that initialized it.
 * acquire, release, finalSessionCleanup and addEventSourceFactory synchronize on the class, so
 * they share one lock over the static state.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.EventQueueGroupImpl;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.bean.BeanMonitor;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.Session;
import com.selnono.util.IntHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * This class is responsible for
 * 1) keeping track of the unique number of active sessions, via acquire() and release() calls,
 * 2) creates EventSourceImpl on behalf of the Session.
 */

public class SessionManager 
{
    /**
     * Keyed by ComponentName.name() after configuration resolution, so two requested names that
     * resolve to the same component share one SessionImpl.
     */
    protected static HashMap<String, SessionImpl>    _activeSessions = new HashMap<String, SessionImpl>();
    /**
     * Set by acquire when it had to initialize Context itself; finalSessionCleanup reads it so it
     * only undoes an initialization done here.
     */
    protected static boolean                    _initializedContextOnBehalfOfUser = false;
    /**
     * Maps an int type id to the fully qualified name of the class that createEventSource
     * instantiates for it.
     */
    protected static IntHashMap                 _eventSourceTypes = new IntHashMap();

    // Event source type ids mapped to their implementing classes
    static {
        _eventSourceTypes.put(102, "com.selnono.rfa.internal.session.generic.GenericSubscriberImpl");
        _eventSourceTypes.put(105, "com.selnono.rfa.internal.session.generic.GenericPublisherImpl");
        _eventSourceTypes.put(108, "com.selnono.rfa.internal.session.ommc.OMMConsumerImpl");
        _eventSourceTypes.put(107, "com.selnono.rfa.internal.session.ommp.OMMProviderImpl");
        _eventSourceTypes.put(101, "com.selnono.rfa.internal.session.md.MarketDataSubscriberImpl");
        _eventSourceTypes.put(104, "com.selnono.rfa.internal.session.md.MarketDataUnmanagedPublisherImpl");
        _eventSourceTypes.put(106, "com.selnono.rfa.internal.session.md.MarketDataContributorImpl");
    }

    private SessionManager()
    {
    }

    /** Acquires the Session with the specified name and principal identity and increments its acquiredCount.
     * If the Session already exists, the principal identity is ignored,
     * otherwise a new Session is created and registered as an MBean.
     * Returns null if unable to create a new session.
     * @return SessionImpl
     */
    public static synchronized Session acquire(String name, PrincipalIdentity pid)
    {
        // Context is initialized here only when nothing has initialized it yet.
        if (Context.getInitializedCount() == 0) {
            // Initialize the Context on behalf of the user.
            _initializedContextOnBehalfOfUser = true;
            Context.initialize();
        }

        ComponentName sname = null;

        // A name the ComponentName constructor rejects is logged and yields null before any
        // registry or count changes.
        try {
            sname = new ComponentName(name);
        }
        catch (java.lang.RuntimeException e) {
            Object[] args = new Object[2];
            args[0] = name;
            args[1] = e.getMessage();
            Logger.log(LoggerInstances.SESSION,SessionKeys.INIT_SESSION_INSTANTIATION_FAILED, args); // ERROR
            return null;
        }
        // Use the component name resolved by the configuration, if any.
        ComponentName resolved = ContextImpl.configDb().variablePathCheck(sname.namespace(), ComponentPath.SESSIONS, sname.instance());
        // When the configuration resolves the name, the resolved one replaces the parsed one and
        // is used as the registry key.
        if (resolved != null) {
            sname = resolved;
        }

        // An existing session is reused as is; the pid passed in is ignored for it.
        SessionImpl session = _activeSessions.get(sname.name());
        if (session == null) {
            try {
                // If construction or bean registration throws InstantiationException or
                // IllegalArgumentException, the failure is logged and null is returned without
                // touching the registry.
                session = new SessionImpl(sname, pid);
                // Register the just created session as a bean.
                MBeanLoader.getBeanMonitor().registerMBean(session, session.getMBeanObjectName());
            } catch (InstantiationException e) {
                Object[] args = new Object[2];
                args[0] = sname.name();
                args[1] = e.getMessage();
                Logger.log(LoggerInstances.SESSION,SessionKeys.INIT_SESSION_INSTANTIATION_FAILED, args); // ERROR
                return null;
            } catch (IllegalArgumentException e) {
                Object[] args = new Object[2];
                args[0] = sname.name();
                args[1] = e.getMessage();
                Logger.log(LoggerInstances.SESSION,SessionKeys.INIT_SESSION_INSTANTIATION_FAILED, args); // ERROR
                return null;
            }
            // The session enters the registry only after it was built and registered without those
            // exceptions, with its count starting at 1.
            session._acquiredCount = 1;
            _activeSessions.put(sname.name(), session);
        } else {
            // Each further acquire must be matched by a release. For example, two acquires give 2,
            // the first release leaves 1, and the second release reaches 0 and tears the session
            // down.
            session._acquiredCount++;
        }
        return session;
    }

    /** 
     * Decrement the active session count and
     * return remaining acquiredCount
     */
    public static synchronized int release(SessionImpl sessionImpl,
                                           EventQueueImpl eventQueue,
                                           Client client,
                                           Object closure)
    {
        // The count is decremented without a lower bound. Teardown runs only on the exact
        // transition to zero, so a release beyond the matching acquires goes below zero and does
        // not tear down again.
        sessionImpl._acquiredCount--;
        if (sessionImpl._acquiredCount == 0) {
            // The name is removed first, so the next acquire of this name builds a new SessionImpl
            // instead of reviving the one being shut down.
            _activeSessions.remove(sessionImpl.getName());
            // The caller's event queue, client and closure travel with the shutdown request onto
            // the session's request queue.
            ShutdownReqMsg message = new ShutdownReqMsg(1);
            // The outgoing message is logged only while item-message tracing is on for this
            // session.
            if (sessionImpl.getTraceItemMessages()) {
                Logger.log(sessionImpl.loggerInstance(),ConnectionKeys.SENDING_MESSAGE, message);
            }
            message.send(sessionImpl.requestQueue(), eventQueue, client, closure);

            BeanMonitor beanMonitor = MBeanLoader.getBeanMonitor();
            // Two beans are unregistered: the one named for the session's event queue group, then
            // the session's own.
            beanMonitor.unregisterMBean(sessionImpl.getMBeanObjectName((EventQueueGroupImpl)sessionImpl._eventQueueGroup));
            beanMonitor.unregisterMBean(sessionImpl.getMBeanObjectName()); // Unregister self.
        }
        // Returns the remaining count, where zero means the session was removed and shut down.
        return sessionImpl._acquiredCount;
    }

    public static synchronized void finalSessionCleanup()
    {
        if (_activeSessions.isEmpty()  &&  _initializedContextOnBehalfOfUser) {
            Context.uninitialize();
        }
    }

    /**
     * An id with no entry in the table yields null. For example, 108 maps to the OMMConsumerImpl
     * class name, which is then loaded and constructed.
     */
    public static EventSourceImpl createEventSource(int type, String name, boolean option,
                                                    StandardPrincipalIdentity pid, SessionImpl session)
    {
        String eventSourceClass = (String)_eventSourceTypes.get(type);
        if (eventSourceClass == null)
            return null;
        return createEventSource(eventSourceClass,name,option,pid,session);
    }

    /**
     * The class needs a public constructor taking (String, boolean, StandardPrincipalIdentity,
     * SessionImpl), since getConstructor finds only public ones. A missing class or constructor,
     * an access failure, or an exception thrown by the constructor is swallowed and yields null. A
     * class that is not an EventSourceImpl fails at the cast with an uncaught ClassCastException.
     */
    private static EventSourceImpl createEventSource(String eventSourceClass, String name, boolean option,
                                                    StandardPrincipalIdentity pid, SessionImpl session)
    {
        try {
            Class clazz =  Class.forName(eventSourceClass);
            EventSourceImpl eventSource = null;

            Constructor ctor = clazz.getConstructor(new Class[] { String.class,
                                                                  Boolean.TYPE,
                                                                  StandardPrincipalIdentity.class,
                                                                  SessionImpl.class });
            // The boxed Boolean is unboxed by reflection to match the primitive boolean parameter.
            eventSource = (EventSourceImpl)ctor.newInstance(new Object[] { name,
                                                                           new Boolean(option),
                                                                           pid,
                                                                           session });

            return eventSource;
        } catch (NoSuchMethodException e) {
            return null;                
        } catch (InstantiationException e) {
            return null;                
        } catch (IllegalAccessException e) {
            return null;                
        } catch (InvocationTargetException e) {
            return null;                
        } catch (ClassNotFoundException cnfe) {
            return null;                
        }
    }

    /**
     * Registers or replaces the class used for type; the built-in ids are 101, 102, 104 to 108.
     */
    public static synchronized void addEventSourceFactory(int type, String eventSourceClass)
    {
        // A new id adds a type, and an existing id is overwritten. Either way, the change applies
        // only to event sources created after this call.
        _eventSourceTypes.put(type,eventSourceClass);
    }
}
