package com.dortevan.rfa.valueadd.cache;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfDataCreator;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMTypes;
import com.dortevan.rfa.valueadd.util.ValueAddException;
import com.dortevan.rfa.valueadd.util.ValueAddMessageKeys;
import com.dortevan.rssl.transport.CacheBuffer;
import com.dortevan.rssl.transport.RsslError;

import java.nio.ByteBuffer;

/**
 * Each entry is tied to one native cache cell through item_cPtr, and 0 means it is not registered.
 * dataType 128 marks an entry that holds no applied payload. Until a successful apply replaces it,
 * retrieve refuses to run.
 */
class PayloadEntryImpl extends PayloadEntry {

	PayloadCacheImpl parentCache;
	String entryName;
	short dataType;
	long item_cPtr;			  // UPA wrapper cell pointer

	int major_version;
	int minor_version;

	public PayloadEntryImpl(PayloadCacheImpl pc) {
		// 128 is the "nothing applied" marker that retrieve checks. clear and reset set it back to
		// this value.
		dataType = OMMTypes.NO_DATA;
		item_cPtr = 0;
		parentCache = pc;
	}

	public static PayloadEntry create (PayloadCache cache, String name) throws ValueAddException {
		if (cache == null) {
			throw new ValueAddException(ValueAddException.ReasonCode.FAILED, ValueAddMessageKeys.NULL_CACHE.format());
		}

		return (((PayloadCacheImpl)cache).createEntry(name));
	}


	public void apply(OMMMsg msg) throws ValueAddException {
		if (msg == null) {
			throw new ValueAddException(ValueAddException.ReasonCode.FAILED,
					ValueAddMessageKeys.NULL_OMM_MSG.format());
		}

		// check if this entry is registered with the cache
		if (item_cPtr == 0) {
			throw new ValueAddException(ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD,
					ValueAddMessageKeys.ENTRY_INVALID__APPLY_FAILED.format());
		}

		byte[] data = ((OMMMsgInt)msg).getReferenceToByteArrayData();
		// The backing array can be longer than the encoded message, so only the encoded bytes are
		// copied. For example, a 4096-byte array holding a 300-byte message copies 300.
		int dataLength = data.length;
		final int encodedLength = msg.getEncodedLength();
		if (dataLength > encodedLength) {
			dataLength = encodedLength;
		}

		// get a cache buffer
		CacheBuffer buff =  parentCache.poolAcquireCacheBuffer(dataLength, parentCache._cacheBufferWritePool);
		PayloadCacheImpl.copy(data,buff.getData(),dataLength);

		buff.getData().position(0);

		RsslError _error = parentCache.poolAcquireRsslError();

		// The versions are kept because every later upaRetrieve passes them back to the native
		// side.
		final int prevMajorVersion = major_version;
		final int prevMinorVersion = minor_version;
		major_version = msg.getMajorVersion();
		minor_version = msg.getMinorVersion();
		
		int upaRetCode = upaApply(item_cPtr, buff._upaBufferCPtr, dataLength, major_version, minor_version, _error);

		ValueAddException exception = null;

		if (upaRetCode != 0) {
			exception = new ValueAddException(ValueAddException.ReasonCode.FAILED, _error.text);
		}

		// release the structures back to the pool before throwing any exception.
		parentCache.poolReleaseCacheBuffer(buff, parentCache._cacheBufferWritePool);
		parentCache.poolReleaseRsslError(_error);

		// throw the exception now
		if (exception != null) {
			// A failed apply restores the previous versions and leaves dataType as it was.
			major_version = prevMajorVersion;
			minor_version = prevMinorVersion;

			throw exception;
		}

		// all is well, save the dataype for this entry
		dataType = msg.getDataType();
	}

