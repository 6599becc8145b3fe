package com.selnono.rfa.omm;

import com.selnono.rfa.internal.common.RfaConstants;

/**
 * The OMMPool is a factory that is responsible for the allocation and
 * release of OMM objects such as
 * {@link com.selnono.rfa.omm.OMMEncoder OMMEncoder},
 * {@link com.selnono.rfa.omm.OMMMsg  OMMMsg},
 * {@link com.selnono.rfa.omm.OMMAttribInfo OMMAttribInfo},
 * {@link com.selnono.rfa.omm.OMMState OMMState}
 * and {@link com.selnono.rfa.omm.OMMData OMMData}.
 * <p>
 * A pool is created with either the THREAD_SAFE or the SINGLE_THREADED
 * thread model.
 * </p>
 */

public abstract class OMMPool
{
	/**
	 * The factories compare only against SINGLE_THREADED; any other value, 0 or not, selects
	 * THREAD_SAFE.
	 */
	public static int THREAD_SAFE =  0;

	public static int SINGLE_THREADED = 1; 

	/** The protocol version which serves as the default version */
	public static int RWF_MAJOR_VERSION = RfaConstants.DEFAULT_MAJOR_VERSION;
	/**
	 * The default versions come from RfaConstants and are used by create(int).
	 */
	public static int RWF_MINOR_VERSION = RfaConstants.DEFAULT_MINOR_VERSION;

    /** 
     * Acquires an OMMMsg object
     * @return OMMMsg
     */
    public abstract OMMMsg acquireMsg();
    
    /** Acquires an OMMAttribInfo object.  
     * @return OMMAttribInfo
     */
    public abstract OMMAttribInfo acquireAttribInfo();
    
    /** Acquires an OMMState object.  
     * @return OMMState
     */
    public abstract OMMState acquireState();

    /** Acquires an OMMData of the given type for the encoded payload.
     * @param type the dataType for which data will be acquired
     * @param encodedPayload the encoded payload.
     * @return OMMData the acquired data
     */ 
    public abstract OMMData acquireDataFor(short type, byte[] encodedPayload);
    
    /**
     * Same as the two-argument form, but with the composite major and minor version given
     * explicitly.
     */
    public abstract OMMData acquireDataFor(short type, byte[] encodedPayload,
    		byte compMajorVer, byte compMinorVer);
    
    /**
     * Acquires an OMMMsg object for decoding the encoded message.
     * @param encodedMsg the encoded message.
     *
     * @return OMMMsg the acquired message
     */
    public abstract OMMMsg acquireMsgFor(byte[] encodedMsg);

    /**
     * Same as acquireMsgFor(byte[]), but with the composite major and minor version given
     * explicitly.
     */
    public abstract OMMMsg acquireMsgFor(byte[] encodedMsg,
			byte compMajorVer, byte compMinorVer);

    /**
     * Overload that also takes a file name along with the message buffer.
     */
    public abstract OMMMsg acquireMsgFor(byte[] msgBuf, String fileName );

	/**
	 * This method can be used to acquire OMMMsgs from arbitrary positions in a
	 * buffer
	 * 
	 * @param encodedMsg
	 *            the buffer containing the encoded message.
	 * @param position the start position in the buffer
	 * @return OMMMsg the acquired message
	 */
    public abstract OMMMsg acquireMsgFor(byte[] encodedMsg, int position, byte compMajorVer, byte compMinorVer);

    /** Copies an OMMMsg object.
     * @param msg the OMMMsg object to copy.
     * @param copyEncodedPayload if true, encodedPayload also copied.
     * @return OMMMsg the OMMMsg copy.
     */
    public abstract OMMMsg  acquireCopy (OMMMsg msg,
                                                        boolean copyEncodedPayload);
    
    /** Copies an OMMAttribInfo object.
     * @param ai the OMMAttribInfo object to copy.
     * @param copyEncodingBuffer if true, the encoding buffer is also copied.
     * @return OMMAttribInfo the OMMAttribInfo copy.
     */
    public abstract OMMAttribInfo acquireCopy(OMMAttribInfo ai,
															 boolean copyEncodingBuffer);

