/*
 * Recycles the objects used to encode and decode wire-format messages and data, keeping per-type
 * pools plus dedicated pools for parsed, override, bundled and carrier messages, readers, byte
 * arrays, encoders, typed buffers and data definitions. Each acquire method either takes an object
 * from its pool and rebinds it with setPool(this), or constructs a new one bound to this pool.
 * Release methods check that the object belongs here, reset it, unbind it and put it back unless
 * the pool's recycleSize is above 20000. Parsed messages read from byte arrays wrapped in pooled
 * array readers, so arrays and readers flow back through releaseReader and releaseByteArray. The
 * threading mode given to the constructor picks SinglePool or UnsafePool for the pools, and
 * destroy tears them all down once.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataArrayReader;
import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.util.Pool;
import com.selnono.util.SinglePool;
import com.selnono.util.UnsafePool;

/**
 * The bean name used by destroy to unregister this pool from the bean monitor comes from
 * getMBeanObjectName.
 */
public class RwfPool extends OMMPoolInt implements RwfPoolMBean
{
    /**
     * Byte arrays longer than this are not pooled on release: a 20000-byte array is left for
     * garbage collection, while a 16384-byte array is kept.
     */
    public final static int MAX_POOLED_BYTE_SIZE = 16384;

    /**
     * Per-type pools indexed directly by the short type code and created lazily by getPool; a type
     * code of 273 or more throws ArrayIndexOutOfBoundsException.
     */
    Pool[] _pool;
    Pool _typedBufferPool;
    Pool _byteArrayPool;
    Pool _arrayReaderPool;
    Pool _bufferReaderPool;
    Pool _encoderPool;
    Pool _readOnlyStatePool;
    Pool _readOnlyMsgPool;
    Pool _readOnlyAttribInfoPool;
    Pool _overrideAttribInfoPool;
    Pool _bundlereadOnlyMsgPool;
    Pool _overrideMsgPool;
    Pool _dataDef;
    Pool _carrierMsgPool;
    /**
     * Set true at construction and cleared by destroy, so a second destroy does nothing.
     */
    boolean _active;

    private int _threading;
    /**
     * Counts objects newly constructed by the acquire methods; reused objects are not counted,
     * while acquireCalls and releaseCalls count calls.
     */
    int count = 0;
    int acquireCalls = 0;
    int releaseCalls = 0;
    /**
     * When true, the length overloads of acquireMsgFor pass ownsReader false; it starts false.
     */
    boolean _bExternalAcquire = false;
    int bundleacquireCalls = 0;
    int bundlereleaseCalls = 0;
    int bundleAppOMMMsgacquireCalls = 0;
    boolean _bCreateBundledMessages = false;
    String _aname;

    public int getCount()
    {
        return count;
    }
    
    public int getAcquireCalls()
    {
        return acquireCalls;
    }
    
    public int getReleaseCalls()
    {
        return releaseCalls;
    }

    public String name()
    {
        return _aname;
    }

    public RwfPool(int threading)
    {
        super();
        _threading = threading;
        // One slot per type code, each null until the first getPool call for that code.
        _pool = new Pool[273];
        
        // Any mode other than THREAD_SAFE uses UnsafePool with default sizing; THREAD_SAFE uses
        // SinglePool with initial sizes, 400 for typed buffers and 10 for data definitions.
        if (_threading != OMMPool.THREAD_SAFE)
        {
			_encoderPool = createSingleThreadPool();
	        _overrideMsgPool = createSingleThreadPool();
	        _overrideAttribInfoPool = createSingleThreadPool();
	        _readOnlyMsgPool = createSingleThreadPool();
	        _readOnlyAttribInfoPool = createSingleThreadPool();
	        _readOnlyStatePool = createSingleThreadPool();
	        _byteArrayPool = createSingleThreadPool();
	        _arrayReaderPool = createSingleThreadPool();
	        _bufferReaderPool = createSingleThreadPool();
	        _typedBufferPool = createSingleThreadPool();
	        _dataDef = createSingleThreadPool();
	        // The bundle pool is created in both branches, so createBundledMessages returns at
	        // once after construction.
	        _bundlereadOnlyMsgPool = createSingleThreadPool();
	        _bCreateBundledMessages = true;
		}
        else
        {
			_encoderPool = createPool(100);
	        _overrideMsgPool = createPool(100);
	        _overrideAttribInfoPool = createPool(100);
	        _readOnlyMsgPool = createPool(100);
	        _readOnlyAttribInfoPool = createPool(100);
	        _readOnlyStatePool = createPool(100);
	        _byteArrayPool = createPool(100);
	        _arrayReaderPool = createPool(100);
	        _bufferReaderPool = createPool(100);
	        _typedBufferPool = createPool(400);
	        _dataDef = createPool();
	        _bundlereadOnlyMsgPool = createPool(100);
	        _bCreateBundledMessages = true;
		}
        _active = true;
    }

    public void setName(String aname)
    {
        _aname = aname;
    }

    private Pool createPool()
    {
        return createPool(10);
    }

    private Pool createPool(int initialSize)
    {
		return new SinglePool(initialSize);
    }

    private Pool createSingleThreadPool()
    {
        return new UnsafePool();
    }
    
    private Pool createSingleThreadPool(int initialSize, String aname)
    {
        return new UnsafePool(initialSize,aname);
    }

    public String getMBeanObjectName()
    {
        // The name ends with this object's hashCode, so different pool instances normally register
        // under different names.
        return "com.selnono.rfa:type=OMMPool,name="+hashCode();
    }

    public OMMEncoder acquireEncoder()
    {
        // A reused encoder was cleared and reset to size 1 by releaseEncoder; a new one is bound
        // to this pool.
        OMMEncoder enc = (OMMEncoder) _encoderPool.get();
        if (enc == null)
        {
            enc = new RwfEncoder(this);
        }
        return enc;
    }

