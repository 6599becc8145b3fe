/*
 * Wraps a native payload cache reached through JNI, keeping its native pointer, its entries and a
 * bound field dictionary. create takes a recycled instance or a new one, builds the native cache
 * from configuration through createUPACache and setupPayloadCache, and lists it as active; destroy
 * undoes this and returns the instance to the recycle pool. A dictionary is bound either by
 * encoding a FieldDictionary into a message and loading it, or by key from an already loaded
 * shared one. Entries are created against the native cache and tracked in _activeEntryList until
 * cleared. Per-cache pools of error objects, cursors, data creators and native buffers, filled in
 * setupPayloadCache, cut allocation in the acquire and release helpers.
 */
package com.dortevan.rfa.valueadd.cache;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.RwfDataCreator;
import com.selnono.rfa.internal.valueadd.ValueAddConfigKeys;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.util.SinglePool;
import com.dortevan.rfa.valueadd.util.ValueAddException;
import com.dortevan.rfa.valueadd.util.ValueAddListManager;
import com.dortevan.rfa.valueadd.util.ValueAddMessageKeys;
import com.dortevan.rssl.transport.CacheBuffer;
import com.dortevan.rssl.transport.RsslError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

 class PayloadCacheImpl extends PayloadCache
{


	/**
	 * Set once initializeCache has run so later calls skip loading; staticCleanup sets it back to
	 * false.
	 */
	static boolean bInitializeCache = false;
	/**
	 * Recycled PayloadCacheImpl objects: destroy puts them here and create takes from here before
	 * allocating a new one.
	 */
	private static SinglePool _userCachePool = new SinglePool();
	/**
	 * Caches created and not yet destroyed; destroyAll and getCacheCount read it.
	 */
	static List<PayloadCacheImpl> _activeCacheList = Collections.synchronizedList(new ArrayList<PayloadCacheImpl>());
	/**
	 * This block must follow the flag's initializer: static initializers run in text order, so if
	 * it came first the false initializer would run after initializeCache and clear the flag
	 * again.
	 */
	static
	{
		initializeCache();
	}
	static int ONE_K = 1024;
	/**
	 * 6144 bytes, the size of each buffer preallocated in setupPayloadCache.
	 */
	static int DEFAULT_BUFFER_SIZE = ONE_K * 6;

	CacheConfig _userConfig = new CacheConfig();
	OMMPoolInt _rfaOMMPool;
	String _cacheName;
	int _maxEntries;
	/**
	 * Native cache handle; 0 means there is no usable native cache, which bindDictionary,
	 * bindSharedDictionary and createEntry reject.
	 */
	long _cache_cPtr;
	RFACacheFidDB _myRFACacheFIDDB;

//	Object resource pools:
	// keeps a recycled pool of RsslErrors to prevent object allocations
	SinglePool _rfaRsslErrorPool = new SinglePool();
	// keeps a recycled pool of PayloadCursors to prevent object allocations
	SinglePool _rfaCursorPool = new SinglePool();
	// keeps a recycled pool of RwfDataCreators to prevent object allocations
	SinglePool _rfaDataCreatorPool = new SinglePool();
	// keep 2 CachedBuffer pools for reading and writing data that enter and exit the Cache, respectively.
	CacheBufferPool _cacheBufferWritePool = new CacheBufferPool();
	// keep 2 CachedBuffer pools for reading and writing data that enter and exit the Cache, respectively.
	CacheBufferPool _cacheBufferReadPool = new CacheBufferPool();
	SinglePool	_userEntryPool = new SinglePool();
	
	List<PayloadEntry>  _activeEntryList = Collections.synchronizedList(new ArrayList<PayloadEntry>());
	/**
	 * One list object reused by entryList; each call clears and refills it, so a caller's earlier
	 * result changes too.
	 */
	ValueAddListManager<PayloadEntry>	_appEntryList = null;


	static void initializeCache()
	{
		if ( !bInitializeCache)
		{
			// The native library must be loaded before the first native call below.
			System.loadLibrary("rsslVACacheJNI");
			upaInitializeJNICache();

			// Create the other parts of RFA that we will be using here.
			Context.initialize();
			bInitializeCache = true;
		}
	}

	public static PayloadCache create( String cacheName)
	throws ValueAddException
	{
		PayloadCacheImpl impl_;
		impl_ =(PayloadCacheImpl) _userCachePool.get();
		if ( impl_ == null)
		{
			impl_ = new PayloadCacheImpl();
		}
		try
		{
			impl_.createUPACache( cacheName);
			_activeCacheList.add(impl_);
		}
		catch ( ValueAddException ex )
		{
			// On failure the instance goes back to the recycle pool and is never listed as active.
			_userCachePool.put(impl_);
			throw ex;
		}
		return impl_;
	}