    /** Copies an OMMData object.
     * @param omap the OMMData object to copy.
     *
     * @return OMMData the OMMData copy.
     */
    public abstract OMMData acquireCopy(OMMData omap);

    /** Acquires an OMMEncoder object.
     * @return OMMEncoder
     */
    public abstract OMMEncoder acquireEncoder();
    
    /** 
     * Release an OMMEncoder back into the pool.
     *
     * @param enc The OMMEncoder to release.
     */
    public abstract void releaseEncoder (OMMEncoder enc);

    /** Releases a OMMMsg back into the Pool.
     * @param msg the OMMMsg to release.
     */
    public abstract void releaseMsg(OMMMsg msg);
    
    /** Releases an OMMAttribInfo back into the pool.
     * @param oa the OMMAttribInfo to release.
     */
    public abstract void releaseAttribInfo(OMMAttribInfo oa);
    
    /** Releases an OMMState back into the Pool.
     * @param os the OMMState to release.
     */
    public abstract void releaseState(OMMState os);

    /** Releases a OMMData back into the pool.
     * @param data the OMMData to release
     */
    public abstract void releaseData(OMMData data);
    
    /** destroy the pool */
    public abstract void destroy();

    /** Factory for the default pool.
     *
     * @return the OMMPool 
     */
    public static final OMMPool create()
    {
    	// All choices for the default pool (name, versions, thread model) are left to OMMPoolInt.
    	return  com.selnono.rfa.internal.rwf.OMMPoolInt.createInt();
    }
    
    /** Factory to create a new OMM pool with the THREAD_SAFE thread model.
     * @param poolName the desired name for the pool.
     * @param compMajorVer the desired major version.
     * @param compMinorVer the desired minor version.
     *
     * @return the OMMPool
     */
    public static final OMMPool create(String poolName, 
    										  										  int compMajorVer, int compMinorVer)
    {
    	// Always builds a thread-safe pool, and passes OMMPoolInt's THREAD_SAFE constant rather
    	// than this class's.
    	return com.selnono.rfa.internal.rwf.OMMPoolInt.createInt(poolName, compMajorVer, compMinorVer, com.selnono.rfa.internal.rwf.OMMPoolInt.THREAD_SAFE); 	
    }

    /** Factory to create an "RWF" pool using a specific Thread Model.
    * Any value other than SINGLE_THREADED is treated as THREAD_SAFE.
    * 
    * @param threadModel The thread model
    * 
    * @return the OMMPool
    */
	public static final OMMPool create( int threadModel )
	{
		// Normalizes the model, so 0, 7 or -1 all become THREAD_SAFE and OMMPoolInt only ever gets
		// one of the two defined models.
		if ( threadModel != SINGLE_THREADED ) {
			threadModel = THREAD_SAFE;
		}
		// The pool is named "RWF" and uses the default versions from RWF_MAJOR_VERSION and
		// RWF_MINOR_VERSION.
		return com.selnono.rfa.internal.rwf.OMMPoolInt.createInt( "RWF", RWF_MAJOR_VERSION, RWF_MINOR_VERSION, threadModel );
	}

    /** Factory to create a new OMM pool using a specific Thread Model.
     * Any value other than SINGLE_THREADED is treated as THREAD_SAFE.
     * @param poolName the desired name for the pool.
     * @param compMajorVer the desired major version.
     * @param compMinorVer the desired minor version.
     * @param threadModel The thread model
     *
     * @return OMMPool
     */
    public static final OMMPool create(String poolName,
            int compMajorVer, 
            int compMinorVer,
            int threadModel)
    {
		// Same normalization: anything other than SINGLE_THREADED becomes THREAD_SAFE before the
		// pool is built.
		if ( threadModel != SINGLE_THREADED ) {
			threadModel = THREAD_SAFE;
		}
    	return com.selnono.rfa.internal.rwf.OMMPoolInt.createInt(poolName, compMajorVer, compMinorVer, threadModel);
    }
}