    public void releaseEncoder(OMMEncoder enc)
    {
        // Encoders from another pool throw OMMException; if the pool is over its recycle limit the
        // encoder is simply dropped.
        if (((OMMEncoderInt) enc).getPool() != this)
        {
            throw new OMMException(OMMKeys.INVALID_RELEASE.format(OMMEncoder.class.getName()));
        }
        if (_encoderPool.recycleSize() <= 20000)
        {
            ((RwfEncoder)enc).clear();
            enc.useSize(1);
            _encoderPool.put(enc);
        }
    }
    
    public DataArrayReader acquireArrayReader(byte[] buffer)
    {
        // A reused reader is pointed at the whole new buffer; an OutOfBoundsException from setData
        // is ignored and the reader is returned anyway.
        DataArrayReader reader = (DataArrayReader)_arrayReaderPool.get();
        if (reader == null)
        {
            reader = new DataArrayReader(true);
        }
        try
        {
            reader.setData(buffer,0,buffer.length);
        }
        catch(OutOfBoundsException idc)
        {}
        return reader;
    }
    
    /**
     * The version bytes only reach a newly constructed reader; a reused pooled reader keeps the
     * version it was built with.
     */
    public DataArrayReader acquireArrayReader(byte[] buffer, byte majorVersion, byte minorVersion)
    {
        DataArrayReader reader = (DataArrayReader)_arrayReaderPool.get();
        if (reader == null)
        {
            reader = new DataArrayReader(majorVersion, minorVersion);
        }
        try
        {
            reader.setData(buffer,0,buffer.length);
        }
        catch(OutOfBoundsException idc)
        {}
        return reader;
    }
    
    public void releaseReader(DataReader reader)
    {
        // Type 1 is an array-backed reader.
        if (reader.getDataReaderType() == 1)
        {
            // The backing array goes to the byte array pool, so nobody may keep using it after the
            // reader is released.
            releaseByteArray(reader.getData());
            if (_arrayReaderPool.recycleSize() <= 20000)
            {
                _arrayReaderPool.put(reader);
            }
        }
        else
        {
            // Readers that are not array-backed go to the buffer reader pool and keep their data.
            if (_bufferReaderPool.recycleSize() <= 20000)
            {
                _bufferReaderPool.put(reader);
            }
        }
    }
    
    protected byte[] acquireByteArray(int aSize)
    {
        // A pooled array shorter than aSize is discarded and a new one of exactly aSize is made.
        // The result can be longer than asked: asking for 100 may return a pooled 4000-byte array,
        // so callers carry the real length separately.
        byte[] bytes = (byte[])_byteArrayPool.get();
        if (bytes == null
            || bytes.length < aSize)
        {
            bytes = new byte[aSize];
        }
        return bytes;
    }
    
    protected void releaseByteArray(byte[] bytes)
    {
        // Both limits must hold: the pool's recycleSize is at most 20000 and the array is at most
        // MAX_POOLED_BYTE_SIZE.
        if (_byteArrayPool.recycleSize() <= 20000
            && bytes.length <= MAX_POOLED_BYTE_SIZE)
        {
            _byteArrayPool.put(bytes);
        }
    }
    
    public RwfDataDef acquireDataDef()
    {
        RwfDataDef dataDef = (RwfDataDef)_dataDef.get();
        if (dataDef == null)
        {
            dataDef = new RwfDataDef();
        }
        return dataDef;
    }

    public void releaseDataDef(RwfDataDef dataDef)
    {
        if (_dataDef.recycleSize() <= 20000)
        {
            // Definitions and typed buffers are cleared before pooling, so acquire hands them out
            // empty.
            dataDef.clear();
            _dataDef.put(dataDef);
        }
    }
    
    public RwfTypedBuffer acquireTypedBuffer()
    {
        RwfTypedBuffer buffer = (RwfTypedBuffer)_typedBufferPool.get();
        if (buffer == null)
        {
            buffer = new RwfTypedBuffer();
        }
        
        return buffer;
    }
    
    public void releaseTypedBuffer(RwfTypedBuffer buffer)
    {
        if (_typedBufferPool.recycleSize() <= 20000)
        {
            buffer.clear();
            _typedBufferPool.put(buffer);
        }
    }

    public RwfPoolableInt acquire(short type)
    {
    	// acquireCalls grows on every call, count only when the factory builds a new object.
    	acquireCalls++;
        RwfPoolableInt it = (RwfPoolableInt)getPool(type).get();
        if(it == null)
		{
			// The factory receives this pool so the new object is already bound to it.
			it = RwfFactory.createRwfType(type, this);
			count++;
		}
		else
		{
            switch (type)
            {
                // Certain types were deprecated to use TYPE_32.
                // Reset the type on the pooled object.
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 8:
                {
                    ((RwfData)it).setTo32TypeForDeprecation(type);
                    break;
                }
                default:
                    break;
            }

		    // release sets the pool to null, so a reused object must be rebound here or its later
		    // release would fail the ownership check.
		    it.setPool( this );
		}
        return it;
    }

    public RwfPoolableInt acquireFor(short type, byte[] buffer) 
    {
        RwfPoolableInt it;
        // Messages bypass decoding here and become parsed messages reading the caller's buffer
        // directly, with ownsReader false.
        if (type == OMMTypes.MSG)
        {
            it = (OMMMsgInt)acquireMsgFor(buffer);
        }
        else
        {
        	acquireCalls++;
            DataArrayReader reader = acquireArrayReader(buffer);
            // A decoder is created per call, and the typed buffer spans the whole buffer from
            // offset 0 with the requested type.
            RwfDecoder decoder = RwfDecoder.create(this);
    		decoder.setReader(reader);
            RwfTypedBuffer tb = acquireTypedBuffer();
            tb.set(type, 0, buffer.length, decoder);
            try {
                it = decoder.decode(tb);
                // The typed buffer goes back to its pool only after a successful decode; the
                // decoded object is what the caller receives.
                releaseTypedBuffer(tb);
    		} catch (OutOfBoundsException e) {
    			// Decode overruns become an OMMException naming the type and the buffer length.
    			throw new OMMException(OMMKeys.DECODING_FROM_BUFFER_ERROR.format(OMMTypes.toString(type), buffer.length), e);
    		}
        }
        return it;
    }
    