	public OMMData retrieve( PayloadCursor cursor) throws ValueAddException {
		// check if this entry is registered with the cache
		if (item_cPtr == 0) {
			throw new ValueAddException(ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD,
					ValueAddMessageKeys.ENTRY_INVALID__FETCH_FAILED.format());
		}

		// check if payload was previously applied
		if (dataType == OMMTypes.NO_DATA) {
			throw new ValueAddException(ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD,
			                            ValueAddMessageKeys.PAYLOAD_NOT_APPLIED.format());
		}

		// flags
		boolean isDefaultCursor = false;
		// This stays true only for a caller cursor whose fragment size is 0, and only that cursor
		// is marked complete on success. A null cursor gets pooled default settings and is never
		// marked.
		boolean isFullIteration = true;
		boolean isCursorOperationSuccess = true;
		
		OMMData ommdata = null;

		PayloadCursorImpl cur = null, cursor_internal = null;

		if (cursor == null) {							// default fragment size, full data retrieval
			isDefaultCursor = true;
			isFullIteration = false;

			// get a cursor from the pool
			cur = parentCache.poolAcquireRFACursor(PayloadCursorImpl.DEFAULT_FRAGMENT_SIZE);

			cursor_internal = cur;
		}

		// check if default iteration on fragment size basis
		else if (cursor.fragmentSize() == 0) {		// no more fragments to be fetched
			isDefaultCursor = true;

			// get a cursor from the pool
			cur = parentCache.poolAcquireRFACursor(PayloadCursorImpl.DEFAULT_FRAGMENT_SIZE);

			cursor_internal = cur;
		}

		// user initiated cursor
		else {
			// check if cursor is valid
			if (((PayloadCursorImpl)cursor).cursor_cPtr == 0) {
				throw new ValueAddException(ValueAddException.ReasonCode.MISSING_REQUIRED_FIELD,
				                            ValueAddMessageKeys.CURSOR_INVALID__FETCH_FAILED.format());
			}

			isFullIteration = false;

			cursor_internal = (PayloadCursorImpl)cursor;
		}

		// clear any existing dataCreator
		if (_currentRwfDataCreator != null) {
			parentCache.poolReleaseRwfDataCreator(_currentRwfDataCreator);
			_currentRwfDataCreator = null;
		}

		ValueAddException exception = null;
		String errorText = null;

		RsslError _error = parentCache.poolAcquireRsslError();
		int upaRetCode = 0;

		CacheBuffer buff = null;

		try {
			buff = parentCache.poolAcquireCacheBuffer(cursor_internal.fragmentSize(), parentCache._cacheBufferReadPool);

			// The while condition only turns false together with a break, so the loop ends only on
			// success or an error. Default cursors keep retrying with larger buffers.
			do {
				upaRetCode = upaRetrieve(item_cPtr, buff._upaBufferCPtr, cursor_internal.fragmentSize(),
				                         major_version, minor_version, cursor_internal, cursor_internal.cursor_cPtr, _error);

				if (upaRetCode == 0) {		 // success, need to create the RFA payload data.
					// fetch ByteBuffer from UPA CacheBuffer..    // Set up ByteBuffer from JNI allocated structure
					ByteBuffer dataBuff = buff.getData();
					dataBuff.position(0);

					int oldDataBuffLimit = dataBuff.limit();
					// The limit is narrowed to the bytes upaRetrieve reported, so createOMMData
					// reads no stale pool data. The old limit is restored before the buffer
					// returns to the pool.
					dataBuff.limit(cursor_internal.upaDataLength);

					_currentRwfDataCreator = parentCache.poolAcquireRwfDataCreator();
					ommdata = _currentRwfDataCreator.createOMMData(dataType, dataBuff);

					dataBuff.limit(oldDataBuffLimit);

					if (isFullIteration) {
						((PayloadCursorImpl)cursor).setComplete(true);
					}

					break;
				}
				else if (upaRetCode == -21) {	// buffer too small
					// A caller-sized cursor is never resized. It gets INSUFFICIENT_RESOURCE
					// instead.
					if (!isDefaultCursor) { // user set his/her own cursor, inform that the buffer is too small
						errorText = _error.text;
						exception = new ValueAddException(ValueAddException.ReasonCode.INSUFFICIENT_RESOURCE, errorText);
						isCursorOperationSuccess = false;
						break;
					}
					else {
						// increament fragment size
						int fragmentSize = cursor_internal.fragmentSize() + PayloadCursorImpl.DEFAULT_FRAGMENT_SIZE;
						cursor_internal.fragmentSize(fragmentSize);

						// release the buffer to the pool and acquire another one from pool.
						if (fragmentSize > buff._length) {
							parentCache.poolReleaseCacheBuffer(buff, parentCache._cacheBufferReadPool);
							buff = parentCache.poolAcquireCacheBuffer(fragmentSize, parentCache._cacheBufferReadPool);
						}	// else reuse current
					}
				}
				else {	 // some other error
					// get error text, set fetch success to false
					errorText = _error.text;
					isCursorOperationSuccess = false;

					exception = new ValueAddException(ValueAddException.ReasonCode.FAILED, errorText);
					break;
				}

			} while (isCursorOperationSuccess);			  // retry with a larger buffer until success or error
		}
		catch (OutOfBoundsException ex) {
			errorText = ex.getMessage();
			exception = new ValueAddException(ValueAddException.ReasonCode.FAILED, errorText);
		}
		catch (ValueAddException ex) {
			exception = ex;
		}

		// return objects to pool
		parentCache.poolReleaseRsslError(_error);
		parentCache.poolReleaseCacheBuffer(buff, parentCache._cacheBufferReadPool);

		// Only the cursor taken from the pool is released. A caller's cursor stays with the
		// caller.
		if (cur != null) {
			parentCache.poolReleaseRFACursor(cur);
		}

		if (exception != null) {
			throw exception;
		}

		return ommdata;
	}

