package com.selnono.rfa.internal.connection;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.res.ConnectionKeys;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for connection managers which have a static pool of active
 * connections
 */
public class ConnectionManager 
{
    // active connections list, indexed by name
    protected static HashMap<String, List<ConnectionImpl> > _activeConnections = new HashMap<String, List<ConnectionImpl> >();
    /**
     * Maps a lower-case connectionType to an implementation class name. Keys must be lower case,
     * since lookups use the lower-cased configured value.
     */
    private static Map<String, String>       _connectionClassMap   = new TreeMap<String, String>();
    /**
     * Applied to each connection as it is created. Connections that already exist keep the value
     * they were given.
     */
    private static boolean _isFailover;
    
    // Connections we know about...
    static {
    	_connectionClassMap.put("sass3", "com.selnono.rfa.internal.connection.sass3.Sass3Connection");
		_connectionClassMap.put("rv", "com.selnono.rfa.internal.connection.tibrv.TIBRVConnection");
		_connectionClassMap.put("ssl", "com.selnono.rfa.internal.connection.ssl.SSLConnection");
		_connectionClassMap.put("rssl", "com.selnono.rfa.internal.connection.rssl.RSSLConnection");
		_connectionClassMap.put("rssl_prov", "com.selnono.rfa.internal.connection.rsslp.RSSLChannelSessionServer");
		_connectionClassMap.put("rssl_niprov", "com.selnono.rfa.internal.connection.rsslnip.RSSLNonInteractiveProvClientConnection");
		// Three connection types share one implementation class.
		_connectionClassMap.put("rssl_cprov", "com.selnono.rfa.internal.connection.rsslnip.RSSLNonInteractiveProvClientConnection");
		_connectionClassMap.put("rssl_mcast_niprov", "com.selnono.rfa.internal.connection.rsslnip.RSSLNonInteractiveProvClientConnection");
		_connectionClassMap.put("rssl_mcast_cons", "com.selnono.rfa.internal.connection.rssl.mcast.MCastConnection");
    }

	public ConnectionManager() {
	}

    /** 
     * Acquire a connection by name. The connection may be new or pre-existing.
     * If group is null, the connection is shared through the pool of active
     * connections; otherwise an existing connection is only reused from the
     * given connections map.
     * @param name The connection name
     * @param identity Principal identification information
     * @param group Event queue group passed to a newly created connection. 
     * @param loop The MainLoop to dispatch on.
     * @param connections Connections that may be reused when group is not null
     * @exception InstantiationException
     * @return The connection.
     */
    @SuppressWarnings("deprecation")
	public synchronized static ConnectionImpl acquire(ComponentName name, PrincipalIdentity identity, EventQueueGroup group, MainLoop loop, Map<ConnectionImpl, ?> connections)
        throws InstantiationException 
    {
        ConnectionImpl conn = null;

        // Look for a fully instantiated Connection
        List<ConnectionImpl> list = null;
        // Only connections acquired without a group are pooled in _activeConnections.
        boolean shared = (group == null);
        if (shared) { 
            list = _activeConnections.get(name.name());
            if (list != null) {
                Iterator<ConnectionImpl> it = list.iterator();
                while(it.hasNext()) {
                    conn = it.next();
                    // The first pooled connection that supports the identity is reused. Otherwise
                    // a new one is appended to the same list, so several connections can share one
                    // name.
                    if (conn.supports(identity)) {
                        // Found one 
                        conn._acquiredCount++;
                        return conn;
                    }
                }
            }
        } else if (connections != null){
            for (ConnectionImpl c : connections.keySet())
            {
            	// Grouped connections are matched by name only within the caller's map, and new
            	// ones are never added to the shared pool.
            	if (c.getName().equals(name.name())) // finds connections with the same name as the connection being instantiated...
            	{
            		if(c.supports(identity))
            		{
            		conn = c;
            		conn._acquiredCount++;
                    return conn;
            		}
            	}
            }
        }

        // Look for a connection implementation class
        String connType;
        try {
            // The type is resolved only after no existing connection could be reused.
            connType = getConnectionType(name);
        } catch (NoSuchFieldException ex) {
            throw new InstantiationException(ex.getMessage());
        }

        // Instantiate a new connection
        conn = createConnection(connType, name, identity, group, loop);

        // Register with RFA bean monitor
     	MBeanLoader.getBeanMonitor().registerMBean(conn, conn.getMBeanObjectName());
          
        // Initialize reference count
        conn._acquiredCount = 1;

        if (shared) {
            if (list == null) {
                list = new LinkedList<ConnectionImpl>();
                _activeConnections.put(name.name(), list);
            }
            list.add(conn);
        }

        return conn;
    }