    /**
     * Same flow as the two-argument form, with the version bytes passed on to the array reader or
     * to acquireMsgFor.
     */
    public RwfPoolableInt acquireFor(short type, byte[] buffer, byte majorVersion, byte minorVersion) 
    {
        RwfPoolableInt it;
        if (type == OMMTypes.MSG)
        {
            it = (OMMMsgInt) acquireMsgFor(buffer, majorVersion, minorVersion);
        }
        else
        {
        	acquireCalls++;
        	DataArrayReader reader = acquireArrayReader(buffer, majorVersion, minorVersion);
            RwfDecoder decoder = RwfDecoder.create(this);
    		decoder.setReader(reader);
            RwfTypedBuffer tb = acquireTypedBuffer();
            tb.set(type, 0, buffer.length, decoder);
            try {
                it = decoder.decode(tb);
                releaseTypedBuffer(tb);
    		} catch (OutOfBoundsException e) {
    			throw new OMMException(OMMKeys.DECODING_FROM_BUFFER_ERROR.format(OMMTypes.toString(type), buffer.length), e);
    		}
        }
        return it;
    }
    
    private Pool getPool(short type)
    {
        // Double-checked creation: the unsynchronized read serves existing pools, and the second
        // read under the lock stops two threads from creating the same slot.
        Pool p = _pool[type];
        if (p != null) return p;
        synchronized (this)
        {
            p = _pool[type];
            if (p == null)
            {
                if(_threading != OMMPool.THREAD_SAFE)
                {
                	p = createSingleThreadPool();
                }
                else
                {
                	p = createPool();
                }
                _pool[type] = p;
            }
            return p;
        }
    }

    @Override
	public void release(RwfPoolableInt it)
    {
        // Because a released object's pool is set to null, releasing it a second time throws here.
        if (it.getPool() != this)
        {
            throw new OMMException(OMMKeys.INVALID_RELEASE.format(OMMTypes.toString(it.getType())));
        }
    	releaseCalls++;
    	Pool pool;
        short type = it.getType();
        // Messages and attribute infos that are not the mutable Impl classes are routed by
        // concrete class to their own pools, since acquire for those types hands out the Impl
        // classes.
        if(type == OMMTypes.MSG && it.getClass() != RwfMsgImpl.class)
        {
            if (it.getClass() == RwfMsgParsed.class)
            {
                ((RwfMsgParsed)it).privateClear();
                it.setPool(null);
                pool = _readOnlyMsgPool;
            }
            else   // a RwfMsgOverride.
            {
               ((RwfMsgOverride)it).privateClear();
                it.setPool(null);
                pool = _overrideMsgPool;
            }
        }
        else
        if (type == OMMTypes.ATTRIB_INFO && it.getClass() != RwfAttribInfoImpl.class)
        {
            if (it.getClass() == RwfAttribInfoReadOnly.class)
            {
                ((RwfAttribInfoReadOnly) it).privateClear();
                it.setPool(null);
                pool = _readOnlyAttribInfoPool;
            }
            else    // A RwfAttribInfoOverride.
            {
                ((RwfAttribInfoOverride) it).privateClear();
                it.setPool(null);
                pool = _overrideAttribInfoPool;
            }
        }
        else if (type == 13 && it instanceof RwfStateReadOnly)
        {
        	 ((RwfStateReadOnly) it).privateClear();
             it.setPool(null);
             pool = _readOnlyStatePool;
        }
        else
        {
            it.clear();
            it.setPool(null);
            // The slot is read directly, so it must already have been created by getPool during an
            // earlier acquire of this type.
            pool = _pool[type];
        }
        
        // Past 20000 the cleared object is not pooled and is left for garbage collection.
        if(pool.recycleSize() <= 20000)
        	pool.put(it);
    }

    public OMMAttribInfo acquireCopy(OMMAttribInfo attrInfo, boolean readOnly)
    {
        if (readOnly)
        {
            // The read-only form copies into a RwfAttribInfoReadOnly; otherwise a mutable
            // attribute info from the ATTRIB_INFO slot is filled by initFrom.
            RwfAttribInfoReadOnly rwfAttrInfo = acquireReadOnlyAttribInfo();
            rwfAttrInfo.privateInitFrom((OMMAttribInfoInt)attrInfo);
            return rwfAttrInfo;
        }
        else {
            OMMAttribInfo rwfAttrInfo = (OMMAttribInfo) acquire(OMMTypes.ATTRIB_INFO);
            rwfAttrInfo.initFrom(attrInfo);
            return rwfAttrInfo;
        }
    }
    
