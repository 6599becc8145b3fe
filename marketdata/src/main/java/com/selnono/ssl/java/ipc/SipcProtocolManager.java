package com.selnono.ssl.java.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.Protocol;
import com.selnono.ipc.ProtocolManager;

/**
 *  <p>Selects the Sipc protocol version to use for a connection
 *  and returns the matching Protocol objects.</p>
 *
 */
public final class SipcProtocolManager implements ProtocolManager {

	public SipcProtocolManager() {}

    /* (non-Javadoc)
     * @see com.selnono.ipc.ProtocolManager#nextProtocol(com.selnono.ipc.Protocol)
     */
    public Protocol nextProtocol(Protocol current) {

        // Fallback order: 4.7 first, then 4.5.1, then null to stop.
        Protocol protocol = null;

        // Returns the next protocol to try
        // or otherwise NULL if unsupported.
        if( current == null ) {
            // Assume latest version by default.
            protocol = new Sipc47Protocol();
        } else {
        	// Sipc451Protocol reports 0x10, which falls to default and ends the fallback.
        	switch( current.connectionVersion() )
            {
            case SipcConstants.CONNECTION_VERSION_47:
                protocol = new Sipc451Protocol();
            	break;
            default:
            	protocol = null;
            }
        }
        return protocol;
    }

	/* (non-Javadoc)
	 * @see com.selnono.ipc.ProtocolManager#determineClientProtocol(com.selnono.io.DataReader)
	 */
	public Protocol determineClientProtocol(DataReader inBuf) throws OutOfBoundsException {
		// The client sends its connection version first, so read it
		// from the buffer.

		// Get the connection version we need to setup.
		Protocol protocol = null;
		// Consumes the 4-byte version, so later decoding starts after it. Unknown versions,
		// including CONNECTION_VERSION_46, yield null.
		int clientVersion = inBuf.readInt();
		switch( clientVersion )
		{
			case SipcConstants.CONNECTION_VERSION_451:
				protocol = new Sipc451Protocol();
				break;
			case SipcConstants.CONNECTION_VERSION_47:
				protocol = new Sipc47Protocol();
				break;
		}

		return protocol;
	}

	/**
	 * @see com.selnono.ipc.ProtocolManager#protocolString(int)
	 */
	public String protocolString( int version )
	{
		// Includes CONNECTION_VERSION_46 even though no Protocol is created for it.
		switch(version)
		{
		case SipcConstants.CONNECTION_VERSION_451:
			return "CONNECTION_VERSION_451";
		case SipcConstants.CONNECTION_VERSION_46:
			return "CONNECTION_VERSION_46";
		case SipcConstants.CONNECTION_VERSION_47:
			return "CONNECTION_VERSION_47";
		default:
			return "UNKNOWN (" + Integer.toString(version) + ")";
		}
	}

}