	/**
	 * The native cell is emptied, but the entry stays registered, so apply can be called again.
	 */
	public void clear() {
		// check if this entry is registered with the cache
		if (item_cPtr == 0) {
			return ;
		}

		if (_currentRwfDataCreator != null) {
			parentCache.poolReleaseRwfDataCreator(_currentRwfDataCreator);
			_currentRwfDataCreator = null;
		}

		dataType = OMMTypes.NO_DATA;
		upaClearEntry(item_cPtr);
	}

	/**
	 * The native cell is destroyed and the entry is unlinked from the parent before reset. reset
	 * nulls parentCache.
	 */
	public void destroy() {
		// check if this entry is registered with the cache
		if (item_cPtr == 0) {
			return;
		}

		if (_currentRwfDataCreator != null) {
			parentCache.poolReleaseRwfDataCreator(_currentRwfDataCreator);
			_currentRwfDataCreator = null;
		}

		// destroy this node in the cache
		upaDestroyEntry(item_cPtr);

		// remove it from active list of the parent
		parentCache.internalRemoveEntryFromActiveList(this);

		// and reset all variables
		reset();
	}

	/**
	 * After reset, apply and retrieve throw, and clear and destroy do nothing.
	 */
	public void reset() {
		parentCache = null;
		item_cPtr = 0;

		entryName = null;
		dataType = OMMTypes.NO_DATA;

		major_version = 0;
		minor_version = 0;
	}

	public String name() {
		return entryName;
	}

	public short dataType() {
		return dataType;
	}


//
// UPA JNI methods below
//
	public native int upaApply(long item_cPtr, long dataCacheBufferCPtr, int dataLength, int major_version, int minor_version, RsslError _error);
	public native int upaRetrieve(long item_cPtr,   long dataCacheBufferCPtr, int fragmentSize, int major_version, int minor_version, PayloadCursorImpl cursor, long cursor_cPtr, RsslError _error);
	public native void upaClearEntry(long item_cPtr);
	public native void upaDestroyEntry(long item_cPtr);

	RwfDataCreator _currentRwfDataCreator;
}