    public OMMMsg acquireCopy(OMMMsg msg, boolean readOnly)
	{  
    	if (readOnly)
    	{
    		if (msg.getClass() == RwfMsgParsed.class)
    		{
    			// Perform the acquire/copy in 1 step.
    			RwfMsgParsed srcMsg = (RwfMsgParsed) msg;
    			// The source's byte length is used because the pooled destination may be longer;
    			// acquireMsgFor limits the new reader to exactly srcLength bytes.
    			int srcLength = srcMsg._msgBuffer.length;
    			byte[] destBuf = acquireByteArray(srcLength);
    			msg.getBytes(destBuf, 0);
    			
    			RwfMsgParsed newMsg = (RwfMsgParsed) acquireMsgFor(destBuf, srcLength, msg.getMajorVersion(), msg.getMinorVersion());
    			// The service name and ID are copied from the source's attribute info onto the
    			// copy's decoded attribute info and the copy itself, so the copy reports the same
    			// values as the source.
    			if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
				{
					RwfAttribInfoReadOnly rwfAttribInfo = (RwfAttribInfoReadOnly) newMsg._attribInfoBuffer.decode();
					OMMAttribInfo attribInfo = msg.getAttribInfo();
					if(attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME))
					{
						String srcServiceName = attribInfo.getServiceName();
						rwfAttribInfo._serviceName = srcServiceName;
						newMsg.setServiceName(srcServiceName);
					}
					if(attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID))
						newMsg.setServiceId(rwfAttribInfo, attribInfo.getServiceID());
					
				}
    			return newMsg;
    		}
    		else
    		{
    			// Get an encoder.
    			OMMEncoder enc = acquireEncoder();
    			// Compute the correct buffer size.
    			enc.initialize(OMMTypes.MSG, msg.getEncodedLength());
    			// Copy the message.
    			enc.encodeMsg(msg);
    			OMMMsg copy = (OMMMsg)enc.acquireEncodedObject();
    			releaseEncoder(enc);
    			return copy;
    		}
    	}
    	else
		{
    		// A writable copy is a mutable message from the MSG slot filled through initFrom.
    		OMMMsg copy = (OMMMsg)acquire(OMMTypes.MSG);
    		copy.initFrom(msg);
    		return copy;
		}
	}

	/**
	 * The caller keeps ownership of the encoder; it is re-initialized for each copy and never
	 * released here.
	 */
	public OMMMsg acquireMessageCopy(OMMMsg msg, OMMEncoder encoder)
	{
		// Compute the correct buffer size.
		encoder.initialize(OMMTypes.MSG, msg.getEncodedLength());
		// Copy the message.
		encoder.encodeMsg(msg);
		return (OMMMsg)encoder.acquireEncodedObject();
	}

    public OMMData acquireCopy(OMMData data)
    {
        // Copies data by decoding its bytes again, keeping the source's type and version.
        return acquireDataFor(data.getType(), data.getBytes(), data.getMajorVersion(), data.getMinorVersion());
    }
   
    /**
     * A reused message is given the reader with full decoding off; ownsReader decides who later
     * releases the reader.
     */
    public RwfMsgParsed acquireReadOnlyMsg(DataReader reader, boolean ownsReader)
    {
        acquireCalls++;
    	RwfMsgParsed e = (RwfMsgParsed)_readOnlyMsgPool.get();
        if (e == null)
        {
            count++;
            e = new RwfMsgParsed(reader, this);
            e.setOwnsReader(ownsReader); // If this is false, then someone else is responsible to get reader.release().
        }
        else
        {
        	e.setReader(reader, false);
            e.setOwnsReader(ownsReader);
        	e.setPool(this);
        }
        return e;
    }
    
    /**
     * Same as above, but fullDecode is passed both to a new message's constructor and to setReader
     * on a reused one.
     */
    public RwfMsgParsed acquireReadOnlyMsg(DataReader reader, boolean ownsReader, boolean fullDecode)
    {
        acquireCalls++;
        RwfMsgParsed e = (RwfMsgParsed)_readOnlyMsgPool.get();
        if (e == null)
        {
            count++;
            e = new RwfMsgParsed(reader, this, false, fullDecode);
            e.setOwnsReader(ownsReader); // If this is false, then someone else is responsible to get reader.release().
        }
        else
        {
            e.setReader(reader, fullDecode);
            e.setOwnsReader(ownsReader);
            e.setPool(this);
        }
        return e;
    }
    
    public RwfMsgParsed acquireReadOnlyMsgWithSingleReaderInDecoder(DataReader reader, boolean ownsReader)
    {
        acquireCalls++;
        RwfMsgParsed e = (RwfMsgParsed)_readOnlyMsgPool.get();
        if (e == null)
        {
            count++;
            e = new RwfMsgParsed(reader, this, false);
            e.setOwnsReader(ownsReader); // If this is false, then someone else is responsible to get reader.release().
        }
        else
        {
            // A reused message gets the reader set on its decoder and decodes right away, instead
            // of going through setReader.
            e.setCurrentReaderAndDecodeMessage(reader);
            e.setOwnsReader(ownsReader);
            e.setPool(this);
        }
        return e;
    }

    public RwfAttribInfoReadOnly acquireReadOnlyAttribInfo()
    {
        acquireCalls++;
        RwfAttribInfoReadOnly e = (RwfAttribInfoReadOnly)_readOnlyAttribInfoPool.get();
        if (e == null)
        {
            count++;
            e = new RwfAttribInfoReadOnly(this);
        }
        else
        {
            e.setPool(this);
        }
        return e;
    }

    public RwfStateReadOnly acquireReadOnlyState()
    {
        acquireCalls++;
        RwfStateReadOnly e = (RwfStateReadOnly)_readOnlyStatePool.get();
        if (e == null)
        {
            count++;
            e = new RwfStateReadOnly(this);
        }
        else
        {
            e.setPool(this);
        }
        return e;
    }
    
    public OMMAttribInfo acquireAttribInfo()
    {
        acquireCalls++;
        // Shares the ATTRIB_INFO slot with acquire, but always constructs RwfAttribInfoImpl
        // directly rather than through the factory.
        RwfPoolableInt it = (RwfPoolableInt)getPool(OMMTypes.ATTRIB_INFO).get();
        if(it == null)
        {
            it = new RwfAttribInfoImpl(this);
            count++;
        }
        else
        {
            it.setPool(this);
        }
        return (OMMAttribInfo)it;
    }

    public OMMMsg acquireMsg()
    {
        acquireCalls++;
        // Shares the MSG slot with acquire and acquireRwfMsgImpl and builds RwfMsgImpl directly.
        RwfPoolableInt it = (RwfPoolableInt)getPool(OMMTypes.MSG).get();
        if(it == null)
        {
            it = new RwfMsgImpl(this);
            count++;
        }
        else
        {
            it.setPool(this);
        }
        return (OMMMsg)it;
    }
    
    public OMMMsg acquireRwfMsgImpl()
    {
        acquireCalls++;
        RwfPoolableInt it = (RwfPoolableInt)getPool(OMMTypes.MSG).get();
        if(it == null)
        {
            it = new RwfMsgImpl(this);
            count++;
        }
        else
        {
            it.setPool(this);
        }
        return (OMMMsg)it;
    }

    public OMMState acquireState()
    {
        // States go through the generic per-type path; release sends non-read-only states back to
        // this same slot.
        return (OMMState)acquire((short) 13);
    }

	public void releaseData(OMMData data)
	{
		// Each of these four releases is a cast followed by the common release routing.
		release((RwfPoolableInt)data);
    }

	public void releaseAttribInfo(OMMAttribInfo attribInfo)
	{
		release((RwfPoolableInt)attribInfo);
	}
	
	public void releaseMsg(OMMMsg msg)
	{
		release((RwfPoolableInt)msg);
	}
	
	public void releaseState(OMMState state)
	{
		release((RwfPoolableInt)state);
	}
	
    public OMMData acquireDataFor(short type, byte[] buffer) 
    {
        return (OMMData) acquireFor(type, buffer);
    }
    
    public OMMData acquireDataFor(short type, byte[] buffer, byte majorVersion, byte minorVersion) 
    {
        return (OMMData) acquireFor(type, buffer, majorVersion, minorVersion);
    }
    
    /**
     * These overloads pass ownsReader false for a caller-supplied buffer. The length
     * overloads called directly pass true.
     */
    public OMMMsg acquireMsgFor(byte[] buffer) 
    {
    	// The message reads the caller's array with ownsReader false; acquireCalls is also
    	// incremented again inside acquireReadOnlyMsg.
    	acquireCalls++;
        DataReader reader = acquireArrayReader(buffer);
        return acquireReadOnlyMsg(reader, false);
    }
    public OMMMsg acquireMsgFor(byte[] buffer, byte majorVersion, byte minorVersion) 
    {
    	acquireCalls++;
        DataReader reader = acquireArrayReader(buffer, majorVersion, minorVersion);
        return acquireReadOnlyMsg(reader, false);
    }
    
    public OMMMsg acquireMsgFor(byte[] buffer, int lengthToUse)
    {
    	acquireCalls++;
        DataReader reader = acquireArrayReader(buffer);
        // Only shorter lengths are applied: for a 200-byte buffer with lengthToUse 150 the reader
        // stops at 150, while lengthToUse 300 leaves all 200 bytes readable. A failed limit is
        // ignored.
        if (lengthToUse < buffer.length)
        {
        	try
			{
				reader.limit(lengthToUse);
			} catch (OutOfBoundsException e) 
			{
			}
        }
        // Ownership of the reader follows _bExternalAcquire: false for external acquires, true
        // otherwise.
        if(_bExternalAcquire)
            return acquireReadOnlyMsg(reader, false);
        else
        {
            return acquireReadOnlyMsg(reader, true);
        }
    }
    
    public OMMMsg acquireMsgFor(byte[] buffer, int lengthToUse, byte majorVersion, byte minorVersion)
    {
    	acquireCalls++;
        DataReader reader = acquireArrayReader(buffer, majorVersion, minorVersion);
        // Same limiting and ownership rules as the version-less form, with the version bytes
        // passed to a new array reader.
        if (lengthToUse < buffer.length)
        {
        	try
			{
				reader.limit(lengthToUse);
			} catch (OutOfBoundsException e) 
			{
			}
        }
        if(_bExternalAcquire)
            return acquireReadOnlyMsg(reader, false);
        else
        {
            return acquireReadOnlyMsg(reader, true);
        }
    }
    
    public OMMMsg acquireMsgFor(byte[] buffer, String msgServiceName)
    {
        // Decodes the buffer, then replaces the service name when the override rules below allow
        // it.
        return overrideServiceName((RwfMsgParsed) acquireMsgFor(buffer), msgServiceName);
    }
    
    public OMMMsg acquireMsgFor(byte[] buffer, int msgLength, String msgServiceName) 
    {
        return overrideServiceName((RwfMsgParsed) acquireMsgFor(buffer, msgLength), msgServiceName);
    }

    private static OMMMsg overrideServiceName(RwfMsgParsed msg, String msgServiceName)
    {
        // The name is replaced only when a non-null name is given and the message already carries
        // attribute info with a service name; otherwise the message is returned unchanged.
        if(msgServiceName != null
            && msg.has(OMMMsg.HAS_ATTRIB_INFO)
            && msg.getAttribInfo().has(OMMAttribInfo.HAS_SERVICE_NAME))
        {
            // Both the decoded attribute info and the message's own cached name are set, so each
            // reports the override.
            RwfAttribInfoReadOnly rwfAttribInfo = (RwfAttribInfoReadOnly) msg._attribInfoBuffer.decode();
            rwfAttribInfo._serviceName = msgServiceName;
            msg._attribInfoServiceName = msgServiceName;
        }
        return msg;
    }

	public final synchronized void destroy()
	{
		// Synchronized and guarded by _active, so teardown runs once even if destroy is called
		// repeatedly or from several threads.
		if (_active)
		{
			MBeanLoader.getBeanMonitor().unregisterMBean(getMBeanObjectName());
			release();
            // The pool is also removed from the shared Pools registry kept by OMMPoolInt.
            OMMPoolInt.Pools.remove(this);
			_active = false;
		}
	}

    @Override
	public OMMAttribInfoInt acquireAttribInfoOverride(OMMAttribInfoInt targetAttribInfo)
	{
		acquireCalls++;
        // A reused override is rebound and retargeted at the new attribute info; a new one takes
        // the target in its constructor.
        RwfAttribInfoOverride override = (RwfAttribInfoOverride)_overrideAttribInfoPool.get();
        if (override == null)
        {
            count++;
            override = new RwfAttribInfoOverride(this, targetAttribInfo);
        }
        else
        {
            override.setPool(this);
            override.setAttribInfoTarget(targetAttribInfo);
        }
        return override;
	}

	@Override
	public RwfMsgOverride acquireMsgOverride(OMMMsgInt targetMsg)
	{
		acquireCalls++;
        // Same reuse rule for message overrides: rebind and retarget, or construct with the
        // target.
        RwfMsgOverride override = (RwfMsgOverride)_overrideMsgPool.get();
        if (override == null)
        {
            count++;
            override = new RwfMsgOverride(this, targetMsg);
        }
        else
        {
            override.setPool(this);
            override.setMsgTarget(targetMsg);
        }
        return override;
	}
	
	public RwfMsgParsed acquireReadOnlyMsgFromSource(DataReader reader, boolean unsafePool)
	{		
		byte[] data;
		int offset;
		
		// The bytes from the reader's position to its end are copied into a pooled array, then the
		// position is restored so the source reader is left where it was.
		int size = reader.available();
		data = acquireByteArray(size);			
		offset = reader.position();
		try {
			reader.readFully(data, size);
			reader.position(offset);
		} catch (OutOfBoundsException e) {}
		
		// The explicit size matters because the pooled array may be longer than the copied bytes.
		DataArrayReader dataArrayReader = acquireArrayReader(data, size, reader.getMajorVersion(), reader.getMinorVersion());
		
		
		acquireCalls++;
	    RwfMsgParsed msg = (RwfMsgParsed)_readOnlyMsgPool.get();
		if (msg == null)
        {
            count++;
            msg = new RwfMsgParsed(dataArrayReader, this, false, unsafePool);
            // The message owns this private reader, since the copy was made for it alone.
            msg.setOwnsReader(true); // If this is false, then someone else is responsible to get reader.release().
        }
        else
        {
            // The unsafePool flag goes in the same argument position that acquireReadOnlyMsg uses
            // for fullDecode.
            msg.setReader(dataArrayReader, unsafePool);
            msg.setOwnsReader(true);
            msg.setPool(this);
        }
        return msg;		
	}

	public RwfMsgParsed acquireReadOnlyMsgBundle(DataReader reader, ConnectionImpl conn) throws OutOfBoundsException
	{
		// Small buffers get spare room so a pooled message can be reused for a slightly larger
		// bundle: size 1000 gives 1000 + 1500/3 = 1500, and size 100 gives 100 + 600/3 = 300.
		int size = reader.available();
		int newSize = size;
		if (size < 0x0FFFF)	// Only bother with this size adjustment for small buffers.
			newSize += (size+500)/3;

		bundleacquireCalls++;
		RwfMsgParsed msg = (RwfMsgParsed)_bundlereadOnlyMsgPool.get();
		DataArrayReader r = null;
		if (msg == null)
        {
			byte[] data = acquireByteArray(newSize);
			// The bundle bytes are consumed from the source reader, which advances it; the new
			// array reader is limited to the real size.
			reader.readFully(data,size);
			r = acquireArrayReader(data);
			r.limit(size);
            msg = new RwfMsgParsed(r, this, conn);
            msg.messageIsBundled(true);
        }
        else
        {
        	// A reused bundled message keeps its decoder's array if it can hold newSize; otherwise
        	// the old array is released and a larger one takes its place. Either way the decoder
        	// is told the real size.
        	byte[] dt = msg._decoder.getData();
        	if (newSize > dt.length)
        	{
        		releaseByteArray(dt);
        	   	dt = acquireByteArray(newSize);
    			reader.readFully(dt,size);
    			msg._decoder.setData(dt, size);
        	}
        	else
        	{
				reader.readFully(dt,size);
	        	msg._decoder.setData(dt, size);
        	}
    		// A reused message is decoded against the connection here, while a new one receives
    		// the connection in its constructor.
    		msg.decodeMessage(conn);
            msg.setPoolEx();
        }
        return msg;
	}
	
	public void releaseOverrideMsg(RwfMsgOverride e)
	{
        // Override messages go back only to the override pool, after the same ownership check as
        // release.
        if (e.getPool() != this)
        {
            throw new OMMException(OMMKeys.INVALID_RELEASE.format(OMMTypes.toString(e.getType())));
        }
		releaseCalls++;
		Pool pool;
		e.privateClear();
        e.setPool(null);
        pool = _overrideMsgPool;

        if(pool.recycleSize() <= 20000)
        	pool.put(e);
	}

	public void releaseParsedMsg(RwfMsgParsed e)
	{
        if (e.getPool() != this)
        {
            throw new OMMException(OMMKeys.INVALID_RELEASE.format(OMMTypes.toString(e.getType())));
        }
    	releaseCalls++;
		Pool pool;
		// Parsed messages released here go to the bundle pool, not the read-only pool, so this is
		// the release for messages from the bundle acquire methods.
		e.privateClear();
        e.setPool(null);
        bundlereleaseCalls++;
        pool = _bundlereadOnlyMsgPool;
        if(pool.recycleSize() <= 20000)
        	pool.put(e);
	}
	
	public void releaseMsgImpl(RwfMsgImpl e)
	{
        if (e.getPool() != this)
        {
            throw new OMMException(OMMKeys.INVALID_RELEASE.format(OMMTypes.toString(e.getType())));
        }
    	releaseCalls++;
		Pool pool;
		e.clear();
        e.setPool(null);
        // Slot 270 is used directly, so it must already exist from an earlier getPool call for
        // that code.
        pool = _pool[270];

        if(pool.recycleSize() <= 20000)
        	pool.put(e);
	}
	
	public void createBundledMessages(boolean isSingleThreaded)
	{
		// Does nothing once the bundle pool exists; otherwise the caller's flag picks UnsafePool
		// or a SinglePool with 1000 initial size.
		if (_bundlereadOnlyMsgPool != null)
			return;
		_bCreateBundledMessages = true;		
		if (isSingleThreaded == true)
		{
		    _bundlereadOnlyMsgPool = createSingleThreadPool();
		}
		else
		{
        	_bundlereadOnlyMsgPool = createPool(1000);
        }
	}

	public RwfMsgParsed acquireReadOnlyMsgBundleCopyForPost(OMMMsg original)
	{
		byte[] data;
		// Size comes from the original's message buffer, and newSize is padded as in
		// acquireReadOnlyMsgBundle.
		int size = ((RwfMsgParsed)original)._msgBuffer.length;
		int newSize = size;
		if (size < 0x0FFFF)	// Only bother with this size adjustment for small buffers.
			newSize += (size+500)/3;

		DataReader reader = ((RwfMsgParsed)original).getMessageReader();
		bundleAppOMMMsgacquireCalls++;
		RwfMsgParsed msg = (RwfMsgParsed)_bundlereadOnlyMsgPool.get();
		DataArrayReader r = null;
		if (msg == null)
        {
			data = acquireByteArray(newSize);
			// The first size bytes of the original's reader data are copied, so the copy does not
			// share the original's array.
			System.arraycopy(reader.getData(),0,data,0,size);
			r = acquireArrayReader(data, size, original.getMajorVersion(), original.getMinorVersion());
            msg = new RwfMsgParsed(this);                                                   
            msg.initializeFrom((RwfMsgParsed)original, this, r, 0, 0);
            msg.messageIsBundled(true);
        }
        else
        {
        	// The array is reused when large enough, else replaced, before the original's state is
        	// copied with initializeFrom.
        	data = msg._decoder.getData();
        	if (newSize > data.length)
        	{
        		releaseByteArray(data);
        		data = acquireByteArray(newSize);
        	}
      		System.arraycopy(reader.getData(),0,data,0,size);
        	msg._decoder.setData(data, size);
        	r = (DataArrayReader)msg._decoder.getReader();
			msg.initializeFrom((RwfMsgParsed)original, this, r, 0, 0);
            msg.setPoolEx();
        }
        return msg;
	}

    public DataArrayReader acquireArrayReader(byte[] buffer, int length, byte majorVersion, byte minorVersion)
    {
        // As with the other overloads, the version bytes only reach a newly constructed reader,
        // and only length bytes from offset 0 are made readable.
        DataArrayReader reader = (DataArrayReader)_arrayReaderPool.get();
        if (reader == null)
        {
            reader = new DataArrayReader(majorVersion, minorVersion);
        }
        try
        {
            reader.setData(buffer,0,length);
        }
        catch(OutOfBoundsException idc)
        {}
        return reader;
    }
	
	public OMMMsg acquireBatchRequestedItemReqMsg(OMMMsg originalBatchRequestMsg, String requestedItemName, RwfElementList elementList, int requestedItemHandle)
	{
		acquireCalls++;
		// A reused message is re-initialized from the batch request for one item name, element
		// list and handle; a new one is built from the same arguments.
		RwfMsgParsed msg = (RwfMsgParsed)_readOnlyMsgPool.get();
		if (msg == null)
        {
            count++;
            msg = new RwfMsgParsed((RwfMsgParsed)originalBatchRequestMsg, requestedItemName, elementList, requestedItemHandle);
        }
        else
        {
        	msg.initFromBatchReq((RwfMsgParsed)originalBatchRequestMsg, requestedItemName, elementList, requestedItemHandle);
        	msg.setPool(this);
        }
        return msg;
	}

	public void createBundledMessages()
	{
		if (_bundlereadOnlyMsgPool != null)
			return;
		// Unlike the flagged overload, the pool kind follows the threading mode chosen at
		// construction.
		if (_threading != OMMPool.THREAD_SAFE)
		{
			_bundlereadOnlyMsgPool = createSingleThreadPool();
		}
		else
		{
			_bundlereadOnlyMsgPool = createPool(1000);
		}
	}

	public RwfMsgParsed acquireRwfMsgParsedFromAPIBuffer(RwfTypedBuffer buffer)
			throws OutOfBoundsException 
	{
		int size = buffer.length();
		int newSize = size;
		// Same padding as the other bundle paths: size 300 becomes 300 + 800/3 = 566.
		if (size < 0x0FFFF)	// Only bother with this size adjustment for small buffers.
			newSize += (size + 500)/3;
	
		bundleacquireCalls++;
		byte[] data;
		RwfMsgParsed msg = (RwfMsgParsed)_bundlereadOnlyMsgPool.get();
		DataReader reader = buffer.decoder.getReader();
		if (msg == null)
        {
			// Three paths: a new message gets a fresh array and decoder; a reused one without a
			// reader that does not own one gets a reader made lazily; any other reused one copies
			// into its current array, grown when too small.
			data = acquireByteArray(newSize);
			// The bytes are read from the typed buffer's decoder reader, which advances it.
			reader.readFully(data, size);
			DataArrayReader r = acquireArrayReader(data);
			r.limit(size);
			msg = new RwfMsgParsed(this);
			msg.createDecoder(this, r);
            msg.messageIsBundled(true);
            return msg;
        }
		msg.messageIsBundled(true);
		DataReader reader2 = msg._decoder.getReader();
		if (reader2 == null && msg._ownsReader == false)
    	{
			// Lazily create the reader since it is needed now.
			data = acquireByteArray(newSize);
			reader.readFully(data, size);
			DataArrayReader r = acquireArrayReader(data);
			r.limit(size);
			msg._decoder.setCurrentReader(r);
			msg.setPoolEx();
			return msg;
    	}
    	data = reader2.getData();
    	if (newSize > data.length)
    	{
    		releaseByteArray(data);
    	  	data = acquireByteArray(newSize);
    	}
    	reader.readFully(data,size);
    	msg._decoder.setData(data, size);
		msg.setPoolEx();
        return msg;
	}

    public OMMEncoderInt icreateOMMMsgEncoder()
    {
    	// Always a new encoder built with the extra flag; nothing here pools it.
    	OMMEncoderInt enc = new RwfEncoder(this,true);
        return enc;
    }

    public OMMEncoderInt iAcquireOMMMsgEncoder()
    {
        // Shares the encoder pool with acquireEncoder, so it may return an encoder built by either
        // method.
        OMMEncoderInt enc = (OMMEncoderInt) _encoderPool.get();
        if (enc == null)
        {
            enc = (OMMEncoderInt) new RwfEncoder(this,true);
        }
        return enc;
    }
    
    public void iReleaseInternalOMMMsgEncoder(OMMEncoder enc)
    {
        if (((OMMEncoderInt) enc).getPool() != this)
        {
            throw new OMMException(OMMKeys.INVALID_RELEASE.format(OMMEncoder.class.getName()));
        }
        // Unlike releaseEncoder, the encoder is put back without clear or useSize.
        if (_encoderPool.recycleSize() <= 20000)
        {
            _encoderPool.put(enc);
        }
    }
    
    public void createCarrierMsgPool(int initialSize, String poolName)
    {
		// This pool exists only after this call; addCarrierMessage and getCarrierMessage need it
		// first.
		if (_threading == OMMPool.THREAD_SAFE)
		{
			_carrierMsgPool = createPool(initialSize);
		}
		else
		{
			_carrierMsgPool = createSingleThreadPool(initialSize, poolName);
		}
    }
    
    public void addCarrierMessage(Object carrierMsg)
    {
    	// Carrier messages go in through putUnsafe rather than put.
    	_carrierMsgPool.putUnsafe(carrierMsg);
    }
    
    public Object getCarrierMessage()
    {
    	return _carrierMsgPool.get();
    }
    
    public Pool getCarrierPool()
    {
    	return _carrierMsgPool;
    }

	public OMMMsg acquireCrispCopy(RwfMsgParsed original)
	{
		// A new message is set up for encoding and then decoding; a reused one takes the
		// original's version and is rebound before decoding is re-initialized.
		RwfMsgParsed msg = (RwfMsgParsed)_readOnlyMsgPool.get();
		if (msg == null)
        {
            count++;
            msg = new RwfMsgParsed(this, original.getMajorVersion(), original.getMinorVersion());
			msg.initializeForEncodingByAPI();
			msg.setupDecoding();
        }
        else
        {
        	msg.setAssociatedMetaInfo(original.getMajorVersion(), original.getMinorVersion());
        	msg.setPool(this);
			msg.initializeDecoding();
        }
		msg.copyRWFData(original._rwfData, original._rwfDataLength);	// This actually copies the buffer from src to dest.
		// Decoding happens with no connection, after the original's wire bytes have been copied
		// in.
		msg.decodeMessage(null);

		if(original.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			RwfAttribInfoReadOnly rwfAttribInfo = (RwfAttribInfoReadOnly) msg._attribInfoBuffer.decode();
			// Bit 1 of the original's attribute-info flags controls copying the service name, and
			// bit 0x40 controls copying the service ID, onto the decoded copy.
			if ((1 & original._attribinfoFlags) != 0)
			{
				String srcServiceName = original._attribInfoServiceName;
				rwfAttribInfo._serviceName = srcServiceName;
				msg.setServiceName(srcServiceName);
			}
			if ((0x40 & original._attribinfoFlags) != 0)
				msg.setServiceId(original._attribInfoServiceId);
			
		}
        return msg;
	}

    /**
     * Called by destroy; each pool is null-checked because the carrier pool exists only after
     * createCarrierMsgPool and per-type slots only after their first use.
     */
    public void release()
    {
        if (_typedBufferPool != null)
        {
            _typedBufferPool.destroy();
        }
        if (_byteArrayPool != null)
        {
            _byteArrayPool.destroy();
        }
        if (_arrayReaderPool != null)
        {
            _arrayReaderPool.destroy();
        }
        if (_bufferReaderPool != null)
        {
            _bufferReaderPool.destroy();
        }
        if (_encoderPool != null)
        {
            _encoderPool.destroy();
        }
        if (_readOnlyStatePool != null)
        {
            _readOnlyStatePool.destroy();
        }
        if (_readOnlyMsgPool != null)
        {
            _readOnlyMsgPool.destroy();
        }
        if (_readOnlyAttribInfoPool != null)
        {
            _readOnlyAttribInfoPool.destroy();
        }
        if (_overrideAttribInfoPool != null)
        {
            _overrideAttribInfoPool.destroy();
        }
        if (_bundlereadOnlyMsgPool != null)
        {
            _bundlereadOnlyMsgPool.destroy();
        }
        if (_overrideMsgPool != null)
        {
            _overrideMsgPool.destroy();
        }
        if (_dataDef != null)
        {
            _dataDef.destroy();
        }
        if (_bundlereadOnlyMsgPool != null)
        {
            _bundlereadOnlyMsgPool.destroy();
        }
        if (_carrierMsgPool != null)
        {
            _carrierMsgPool.destroy();
        }
        if (_encoderPool != null)
        {
            _encoderPool.destroy();
        }
        if (_pool != null)
        {
            // Only the per-type slots that getPool actually created are destroyed.
            for (int i = 0; i < _pool.length; i++)
            {
                if (_pool[i] != null)
                {
                    _pool[i].destroy();
                }
            }
        }
    }
}
