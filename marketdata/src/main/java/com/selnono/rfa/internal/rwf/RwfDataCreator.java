package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataArrayReader;
import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMPool;

import java.nio.ByteBuffer;

/**
 * Converts encoded RWF data held in a ByteBuffer into OMMData instances.
 */

public class RwfDataCreator {

	/**
	 * One byte array, reader, decoder and typed buffer are reused by every call. Each result
	 * replaces the previous one, so only the latest OMMData is valid.
	 */
	OMMPoolInt _ommPool;

	DataReader _dataReader;

	RwfDecoder _rwfDecoder;

	RwfTypedBuffer _rwfTypedBuffer;

	byte[] _rwfData;

	OMMData _currentOMMData;

	/**
	 * 6 * 1024 = 6144 bytes to start. On growth it is added as headroom, so a 10000-byte input
	 * gets a 16144-byte array.
	 */
	int DEFAULT_SIZE = 6 * 1024;

	static final int STATUS_NONE = 0;

	static final int STATUS_SET_DATA = 1;

	static final int STATUS_DECODE_DATA = 2;

	int _decodeStatus;

	private RwfDataCreator() {
	}

	private void initialize(OMMPool ommPool) throws OutOfBoundsException {
		_ommPool = (OMMPoolInt) ommPool;
		_rwfData = _ommPool.acquireByteArray(DEFAULT_SIZE);

		DataArrayReader dataReader = new DataArrayReader(true);
		try {
			dataReader.setData(_rwfData, 0, _rwfData.length);
		} catch (OutOfBoundsException e) {
			throw e;
		}

		RwfDecoder rwfDecoder = RwfDecoder.create(_ommPool);
		rwfDecoder.setPlainReader(dataReader);

		RwfTypedBuffer typedBuffer = ((RwfPool) _ommPool).acquireTypedBuffer();
		// Binds the buffer to the decoder with type 0 and zero length; each create call sets the
		// real type and length.
		typedBuffer.set((short) 0, 0, 0, rwfDecoder);

		// Set object alive
		_dataReader = dataReader;
		_rwfDecoder = rwfDecoder;
		_rwfTypedBuffer = typedBuffer;
	}

	/**
	 * Creates and initializes a RwfDataCreator.
	 * 
	 * @param ommPool
	 *            Pool to use when {@link #createOMMData} is called.
	 * @throws OutOfBoundsException
	 */
	public static RwfDataCreator create(OMMPool ommPool)
			throws OutOfBoundsException {
		RwfDataCreator creator = new RwfDataCreator();
		creator.initialize(ommPool);
		return creator;
	}

	public OMMData createOMMData1(short type, ByteBuffer data) {

		// data should be at position 0, because limit() is taken as the byte count and get() reads
		// that many bytes from the current position.
		int dataSize = data.limit();
		if (dataSize > _rwfData.length) {
			// The old array goes back to the pool, and the reader is repointed so the decoder
			// reads the new one.
			_ommPool.releaseByteArray(_rwfData);
			_rwfData = _ommPool.acquireByteArray(dataSize + DEFAULT_SIZE);
			try {
				_dataReader.setData(_rwfData, 0, _rwfData.length);
			} catch (OutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		data.get(_rwfData, 0, dataSize);

		RwfPoolableInt decoded = null;
		try {
			_rwfTypedBuffer.type = type;
			_rwfTypedBuffer.length = data.limit();
			// Decode failures are swallowed, so this variant returns null instead of throwing.
			decoded = _rwfDecoder.decode(_rwfTypedBuffer);
		} catch (OutOfBoundsException e) {
		}
		_currentOMMData = (OMMData) decoded;
		return _currentOMMData;
	}

	/**
	 * Creates an OMMData instance from the buffer passed-in. This data is valid
	 * only until the next time this method is called.
	 * 
	 * @param type
	 *            Type of the encoded data.
	 * @param data
	 *            Buffer containing data
	 * @return OMMData instance.
	 */
	public OMMData createOMMData(short type, ByteBuffer data)
			throws OutOfBoundsException {
		// Records how far the last call got: SET_DATA once the array was replaced, DECODE_DATA
		// once the bytes were copied.
		_decodeStatus = STATUS_NONE;
		// Expand buffer if necessary ( current buffer possibly grew bigger than
		// expected).
		int dataSize = data.limit();
		if (dataSize > _rwfData.length) {
			_ommPool.releaseByteArray(_rwfData);
			_rwfData = _ommPool.acquireByteArray(dataSize + DEFAULT_SIZE);
			_decodeStatus = STATUS_SET_DATA;
			_dataReader.setData(_rwfData, 0, _rwfData.length);
		}
		data.get(_rwfData, 0, dataSize);

		_decodeStatus = STATUS_DECODE_DATA;

		_rwfTypedBuffer.type = type;
		_rwfTypedBuffer.length = data.limit();
		_currentOMMData = (OMMData) _rwfDecoder.decode(_rwfTypedBuffer);
		return _currentOMMData;
	}

	/**
	 * Releases the last created OMMData back to the pool. The internal byte
	 * buffer is kept for reuse by the next call to {@link #createOMMData}.
	 * 
	 */
	public void release() {
		// Only the latest result goes back to the pool; the byte array is kept for the next call.
		if (_currentOMMData != null) {
			_ommPool.releaseData(_currentOMMData);
		}
	}
}