	public  static void destroyAll()
	{
		int cacheCount;
		// The count is taken first because each destroy removes its cache from _activeCacheList,
		// so index 0 is always the next live cache; with 3 caches, index 0 is destroyed three
		// times.
		cacheCount = _activeCacheList.size();
		for (int idx=0; idx < cacheCount ; idx++)
		{
			_activeCacheList.get(0).destroy();
		}
	}

	public static int getCacheCount()
	{
		return _activeCacheList.size();
	}

	void createUPACache( String cacheName)
	throws ValueAddException
	{

		_cacheName = cacheName;
		ValueAddException ex=null;

		// With no configured maxItemCount, _maxEntries stays 0 and 0 is what goes to the native
		// item limit.
		PayloadCacheImpl.this.readConfigurationImpl( _cacheName);
		_userConfig.maxItems(_maxEntries);


		long lRetVal;
		RsslError upaError = poolAcquireRsslError();
		// Here a zero return signals failure; a nonzero value is the native cache pointer.
		lRetVal = upaCreateCache( _userConfig, upaError);
		_cache_cPtr = lRetVal;
		if ( lRetVal != 0)
		{
			try
			{
				setupPayloadCache();
			}
			catch ( OutOfBoundsException oob)
			{
				// Preallocation failed: the native cache is destroyed and the pointer zeroed so
				// this instance reads as invalid to later calls.
				ex = new ValueAddException( ValueAddException.ReasonCode.FAILED , oob.getMessage());
				upaDestroyCache( _cache_cPtr);
				_cache_cPtr = 0l;
			}
		} else
		{
			ex = new ValueAddException( ValueAddException.ReasonCode.FAILED , upaError.text );
		}
		// The error object goes back to its pool before any throw, whichever branch set ex.
		poolReleaseRsslError( upaError);
		if ( ex != null) throw ex;

	}

	 void setupPayloadCache()
	throws OutOfBoundsException
	{
		// Only the first setup of this object builds the pools; a recycled instance keeps its
		// pools and just drops stale entry references.
		if ( _rfaOMMPool == null)
		{

			// A quarter of the configured maximum, or 64 when that truncates to 0; 1000 entries
			// gives 250 of each pooled object, 3 entries gives 64.
			int iCount = (int)( _maxEntries * .25);
			if ( iCount == 0 ) iCount = 64;

			// The initial size of each pool created is dictated by these
			// values.
			_rfaOMMPool = (OMMPoolInt)OMMPool.create();
			RsslError upaError = new RsslError();
			_rfaRsslErrorPool.put(upaError);

			CacheBuffer cbWrite=null;
			CacheBuffer cbRead=null;
			RsslError rsslError=null;
			RwfDataCreator rwfDataCreator;
			PayloadCursorImpl payloadCursor;
			for ( int i=0 ; i< iCount ; i++)
			{
				cbWrite = new CacheBuffer();
				long lRetVal = upaCreateRsslBuffer( cbWrite, DEFAULT_BUFFER_SIZE, upaError );
				// A buffer whose native creation returned 0 is not pooled.
				if (lRetVal != 0 ) _cacheBufferWritePool.put(cbWrite);
				
				cbRead = new CacheBuffer();
				lRetVal = upaCreateRsslBuffer( cbRead, DEFAULT_BUFFER_SIZE, upaError );
				if (lRetVal != 0 ) _cacheBufferReadPool.put(cbRead);

				rsslError = new RsslError();
				_rfaRsslErrorPool.put(rsslError);
				rwfDataCreator = RwfDataCreator.create(_rfaOMMPool);
				_rfaDataCreatorPool.put(rwfDataCreator);
				payloadCursor = PayloadCursorImpl.internalCreate();
				_rfaCursorPool.put(payloadCursor);

			}
		}
		else
		{
			_activeEntryList.clear();
		}

	}

	 public void destroy()
	{
		// Entries are removed while the native cache pointer is still valid, before the cache
		// itself is destroyed.
		PayloadCacheImpl.this.internalRemoveEntries();
		if ( _myRFACacheFIDDB != null)
		{
			_myRFACacheFIDDB.release( PayloadCacheImpl.this);
			_myRFACacheFIDDB = null;
		}
		if ( _cache_cPtr!= 0) upaDestroyCache( _cache_cPtr);
		_cache_cPtr = 0l;
		_cacheName = null;
		_maxEntries = 0;
		_userConfig.maxItems(0);

		_activeCacheList.remove( PayloadCacheImpl.this);
		// Returned for reuse by create; its object pools and OMM pool stay attached.
		_userCachePool.put( PayloadCacheImpl.this);
	}

