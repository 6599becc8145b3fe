package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

/**
 * Base for pooled data values. The encoded payload lives in one typed buffer created with the
 * instance and reused through clear() and setBuffer(); the field is never reassigned.
 */
abstract class RwfData implements OMMDataInt, RwfPoolableInt {

	/*
	 * Instance Variables
	 */
	RwfTypedBuffer _payloadBuffer;
	boolean _blank;
	RwfDataFormat _parent;
	OMMPoolInt _pool;
	byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
	byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

	boolean _b32Type;

	public RwfData(OMMPool pool) {
		// The pool must be an OMMPoolInt; any other OMMPool fails here with ClassCastException.
		_pool = (OMMPoolInt) pool;
		_payloadBuffer = new RwfTypedBuffer();
	}

	/**
	 * Returns the pool used for this object. An OMMPool is associated with every
	 * object that is, or can be, pooled.
	 * 
	 *
	 */
	public OMMPool getPool() {
		return _pool;
	}

	/**
	 * Sets the pool used for this object. An OMMPool once set can not be changed.
	 * 
	 * @param pool The pool to be assigned.
	 * 
	 *
	 */
	public void setPool(OMMPoolInt pool) {
		// throw an exception if pool already set or pool is null.
		if (_pool == null && pool == null)
			throw new OMMException(OMMKeys.ALREADY_RELEASED.format());
		else if (_pool != null && pool != null)
			throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());

		// Only two moves are allowed: unset to set on acquire, and set to unset on release.
		// Passing null when already unset, or a second pool when one is set, throws.
		_pool = pool;
	}

	/*
	 * From OMMData
	 */


	/**
	 *  True if this data is primitive.
	 * 
	 * @return true
	 */
	public boolean isPrimitive() {
		return true;
	}

	/**
	 * Returns the length of the encoded data.
	 * 
	 * @return The length of this data as encoded; in bytes.
	 * @see #isPrimitive
	 */
	public int getEncodedLength() {
		return _payloadBuffer.length();
	}
	
	/**
	 * Returns a byte array encoding this data. The returned length is equivalent
	 * to OMMData.getEncodedLength().
	 * 
	 * @return A byte array containing the encoded data.
	 */
	public byte[] getBytes() {
		return _payloadBuffer.getBytes();
	}

	/**
	 * Encodes this data into the supplied byte array. The length of the byte
	 * array must be no less than the value returned by getEncodedLength(). The
	 * offset indicates where the encoding should begin.
	 * 
	 * @param target The byte[] for the data to be encoded into.
	 * @param offset The position within target to begin encoding at.
	 * @return The number of bytes encoded.
	 */
	public int getBytes(byte[] target, int offset) {
		return _payloadBuffer.getBytes(target, offset);
	}

	public RwfTypedBuffer getBuffer() {
		return _payloadBuffer;
	}

	public void setBuffer(RwfTypedBuffer buffer) {
		// The owned buffer is updated in place, so a reference taken from getBuffer() stays the
		// same object.
		_payloadBuffer.set(buffer);
	}
	/**
	 * Release reference to this decoder and buffer
	 */
	public void releaseBuffers() {
		// Only the payload is cleared; the blank flag, parent and versions stay, unlike clear().
		_payloadBuffer.clear();
	}

	/**
	 * Resets this OMMData.
	 * 
	 *
	 */
	public void clear() {
		// Every field goes back to its default except the pool, which stays so the instance can be
		// returned to it.
		_blank = false;
		_parent = null;
		_payloadBuffer.clear();
		_majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
		_minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
	}

	/**
	 * Indicates that this should be treated as a blank primitive.
	 */
	public void setBlank() {
		_blank = true;
	}

	/**
	 * Indicates that this is a blank field.
	 * 
	 * @return True if this is a blank primitive.
	 */
	public boolean isBlank() {
		return _blank;
	}

	/**
	 * @return majorVersion associated MetaInfo member or RfaConstants.DEFAULT_MAJOR_VERSION
	 */
	public byte getMajorVersion() {
		return _majorVersion;
	}

	/**
	 * @return minorVersion associated MetaInfo member or RfaConstants.DEFAULT_MINOR_VERSION
	 */
	public byte getMinorVersion() {
		return _minorVersion;
	}

	/**
	 * Associate MajorVersion/MinorVersion with this data instance.
	 * @param majorVersion byte value submitted as Major Version
	 * @param minorVersion byte value submitted as Minor Version
	 */
	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion) {
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;		
	}

	/*
	 * End of OMMData
	 ***********************************************************************/
	
	/*
	 * From RwfData
	 */

	/**
	 * Encode this data into the RWF encoder.
	 *
	 * @param encoder 
	 */
	public abstract void encode(RwfEncoder encoder);
	
	/**
	 *  This is an internal interface on RWF level. User should
	 * never call it.
	 * 
	 * @param decoder
	 * @param buffer
	 * @return null
	 * @throws OutOfBoundsException
	 */
	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer buffer) throws OutOfBoundsException {
		// Base form decodes nothing and returns null; a type that decodes into its own form must
		// override this.
		return null;
	}

	/**
	 * No-op in the base class.
	 */
	public void setTo32TypeForDeprecation(short type) {
	    
	}
}