    /** 
     * Type-SAFE instantiation using constructor
     * @param connType The connection type
     * @param name The connection name
     * @param identity Principal identification information
     * @param group Event queue group used to initialize the connection. 
     * @param loop The MainLoop to dispatch on.
     * @exception InstantiationException
     * @return The connection implementation
     */
    protected static ConnectionImpl createConnection(String connType, 
                                                    ComponentName name, 
                                                    PrincipalIdentity identity,
                                                    EventQueueGroup group,
                                                    MainLoop loop)
        throws InstantiationException 
    {
        String   conimp = _connectionClassMap.get(connType);
        if (conimp == null) {
            throw new InstantiationException("Invalid connectionType \"" + connType + " \" defined for " + name.name());
        }

        try 
        {
        	Class cl = Class.forName(conimp);
        	Class<?>[] argsType = { ComponentName.class, PrincipalIdentity.class,
        			MainLoop.class };
        	// Each implementation needs a public constructor taking (ComponentName,
        	// PrincipalIdentity, MainLoop).
        	Constructor ctor = cl.getConstructor(argsType);
        	ConnectionImpl conn = (ConnectionImpl)ctor.newInstance( 
        			name, identity, loop);
        	// Failover is set before init, so init already sees it.
        	conn.setFailover(_isFailover);
        	conn.init(group);
        	return conn;

        } catch (Exception ex) {
            // Constructor failures arrive wrapped, so the message reports the underlying cause
            // instead.
            Throwable t = ex;
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException iex = (InvocationTargetException)ex;
                t = iex.getTargetException();
            }
            throw new InstantiationException("createConnection for " + conimp + 
                                             " failed: " + t.toString());
        }
    }

    /**
     * Decrements the reference count and returns what remains. At zero the connection leaves the
     * pool, is sent a shutdown request, and its bean is unregistered.
     */
    public synchronized static int release(
            ConnectionImpl conn, 
            EventQueueImpl eventQueue, 
            Client client, 
            Object closure) {
    	
    	conn._acquiredCount--;
		if (conn._acquiredCount == 0) {
			
			List<ConnectionImpl> list = _activeConnections.get(conn.getName());
            if (list != null) {
                list.remove(conn);
                // An empty list is removed, so the next acquire starts a new one.
                if (list.isEmpty()) {
                    _activeConnections.remove(conn.getName());
                }
            }
            
			// shut down the connection
            ShutdownReqMsg msg = new ShutdownReqMsg(ShutdownReqMsg.CONNECTION);
            if (conn.getTraceItemMessages()) 
                Logger.log(conn.loggerInstance(), ConnectionKeys.SENDING_MESSAGE, msg);       
            msg.send(conn.requestQueue(), 
                     eventQueue, 
                     client, 
                     closure);
            
            // Unregister Bean
    	    MBeanLoader.getBeanMonitor().unregisterMBean(conn.getMBeanObjectName());
		}
		return conn._acquiredCount; 
	}
  
    /**
     * entitlementCapability
     * @param name The connection name
     * @return the EntitlementCapability
     */
    public static int entitlementCapability(ComponentName name)
        throws NoSuchFieldException
    {
        // The result is a bit mask: 1 for CBE and 2 for SBE subscription. For example, ssl with
        // both enabled gives 3, rv gives at most 2, and any other type gives 0.
        int cbeCapability = 1;
        int sbeSubCapability = 2;
        int capability = 0;
        String connType = getConnectionType(name);
        if (connType.equals("ssl") || connType.equals("sass3")) {
            if (ContextImpl.configDb().variable(name, ComponentPath.CONNECTIONS, ConnectionConfigKeys.dacs_CbeEnabled)) {
                capability += cbeCapability;
            }
            if (ContextImpl.configDb().variable(name, ComponentPath.CONNECTIONS, ConnectionConfigKeys.dacs_SbeSubEnabled)) {
                capability += sbeSubCapability;
            }    
        } else if (connType.equals("rv")) {
            if (ContextImpl.configDb().variable(name, ComponentPath.CONNECTIONS, ConnectionConfigKeys.dacs_SbeSubEnabled)) {
                capability += sbeSubCapability;
            }    
        }
        return capability;
    }

    /**
     * requiresLogin
     * @param name The connection name
     * @return true if the Connection class requires the involvement of a
     *              Login instance
     */
    public static boolean requiresLogin(ComponentName name)
    {
        // Calls the class's static no-argument requiresLogin. Any failure, such as an unknown type
        // or a missing method, yields false.
        try {
            Method   method;
            String   connType = getConnectionType(name);
            Class cl = Class.forName(_connectionClassMap.get(connType));
            method = cl.getMethod("requiresLogin",(Class[])null);
            return ((Boolean)method.invoke(null,(Object[])null)).booleanValue();
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * supportsRole
     * @param name The connection name
     * @param role The Session Role
     * @return true if the Connection class supports the specified Session Role
     */
    public static boolean supportsRole(ComponentName name, int role)
    {
        // Calls the class's static supportsRole(int). Any failure yields false.
        try {
            Method   method;
            Object[] args = { new Integer(role) };
            String   connType = getConnectionType(name);
            Class cl = Class.forName(_connectionClassMap.get(connType));
            method = cl.getMethod("supportsRole",new Class[] { int.class } );
            return ((Boolean)method.invoke(null,args)).booleanValue();
        }
        catch (Exception ex) {
        }
        return false;
    }

    protected static String getConnectionType(ComponentName name)
        throws NoSuchFieldException {
        // look for a connection type
        try {
            // Lower-cased so that "RSSL" and "rssl" select the same class.
            return ContextImpl.configDb().variable(name, ComponentPath.CONNECTIONS, ConnectionConfigKeys.connectionType).toLowerCase();
        } catch (NoSuchFieldException ex) {
        	throw new NoSuchFieldException(ex.getMessage() + " not defined for " + name.name());
        }
    }
    
    /**
     * Add a Connection Factory
     * @param connectionName The connection type name
     * @param factory The implementing class name
     */
    public static synchronized void addConnectionFactory(String connectionName, String factory)
    {
    	// A later entry for the same name replaces an earlier one, including the built-in entries.
    	_connectionClassMap.put(connectionName.toLowerCase(), factory);
    }

	public static synchronized void setFailover(boolean failover) {
		_isFailover = failover;
	}
    
	

}