	protected void readConfigurationImpl( String name)
	{
		// Reset first so a missing or unreadable setting leaves 0 rather than a value from an
		// earlier use of this object.
		_maxEntries = 0;

		try
		{
			ComponentPath componentPath = new ComponentPath( ComponentPath.VALUEADD_CACHE.toString() + "/" +	name );
			_maxEntries =	ContextImpl.configDb().variable( ComponentName.CN_SYSTEM, componentPath, ValueAddConfigKeys.maxItemCount);
		}
		catch ( RuntimeException cfgEx)
		{
			// don't log any message for runtime exception because if maxItemCount
			// variable is missing, it will throw runtime exception and it would be
			// considered returning error.
		}
	}

	 public void bindDictionary( FieldDictionary dictionary, String dictKey )
	throws ValueAddException
	{
		RFACacheFidDB 	cacheDictInfo;
		if ( _cache_cPtr == 0)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD ,
										 ValueAddMessageKeys.UNABLE_TO_BIND_DICTIONARY_TO_NULL_CACHE.format() );
		}
		
		if (dictKey  == null)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.FAILED ,
										 ValueAddMessageKeys.NULL_DICTIONARY_KEY.format() );

		}

		if (dictionary == null)
		{
			throw new ValueAddException(  ValueAddException.ReasonCode.FAILED ,
										  ValueAddMessageKeys.NULL_FIELD_DICTIONARY.format() );

		}
		if (!dictionary.isComplete())
		{ 
			throw new ValueAddException(  ValueAddException.ReasonCode.FAILED ,
										  ValueAddMessageKeys.INCOMPLETE_DICTIONARY.format() );
		}
	
		if (!dictionary.isOMM())
		{ 
			throw new ValueAddException( ValueAddException.ReasonCode.FAILED ,
										 ValueAddMessageKeys.MUST_BE_OMM_DICTIONARY.format() );
		}
		cacheDictInfo = (RFACacheFidDB)RFACacheFidDB.fetchGlobalDictionary( dictKey);
		// A cache keeps one dictionary: if it is already bound, a key naming a different shared
		// dictionary, or one with none registered, is rejected.
		if ( _myRFACacheFIDDB != null && cacheDictInfo != _myRFACacheFIDDB)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.INCORRECT_FIELD ,
					ValueAddMessageKeys.CANNOT_LOAD_DICT_WITH_NEW_KEY.format(_myRFACacheFIDDB.dictKey , dictKey) );
		}
		OMMMsg fidDBMsg = null;
		ValueAddException ex = null;
		// The encoder is released on every path below, the failing ones included.
		OMMEncoder enc = _rfaOMMPool.acquireEncoder();
		try
		{
			fidDBMsg = encodeFieldDictionary2OMMMsg( dictionary, enc);
		}
		catch ( ValueAddException ex_)
		{
			_rfaOMMPool.releaseEncoder(enc);
			throw new ValueAddException( ValueAddException.ReasonCode.FAILED ,
										 ValueAddMessageKeys.INVALID_FIELD_DICTIONARY.format() );
		}

		// First binding: the shared dictionary is created or loaded, attached natively, then
		// recorded and told about this cache.
		if ( _myRFACacheFIDDB == null)
		{
			try
			{
				if ( cacheDictInfo == null)
				{
					cacheDictInfo = RFACacheFidDB.createAndLoadUPAFidDb( dictKey, fidDBMsg, PayloadCacheImpl.this);
				}
				else
				{// cacheDictInfo != null but, this object does not have an associated dictionary yet.
					ex = cacheDictInfo.loadUPAFidDbFromOMMMsg(fidDBMsg, PayloadCacheImpl.this);
				}
			}
			catch ( ValueAddException ex_)
			{
				ex = ex_;  
			}
			_rfaOMMPool.releaseEncoder(enc);
			if ( ex != null) throw ex;

			long lRetval;
			RsslError upaError = poolAcquireRsslError();
			// Unlike upaCreateCache, a nonzero return here signals failure, and the dictionary's
			// hold for this cache is released.
			lRetval = upaSetFidDbWithCache( _cache_cPtr, cacheDictInfo.dict_cPtr, cacheDictInfo.dictKey, upaError);
			if (lRetval != 0)
			{
				cacheDictInfo.release(PayloadCacheImpl.this );
				ex = new ValueAddException( ValueAddException.ReasonCode.FAILED , upaError.text);
			}
			poolReleaseRsslError( upaError);
			if (ex  != null) throw ex;
			_myRFACacheFIDDB = cacheDictInfo;
			_myRFACacheFIDDB.addCache( PayloadCacheImpl.this);
			return;
		}

		// Already bound to this key: the dictionary content is reloaded into the existing shared
		// entry.
		try
		{
			ex = _myRFACacheFIDDB.loadUPAFidDbFromOMMMsg(fidDBMsg, PayloadCacheImpl.this);
		}
		catch ( ValueAddException ex_)
		{
			ex = ex_;
		}
		_rfaOMMPool.releaseEncoder(enc);
		if ( ex != null) throw ex;
	}

	 public void bindSharedDictionary( String dictKey )
	throws ValueAddException
	{
		long lRetval;
		RFACacheFidDB 	cacheDictInfo;
		if (dictKey  == null)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.FAILED ,
										 ValueAddMessageKeys.NULL_DICTIONARY_KEY.format() );

		}

		if ( _cache_cPtr == 0)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD ,
										 ValueAddMessageKeys.UNABLE_TO_BIND_DICTIONARY_TO_NULL_CACHE.format() );
		}
		
		// No encoding here: the key must already name a loaded dictionary.
		cacheDictInfo = (RFACacheFidDB)RFACacheFidDB.fetchGlobalDictionary( dictKey);
		if ( _myRFACacheFIDDB != null && cacheDictInfo != _myRFACacheFIDDB)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.INCORRECT_FIELD , 
					ValueAddMessageKeys.CANNOT_LOAD_DICT_WITH_NEW_KEY.format(_myRFACacheFIDDB.dictKey , dictKey) );
		}

		if (cacheDictInfo == null)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.FAILED ,
										 ValueAddMessageKeys.DICTIONARY_NOT_AVAILABLE.format( dictKey));
		}

		RsslError upaError = poolAcquireRsslError();
		lRetval = upaSetFidDbWithCache( _cache_cPtr, cacheDictInfo.dict_cPtr, cacheDictInfo.dictKey, upaError);

		ValueAddException ex = null;
		if (lRetval != 0)
		{
			ex = new ValueAddException( ValueAddException.ReasonCode.FAILED , upaError.text);
		}
		poolReleaseRsslError( upaError);
		if (ex  != null) throw ex;

		// addCache is called only on the first binding, not on a repeat bind with the same key.
		if ( _myRFACacheFIDDB == null)
		{
			_myRFACacheFIDDB = cacheDictInfo;
			_myRFACacheFIDDB.addCache( PayloadCacheImpl.this);
		}
	}


	private OMMMsg encodeFieldDictionary2OMMMsg( FieldDictionary dictionary, OMMEncoder enc )
	throws ValueAddException
	{
		OMMMsg msg = _rfaOMMPool.acquireMsg();
		OMMAttribInfo attribInfo = _rfaOMMPool.acquireAttribInfo();

		// Fixed header values for the dictionary message; the encoded result is taken from the
		// encoder, not from this msg.
		msg.setMsgType( (byte)6 );
		msg.setMsgModelType( (short)5 );
		msg.setIndicationFlags( 4 );
		msg.setRespTypeNum( (short)0 );
		msg.setState((byte)1, (byte)1, (short)0, "");
		msg.setItemGroup(1);
		// set the attrib info
		attribInfo.setName( "RWFFld" );
		attribInfo.setFilter(7);
		msg.setAttribInfo(attribInfo);

		OMMMsg encodedMsg = null;
		ValueAddException vex = null;

		 
		// Starts at 60 bytes per dictionary entry and grows by ONE_K on each overflow; 100 entries
		// tries 6000, then 7024, then 8048 bytes.
		int buff_size = 60 * dictionary.size();

		boolean isEncComplete = false;
		while ( !isEncComplete )
		{
			isEncComplete =  true;
			try
			{
				// initial encoding buffer size is estimated from the dictionary size;
				// add 1 KByte on every encoding attempt until encoding succeeds.
				enc.initialize( (short)270, buff_size );

				// encode message header
				enc.encodeMsgInit( msg, (short)128, (short)138 );

				// encode dictionary payload
				FieldDictionary.encodeRDMFieldDictionary(dictionary, enc);
				// derived OMMMsg object from encoded data
				encodedMsg = (OMMMsg)enc.getEncodedObject();
			}
			catch( IndexOutOfBoundsException ioob)
			{
				// need more encoding buffer
				isEncComplete = false;
				buff_size += ONE_K ;// add more buffer
			}
			catch (DictionaryException dex)
			{
				// Overflow can also arrive wrapped in a DictionaryException; it is detected by the
				// cause's class name and retried the same way.
				if ( dex.getCause().getClass().getName().indexOf("IndexOutOfBoundsException") != -1 )
				{
					isEncComplete = false;
					buff_size += ONE_K; // resize buffer and retry
				}
				else
				{
					vex = new ValueAddException( ValueAddException.ReasonCode.FAILED , dex.getMessage());
				}
			}
			catch (OMMException ex) 
			{
				// Any other failure ends the loop, since isEncComplete stays true, and is rethrown
				// after cleanup.
				vex = new ValueAddException( ValueAddException.ReasonCode.FAILED , ex.getMessage());
			}
			catch (Exception ex) 
			{
			 	vex = new ValueAddException( ValueAddException.ReasonCode.FAILED , ex.getMessage());
			} 
		}
		// Message and attrib info return to the pool whether or not encoding succeeded.
		_rfaOMMPool.releaseMsg(msg);
		_rfaOMMPool.releaseAttribInfo( attribInfo);
		if (vex != null )throw vex;
		return encodedMsg;
	}

	 public PayloadEntry createEntry( String entryName)
	throws ValueAddException
	{
		long entry_cPtr;
		PayloadEntryImpl impl_;

		if ( _cache_cPtr == 0)
		{
			throw new ValueAddException( ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD , 
										 ValueAddMessageKeys.CACHE_INVALID__CREATE_ENTRY_FAILED.format() );
		}

		RsslError upaError = poolAcquireRsslError();
		// A zero entry pointer means native creation failed.
		entry_cPtr = upaCreateCacheEntry( _cache_cPtr, upaError);

		ValueAddException ex = null;
		if (entry_cPtr == 0)
		{
			ex = new ValueAddException( ValueAddException.ReasonCode.FAILED , upaError.text);
		}
		poolReleaseRsslError( upaError);
		if (ex  != null) throw ex;


		// A pooled entry object is reused when available, then bound to the new native entry and
		// name.
		impl_ = (PayloadEntryImpl) _userEntryPool.get();
		if ( impl_ == null)
		{
			impl_ = new PayloadEntryImpl( PayloadCacheImpl.this);
		}
		impl_.item_cPtr = entry_cPtr;
		impl_.entryName = entryName;
		_activeEntryList.add(impl_);
		return impl_;
	}

	 public void clear()
	{
		 PayloadCacheImpl.this.internalRemoveEntries();
	}

	 void internalRemoveEntries()
	{
		PayloadEntryImpl tmpItem;

		// Each entry is reset before the list is emptied and all native entries are destroyed in
		// one call.
		for (int i=0 ; i< _activeEntryList.size() ; i++)
		{
			tmpItem =(PayloadEntryImpl)_activeEntryList.get(i);
			tmpItem.reset();
		}

		// removeAll of the list itself empties it.
		_activeEntryList.removeAll(_activeEntryList);

		upaDestroyAllEntries( _cache_cPtr);
	}

	 public void internalRemoveEntryFromActiveList( PayloadEntryImpl entry)
	{
		_activeEntryList.remove( entry);
	}

	 public String name()
	{
		return _cacheName;
	}

	 public long entryCount()
	{
		// Counts the Java-side entry list, not the native cache.
		return _activeEntryList.size();
	}

	 public ValueAddListManager<PayloadEntry> entryList()
	{
		if (_appEntryList == null)
		{
			_appEntryList = new ValueAddListManager<PayloadEntry>();
		}
		else
		{
			_appEntryList.clear();
		}

		for (int i=0 ; i <  _activeEntryList.size() ; i++)
		{
			_appEntryList.add(_activeEntryList.get(i));
		}

		return _appEntryList;
	}

	CacheBuffer poolAcquireCacheBuffer( int length, CacheBufferPool pool)
	throws ValueAddException
	{
		// First fit: the first pooled buffer at least length long, possibly much larger; a
		// 100-byte request can get a 6144-byte preallocated buffer.
		CacheBuffer	cb = (CacheBuffer)pool.get(length);

		if ( cb != null)
		{
			return cb;
		}

		CacheBuffer tmpRWFBuf_cPtr = null;
		long lRetval=0;
		RsslError rsslError = poolAcquireRsslError();

		// On a miss a new native buffer of exactly the requested length is made; it joins the pool
		// only when released.
		int bufferLength = length;
		tmpRWFBuf_cPtr = new CacheBuffer();

	    lRetval = upaCreateRsslBuffer( tmpRWFBuf_cPtr, bufferLength, rsslError );
		ValueAddException valueAddException = null;
		if ( lRetval == 0 )
		{
			String sError = rsslError.text;
			// Falls back to a fixed message when the native side gave no text.
			if ( sError == null || sError.length() == 0 )
			{
				sError = ValueAddMessageKeys.UNABLE_TO_CREATE_CACHE_BUFFER.format();
			}
			valueAddException = new ValueAddException( ValueAddException.ReasonCode.FAILED , sError );
		}
		poolReleaseRsslError( rsslError);

		if ( valueAddException != null)
		{
			throw ( valueAddException);
		}

		return tmpRWFBuf_cPtr;
	}

	void poolReleaseCacheBuffer( CacheBuffer cb, CacheBufferPool pool)
	{
		// Rewinding the data position lets the next user write from the start.
		cb.getData().position(0);
		pool.put(cb);
	}

	RsslError poolAcquireRsslError()
	{
		RsslError re=null;

		re = (RsslError)_rfaRsslErrorPool.get();
		if ( re == null)
		{
			re = new RsslError();
		}
		// Clears text and errorId so results from an earlier use never show through.
		re.text=null;
		re.errorId=-1;

		return re;
	}

	void poolReleaseRsslError( RsslError re)
	{
		_rfaRsslErrorPool.put( re);
	}

	RwfDataCreator poolAcquireRwfDataCreator()
	throws OutOfBoundsException
	{
		RwfDataCreator rdc=null;
		rdc =(RwfDataCreator) _rfaDataCreatorPool.get();
		if ( rdc == null)
		{
			rdc = RwfDataCreator.create(_rfaOMMPool);
		}
		return rdc;
	}

	void poolReleaseRwfDataCreator( RwfDataCreator rdc)
	{
		// Each creator is released before pooling, because acquire hands it out as is.
		rdc.release();
		_rfaDataCreatorPool.put(rdc);
	}

	PayloadCursorImpl poolAcquireRFACursor( int fragmentSize)
	{
		PayloadCursorImpl cursor;
		cursor = (PayloadCursorImpl)_rfaCursorPool.get();
		if ( cursor == null)
		{
			cursor = PayloadCursorImpl.internalCreate();
		}
		// Setting the fragment size also clears the completion flag; clear then resets the native
		// cursor.
		cursor.fragmentSize( fragmentSize);
		cursor.clear();
		return cursor;
	}

	void poolReleaseRFACursor( PayloadCursorImpl cursor)
	{
		_rfaCursorPool.put( cursor);
	}
	/**
	 * Copies dataLength bytes from the start of dataArray into dst at its position, advancing it;
	 * returns false without copying on zero length, null dst or too little room, as with limit
	 * 100, position 90 and length 20.
	 */
	static boolean copy( byte[] dataArray, ByteBuffer dst, int dataLength)
	{
		if ( dataLength == 0) return false;

		if ( dst == null) return false;

		if ( dataLength > (dst.limit() - dst.position()))
		{
			return false;
		}

		dst.put( dataArray,0, dataLength);

		return true;
	}

 public static void staticCleanup()
	{
		// Cleared first so a later initializeCache loads and initializes again.
		bInitializeCache = false;
		PayloadCache.destroyAll();
		if( _userCachePool != null)
		{
			// Takes recycleSize objects out of the recycle pool and drops them.
			int poolCount = _userCachePool.recycleSize();
			for ( int i=0 ; i < poolCount ; i++ )
			{
				_userCachePool.get();
			}
		}

		RFACacheFidDB.staticCleanup();
	}

	public static native int upaInitializeJNICache();
	public native long upaCreateRsslBuffer( CacheBuffer bufInfo, long rsslBufferSize, RsslError upaError);
	public native long upaCreateCache( CacheConfig config, RsslError rsslError );
	public native void upaDestroyCache( long cache_cPtr);
	public native int upaSetFidDbWithCache( long cache_cPtr, long dict_cPtr, String dictKey, RsslError upaError);
	public native long upaCreateCacheEntry( long cachePtr, RsslError upaError);
	public native long upaDestroyAllEntries( long cachePtr);
 
}
