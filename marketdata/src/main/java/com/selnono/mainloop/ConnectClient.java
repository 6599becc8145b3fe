package com.selnono.mainloop;

import com.selnono.io.DataReader;

/**
 * The layer that a Session calls back with connection results and incoming data. It is passed to
 * Session.connect(). The byte-count setters add n to running totals rather than replacing them.
 */
public interface ConnectClient {
	
	/**
	 * Dispatch connection established to interested layer.
	 * 
	 *@param session contains information regarding connection.
	 */
	void connectDispatch(Session session) throws DispatchException;
	
	/**
	 * Dispatch on disconnect.
	 * 
	 * @param session contains information regarding connection.
	 * @param state is the state of connection, either normal or problem
	 * @param str more details
	 */
	void disconnectDispatch(Session session, String state, String str);
	
	/**
	 * Dispatch incoming data to layer.
	 * 
	 * @param session contains info on low level connection.
	 * @param reader is buffered data from network.
	 * @throws DispatchException
	 */
	void readDispatch(Session session, DataReader reader) throws DispatchException;
	
	/**
	 * Dispatch incoming data to layer.
	 * 
	 * @param session contains info on low level connection.
	 * @param reader is buffered data from network.
	 * @throws DispatchException
	 */
	void readDispatchHTTP(Session session, DataReader reader) throws DispatchException;
	

	/**
	 * Tell whether this client is connected
	 *
	 * @return true of the connection is established.
	 */
	boolean isConnected();
	
	
	/**
	 * 
	 * @param n add n to the number of bytes read on the connection.
	 */
	void setBytesRead(long n);

	
	/**
	 * 
	 * @param n add n to the number of bytes written on the connection.
	 */
	void setBytesWritten(long n);
	
	
	
}
