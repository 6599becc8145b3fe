package com.selnono.rfa.session.omm;

import com.selnono.rfa.session.event.ConnectionEvent;

import java.util.List;

/**
 * OMMConnectionEvent defines the interface from where an application can retrieve
 * information associated to an OMM connection.
 */
public interface OMMConnectionEvent extends ConnectionEvent
{
    /**
     * Retrieve the name of the connected host.
     * @return Name of the host to which RFA connected.
     */
    public String getConnectedHostName();
    
    /**
     * Retrieve the port to which RFA connected.
     * @return Port to which RFA connected.
     */
    public String getConnectedPort();
    
    /**
     * Retrieve the version of the connected to component.
     * @return Version of the component or host to which the connection is established.    
     */
    public List<String> getConnectedComponentVersion();
   
    /**
     * Retrieve the IP address of the receive connection.
     * @return IP address of the receive connection.
     */
    public String getConnectedRecvAddress();
    
    /**
     * Retrieve the network port for the receive connection.
     * @return Network port for the receive connection.
     */
    public String getConnectedRecvPort();

    /**
     * Retrieve the IP address of the send connection.
     * @return IP address of the send connection.
     */
    public String getConnectedSendAddress();
    
    /**
     * Retrieve the network port for the send connection.
     * @return Network port for the send connection.
     */
    public String getConnectedSendPort();

    /**
     * Retrieve the network port for unicast connection.
     * @return Network port for the unicast connection.
     */
    public String getConnectedUnicastPort();
}
