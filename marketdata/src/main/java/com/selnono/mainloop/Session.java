package com.selnono.mainloop;

import com.selnono.io.DataWriter;

import java.io.IOException;

/**
 * A connection driven by a MainLoop. It is made by the MainLoop factory methods, or by a listening
 * ServerSession for each accepted peer.
 */
public interface Session {

	/**
	 * Have class perform it's initialization.
	 */
	void initialize();
	
	/**
	 *  Initialize the buffer system used by the Session. All buffer sizing
	 *  parameters are dynamic and can be arbitrarily large. The
	 *  session allocates tuffers as needed to accomodate all demands.
	 * 
	 * @param numInBuf is number of large buffers for large data.
	 * @param inBufSize is minimum size of large buffer.
	 * @param numOutBuf is minimum number of out buffers.
	 * @param outBufSize is minimum size to efficiently handle small RV messages.
	 */
	void initBuffers(
		int numInBuf,
		int inBufSize,
		int numOutBuf,
		int outBufSize); 
	
	/**
	 * Perform an asynchronous connection.  Connection occurs in background, typically.
	 * The session will call back the client when connected.
	 * 
	 * @param connectClient is layer to call back to upon connection results and
	 * to call back when data arrives.
	 */
	void connect(ConnectClient connectClient);

	void disconnect(String msg);
	
	/**
	 * The writer is obtained for len bytes and then passed to write().
	 */
	DataWriter getWriter(int len) throws IOException;
	
	void write(DataWriter writer) throws IOException;
	
	String getRemoteHost();
	
	void updateReaderWriters(byte readers, byte writers);

	boolean isUpdatedReaderWriter();
	
	void sendPing();
	
	void setSessionID(int id);
	int getSessionID();
}
