package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Event;

/**
 * OMMConnectionStatsEvent defines the interface through which
 * an application can retrieve information about bytes written and 
 * bytes read on a connection.
 *
 * @see com.selnono.rfa.common.Event
 */
public interface OMMConnectionStatsEvent extends Event
{
    /**
     * Retrieve the name of this connection.
     * @return Name of the connection for which the stats are being obtained.
     */
    public String getConnectionName();
    
    /**
     * Retrieve the number of bytes written on this connection.
     * @return Number of bytes written on this connection.
     */
    public long getBytesWritten();
    
    /**
     * Retrieve the number of bytes read on this connection.
     * @return Number of bytes read on this connection.
     */
    public long getBytesRead();

}
