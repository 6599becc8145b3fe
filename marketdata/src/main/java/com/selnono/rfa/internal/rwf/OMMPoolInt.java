/*
 * Declares the abstract pool that hands out and takes back pooled RWF objects: parsed, override
 * and copied messages, attrib info, state and byte arrays. Its static factory methods are the only
 * code here that builds RwfPool instances. Each new pool is registered as an MBean and added to a
 * shared synchronized set. A static initializer registers an "RWF" context package whose cleanup
 * destroys every pool in that set. Subclasses supply the matching acquire and release methods.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class OMMPoolInt extends OMMPool
{
	// synchronized set so pools can be deleted on context destruction
    protected static Set<RwfPool> Pools = Collections.synchronizedSet( new HashSet<RwfPool>() );

    public static final int POOL_LIMIT = 20000;

    // RWF pool register
    // poses for RWF as the 'context'
    static ContextPackage RWFPkg = null;
    static {
        // do not register the package if it already exists
        if (ContextImpl.hasPackage("RWF") == false) {
            // The version string is the major and minor RWF constants joined with a dot.
            String ver = RWF_MAJOR_VERSION + "." + RWF_MINOR_VERSION;
            // The anonymous package ties context teardown to destroyPools. If another "RWF"
            // package was already registered, this block is skipped, RWFPkg stays null and no
            // cleanup hook from this class exists.
            RWFPkg = new ContextPackage("RWF", ver ) {
                public void cleanup() {
                    destroyPools();
                }
            };
            ContextImpl.registerPackage( RWFPkg );
        }
    }

    /** 
     * Acquire pooled general purpose object.
     */
    public abstract RwfPoolableInt acquire(short ommType);

    /** 
     * Acquire pooled object from a buffer.
     */
    public abstract RwfMsgParsed acquireReadOnlyMsg(DataReader reader, 
                                                    boolean copyFlag);

    public abstract RwfMsgParsed acquireReadOnlyMsgWithSingleReaderInDecoder(DataReader reader,
			boolean createContainedMsgs);
    
    public abstract RwfMsgParsed acquireReadOnlyMsgBundle(DataReader reader,
        ConnectionImpl connection) throws OutOfBoundsException;

    public abstract RwfMsgParsed acquireReadOnlyMsgBundleCopyForPost(OMMMsg original);
    
    /**
     * Acquire pooled object from a buffer.
     */
    public abstract RwfPoolableInt acquireFor(short ommType,
                                          byte[] tdBuffer, 
                                          byte majorVersion, 
                                          byte minorVersion);

    /**
     * Release an object back to the pool.
     * This includes primitive and composite type objects.
     */
    public abstract void release(RwfPoolableInt object);

    public abstract void releaseOverrideMsg(RwfMsgOverride message);
    public abstract void releaseParsedMsg(RwfMsgParsed message);
    public abstract void releaseMsgImpl(RwfMsgImpl message);
    
    protected abstract byte[] acquireByteArray(int numbytes);
    protected abstract void releaseByteArray(byte[] data);
    
    /**
     * Acquire ReadOnly AttribInfo
     */
    public abstract RwfAttribInfoReadOnly acquireReadOnlyAttribInfo();
    
    /**
     * Acquire a message from a RwfTypedBuffer
     */
    public abstract RwfMsgParsed acquireRwfMsgParsedFromAPIBuffer(RwfTypedBuffer buffer) throws OutOfBoundsException; 
    
    public abstract RwfStateReadOnly acquireReadOnlyState();
    
    public abstract OMMAttribInfoInt acquireAttribInfoOverride(OMMAttribInfoInt original);
    
    public abstract RwfMsgOverride acquireMsgOverride(OMMMsgInt original);
    
    public abstract OMMMsg acquireMessageCopy(OMMMsg message, OMMEncoder encoder);
    
    public abstract RwfMsgParsed acquireReadOnlyMsgFromSource(DataReader reader, boolean copyFlag);
    
    // methods to create or reset a field in order to encode a message bundle
    public abstract void createBundledMessages(boolean instantiateDecoder);
    public abstract void createBundledMessages();
    
    /**
     * One logger instance in the OMM category is shared by every pool and exposed through
     * loggerInstance.
     */
    private static Logger.LoggerInstance _loggerInstance = Logger.LoggerInstance
                .create(LoggerInstances.OMM,"OMM");

        public static Logger.LoggerInstance loggerInstance() {
            return _loggerInstance;
    }
    /**
     * The class lock serializes pool creation with destroyPools, so a pool cannot be added to the
     * set while it is being copied for teardown. The no-argument form always uses the thread-safe
     * flag.
     */
    public static final synchronized OMMPool createInt()
    {
        RwfPool pool = new RwfPool(OMMPool.THREAD_SAFE) ;
		MBeanLoader.getBeanMonitor().registerMBean(pool, pool.getMBeanObjectName());
		Pools.add(pool);
        return pool ;
    }

    /**
     * Validation runs before any pool is built. An unsupported format or version throws
     * OMMException and leaves the set unchanged, while valid flags reach the RwfPool constructor
     * untouched.
     */
    public static final synchronized OMMPool createInt(String wireFormat, 
                                            int majorVersion,
                                            int minorVersion, 
                                            int flags)
    {
        // The comparison is exact and case-sensitive, so "rwf" is rejected, and a null wireFormat
        // throws NullPointerException rather than OMMException.
        if (! wireFormat.equals("RWF") ) 
            throw new OMMException(OMMKeys.UNSUPPORTED_WIRE_FORMAT.format(wireFormat));

        // Both numbers must equal the compiled constants. If either one differs, the pool is
        // refused, whether it is older or newer.
        if ((majorVersion != RWF_MAJOR_VERSION) ||
            (minorVersion != RWF_MINOR_VERSION) ) {
            throw new OMMException(OMMKeys.UNSUPPORTED_RWF_VERSION.format(majorVersion, minorVersion));
        }

        RwfPool pool = new RwfPool(flags);
		MBeanLoader.getBeanMonitor().registerMBean(pool, pool.getMBeanObjectName());
        Pools.add(pool);
        return pool;
    }
    /** Cleanup the static pools. Called by the RWF context package cleanup. */
    public static final synchronized void destroyPools()
    {
    	// Iterating a copy means a destroy call that removes its pool from Pools cannot break the
    	// loop with a concurrent modification error.
    	Set<OMMPool> tempPools = new HashSet<OMMPool>();
    	tempPools.addAll(Pools);
    	for(OMMPool p : tempPools){
    		p.destroy();
    		p = null;
    	};
    	tempPools.clear();
    }
}
