package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;

/**
 * ConnectionEvent defines the interface from where an application can retrieve
 * the name given to the connection and information associated to the type
 * of connection and its status.
 */
public interface ConnectionEvent extends Event
{
    /**
   	 * Connection types.
   	 */
    public static final ConnectionType RSSL = new ConnectionType("RSSL");
    /**
     * These constants are the only ConnectionType values defined here. ConnectionType has no
     * equals, so comparisons against them work only by identity.
     */
    public static final ConnectionType RSSL_PROV = new ConnectionType("RSSL_PROV");
    public static final ConnectionType RSSL_PROV_CLIENT = new ConnectionType("RSSL_PROV_CLIENT");
    public static final ConnectionType SSLED = new ConnectionType("SSLED");
    public static final ConnectionType SASS3 = new ConnectionType("SASS3");
    public static final ConnectionType TIBRV = new ConnectionType("TIBRV");

    /**
     * ConnectionType defines a type to identify a connection type.
     */   
    public class ConnectionType
    {
    	/**
    	 * Read only by toString. Equality does not use it.
    	 */
    	protected String _desc;    	

    	/**
    	 * Constructor used to create ConnectionType with a String description.
    	 */
    	protected ConnectionType (String description)
    	{
    		// Protected, so new types can come only from subclasses or this package.
    		_desc = description;
    	}
    	
		/**
	     * Returns a descriptive string containing this object's
	     * information.
	     */
		@Override
		public String toString()
		{
			return _desc;
		}
    }

    /**
     * Retrieve the name for this connection.
     * @return Connection name.
     */
    public String getConnectionName();
    
     /**
     * Retrieve the type for this connection.
     * @return ConnectionType for this connection.
     */
    public ConnectionType getConnectionType();

    /**
     * Retrieves the status of a connection.
     * @return ConnectionStatus associated to the Connection Event.
     */
    public ConnectionStatus getConnectionStatus();
}
