/*
 * Chooses the RIPC connection version for a link. determineClientProtocol reads the start of a
 * client's connect message and maps its version field to one of four protocol objects, or rejects
 * a message that looks like another protocol. nextProtocol steps through the versions from newest
 * to oldest so a listener can try them in turn. protocolString turns a version value into text.
 */
package com.selnono.rfa.internal.rssl.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.Protocol;
import com.selnono.ipc.ProtocolManager;
import com.selnono.ipc.TransportException;
import com.selnono.ipc.TransportMessageKey;

public final class RipcProtocolManager implements ProtocolManager {

    /* Returns the next Protocol that the listener can choose or return null 
       if the listener has selected the last one. */
    public Protocol nextProtocol( Protocol protocol ) {
                    
        // The order is 14, 13, 12, 11, then null. A null argument starts at 14, and version 11 or
        // any other value ends the sequence. Example: a protocol whose connectionVersion() is
        // CONN_VERSION_13 yields a Ripc12Protocol.
        if ( protocol == null )
            return new Ripc14Protocol( this );
        else if ( protocol.connectionVersion() == RipcConstants.CONN_VERSION_14 )
            return new Ripc13Protocol( this );
        else if ( protocol.connectionVersion() == RipcConstants.CONN_VERSION_13 )
            return new Ripc12Protocol( this );
        else if ( protocol.connectionVersion() == RipcConstants.CONN_VERSION_12 )
            return new Ripc11Protocol( this );
        else
            return null;
    }
    
    /* Determines the client desired protocol from the connect message */ 
    public Protocol determineClientProtocol( DataReader msg ) 
        			throws OutOfBoundsException, TransportException {
                    
        // Reads a short, a byte and then the int version field, seven bytes in all. It then puts
        // back the saved position, so the next decoder still sees the message from its start.
        int pos = msg.position();      
        short highWord = msg.readShort();
        byte lowFlags = msg.readByte();
        int connVersion = msg.readInt();
        msg.position( pos );
        
        if ( connVersion == RipcConstants.CONN_VERSION_14 )
            return new Ripc14Protocol( this );
        else if ( connVersion == RipcConstants.CONN_VERSION_13 ) {              
            return new Ripc13Protocol( this );
        }
        else if ( connVersion == RipcConstants.CONN_VERSION_12 )
            return new Ripc12Protocol( this );
        else if ( connVersion == RipcConstants.CONN_VERSION_11 )
            return new Ripc11Protocol( this );
        else if ( ( ( ( connVersion >> 24 ) & 0xFF ) >= 0x10 ) &&
                  ( ( ( connVersion >> 24 ) & 0xFF ) <= 0x12) ) {
            // Check for sipc protocol version
            throw new TransportException( TransportMessageKey.CONNECT_WITH_SIPC.format() ); 
        }
        else if ((highWord == 20559) && 
                (lowFlags == 83) && ((connVersion >> 24 & 0xff) == 84)) {
            // Check for HTTP ("POST" at the start of the message)
            throw new TransportException( TransportMessageKey.CONNECT_WITH_HTTP.format() );
        }
        // A value that no branch above matches yields null, not an exception.
        return null;
    }
    
    /* convert protocol value into string */
    public String protocolString( int protocol ) {
                    
        // Unlike determineClientProtocol, this also covers CONN_VERSION_10. Other values print in
        // decimal, so 7 gives UNKNOWN (7).
        switch ( protocol ) {
            case RipcConstants.CONN_VERSION_10: 
                return "CONN_VERSION_10";
            case RipcConstants.CONN_VERSION_11: 
                return "CONN_VERSION_11";
            case RipcConstants.CONN_VERSION_12: 
                return "CONN_VERSION_12";
            case RipcConstants.CONN_VERSION_13:
                return "CONN_VERSION_13";
            case RipcConstants.CONN_VERSION_14: 
                return "CONN_VERSION_14";
            default: 
                return "UNKNOWN (" + Integer.toString( protocol ) + ")";    
        }
    }
}
