package com.dortevan.rssl.transport;

/**
 * Return codes shared by the transport calls. SUCCESS is 0, and every code except
 * CHAN_INIT_IN_PROGRESS is negative. A retVal < 0 test therefore separates failures and conditions
 * from success, while CHAN_INIT_IN_PROGRESS (2) must be compared for directly. The values are not
 * contiguous, so they cannot index a table.
 */
public class RsslTransportReturnCodes
{
	/**
	 * Function detected write congestion.
	 */
	public static final int CONGESTION_DETECTED = -63;
	/**
	 * Function detected that the client is not reading the traffic sent fast enough.  
	 **/
	public static final int SLOW_READER = -62;
	/**
	 * Function detected that one or more packets were dropped and has recovered.  
	 * Application may have detected a gap at the next message it processes.
	 */
	public static final int PACKET_GAP_DETECTED = -61;
	/**
	 * Reader is too slow.
	 */
	public static final int READER_TOO_SLOW = -50;
	/**
	 * Supplied buffer is too small.
	 **/
	public static final int BUFFER_TOO_SMALL = -21;
	/** Specified operation would block or is currently in progress on a pending Read.
	 * **/
	public static final int READ_IN_PROGRESS = -15;
	/** A new connection negotiation was followed in a pending reconnection attempt.
	 * Usually no user intervention is required. **/
	public static final int READ_FD_CHANGE = -14;
	/** A ping/pong message needs to be handled by the developer **/
	public static final int READ_PING = -13;
	/** Specified operation would block on a pending Read (no data available) **/
	public static final int READ_WOULD_BLOCK = -11;
	/** Output is queued.  Flush should be called later  **/
	public static final int WRITE_CALL_AGAIN = -10;
	/** Internal operation blocked.  Flush called during write failed **/
	public static final int WRITE_FLUSH_FAILED = -9;
	/** No buffers left.  Call later or use larger buffer **/
	public static final int BUFFER_NO_BUFFERS = -4;
	/** The transport is not initialized, or already uninitialized **/
	public static final int INIT_NOT_INITIALIZED = -3;
	/** Channel initialization was refused.  **/
	public static final int CHAN_INIT_REFUSED = -2;
	/** Function failed.  Provides additional system error information, in form of platform 
	 * independent error code and text **/
	public static final int FAILURE = -1;
	/** Function succeeded or end of data  **/
	public static final int SUCCESS = 0;
	/** Channel initialization is in progress.  More processing required. */  
	public static final int CHAN_INIT_IN_PROGRESS = 2;
}
