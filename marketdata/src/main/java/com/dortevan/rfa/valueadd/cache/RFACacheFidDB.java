package com.dortevan.rfa.valueadd.cache;

import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.util.SinglePool;
import com.dortevan.rfa.valueadd.util.ValueAddException;
import com.dortevan.rfa.valueadd.util.ValueAddMessageKeys;
import com.dortevan.rssl.transport.CacheBuffer;
import com.dortevan.rssl.transport.RsslError;

import java.util.Hashtable;

/**
 * This wraps a native field dictionary that caches share by key. Instances are recycled through a
 * static pool, and the native dictionary is freed when the last cache releases it.
 */
class RFACacheFidDB {

	// static tracking members.
	static Hashtable <String, RFACacheFidDB> _key_vs_rfaDict_Map = new Hashtable <String, RFACacheFidDB>();
	static SinglePool _rfaDictionaryPool = new SinglePool();

	// member fields
	String dictKey;

	long dict_cPtr;		 // UPA dictionary pointer

	Hashtable <PayloadCacheImpl, PayloadCacheImpl> _cacheList =
			new Hashtable<PayloadCacheImpl, PayloadCacheImpl>();


	public static Object fetchGlobalDictionary(String dictKey) {
		return _key_vs_rfaDict_Map.get(dictKey);
	}

	public static RFACacheFidDB createAndLoadUPAFidDb(String dictKey, OMMMsg msg, PayloadCacheImpl cache) throws ValueAddException {
		RFACacheFidDB value = poolAcquireDictionary();
		// On failure, upaCreateAndLoad has already freed the native dictionary and cleared the
		// fields, so the object can go straight back to the pool.
		ValueAddException ex = value.upaCreateAndLoad(dictKey, msg, cache);

		if (ex != null) {
			poolReleaseDictionary(value);
			throw ex;
		}

		return value;
	}

	ValueAddException upaCreateAndLoad(String dictKey, OMMMsg msg, PayloadCacheImpl cache) throws ValueAddException {

		ValueAddException ex = null;
		long cPointer = upaCreateFIDDictionary(dictKey);

		// A zero pointer means native creation failed, and this object's fields are left
		// unchanged.
		if (cPointer == 0) {
			ex = new ValueAddException(ValueAddException.ReasonCode.FAILED,
			                           ValueAddMessageKeys.UNABLE_TO_CREATE_DICTIONARY.format(dictKey));
			return ex;
		}

		this.dictKey = dictKey;
		this.dict_cPtr = cPointer;

		// now load the db
		ex = loadUPAFidDbFromOMMMsg(msg, cache);

		if (ex == null) {
			_key_vs_rfaDict_Map.put(dictKey, this);
		}
		else {
			// release the dictionary and set the dict_cPtr to 0.
			this.dictKey = null;
			this.dict_cPtr = 0;

			upaReleaseFIDDictionary(cPointer);
		}

		return ex;
	}

	public ValueAddException loadUPAFidDbFromOMMMsg(OMMMsg msg, PayloadCacheImpl cache) throws ValueAddException {
		byte[] data = ((OMMMsgInt)msg).getReferenceToByteArrayData();
		// getEncodedLength adds headroom and can pass the array's end; only the array is copied, as apply does.
		int len = Math.min(data.length, ((OMMMsgInt)msg).getEncodedLength());

		// get the cache buffer corresponding to the data length.
		CacheBuffer buff = cache.poolAcquireCacheBuffer(len, cache._cacheBufferWritePool);
		PayloadCacheImpl.copy(data,buff.getData(),len);
		buff.getData().position(0);

		// load data into UPA dictionary
		RsslError _error = cache.poolAcquireRsslError();

		int ret = upaLoadDictionaryFromBuffer(dict_cPtr, buff._upaBufferCPtr, len, _error);
		ValueAddException ex = null;

		if (ret != 0) {
			ex = new ValueAddException(ValueAddException.ReasonCode.FAILED, _error.text);
		}

		// release cache buffer, _error objects
		cache.poolReleaseCacheBuffer(buff, cache._cacheBufferWritePool);
		cache. poolReleaseRsslError(_error);

		return ex;
	}

	/**
	 * This returns false while other caches still use the dictionary. A dictionary with no caches
	 * added is freed on the first release. true means the native release returned 0.
	 */
	boolean release(PayloadCacheImpl cache) {
		// remove this cache from our cacheList
		_cacheList.remove(cache);

		// do not delete this dict if cacheList size is not zero
		if (_cacheList.size() != 0) {
			return false;
		}

		// cleanup the dictionary
		long ret = upaReleaseFIDDictionary(dict_cPtr);

		// remove from global
		_key_vs_rfaDict_Map.remove(dictKey);

		// return object to pool.
		dictKey = null;
		dict_cPtr = 0;

		poolReleaseDictionary(this);
		return ret == 0;
	}

	/**
	 * A created dictionary has no caches until this is called.
	 */
	public void addCache(PayloadCacheImpl pc) {
		_cacheList.put(pc, pc);
	}

	static RFACacheFidDB poolAcquireDictionary() {
		RFACacheFidDB value = (RFACacheFidDB)_rfaDictionaryPool.get();

		if (value == null) {
			value = new RFACacheFidDB();
		}

		return value;
	}

	static void poolReleaseDictionary(RFACacheFidDB value) {
		_rfaDictionaryPool.put(value);
	}

	/**
	 * This takes pooled objects out of the pool without returning them.
	 */
	static void staticCleanup() {
		if (_rfaDictionaryPool != null) {
			for(int i = 0, n = _rfaDictionaryPool.recycleSize(); i < n; i ++) {
				_rfaDictionaryPool.get();
			}
		}
	}


//
// UPA JNI methods below
//

	public native long upaCreateFIDDictionary(String dictionaryName);
	public native int upaReleaseFIDDictionary(long dict_cPtr);
	public native int upaLoadDictionaryFromBuffer(long dict_cPtr, long buff_cPtr, int len, RsslError _error);
}
