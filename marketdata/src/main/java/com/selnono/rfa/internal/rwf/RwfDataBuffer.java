package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMTypes;

import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Holds either a String given to setString() or encoded payload bytes. toString() prefers the
 * String; getBytes(byte[], int) prefers a non-empty payload.
 */
class RwfDataBuffer extends RwfData implements OMMDataBuffer {
	/*
	 * Instance Variables
	 */
	short _type;

	/**
	 * A String to represent the value of this data, without decoding its byte
	 * array.
	 */
	private String _string;

	/**
	 * Optional. partial update postition.
	 */
	int _hpos;

	char[] _charBuffer;

	static final String EMPTY_STRING = "";

	/**
	 * Constructs a RwfDataBuffer.
	 * 
	 * @param type The type of this data.
	 * @param pool The pool used to pool this object.
	 */
	public RwfDataBuffer(short type, OMMPoolInt pool) {
		super(pool);
		_type = type;
		// -1 means no partial-update position; clear() and resetHPos() restore it.
		_hpos = -1;
	}

	/**
	 * Resets this OMMData.
	 * 
	 *
	 */
	public void clear() {
		_hpos = -1;
		_string = null;
		super.clear();
	}

	public void resetHPos() {
		_hpos = -1;
	}

	/*
	 * From OMMData
	 */

	/**
	 * Returns true if the type of this data is in the primitive range
	 * (0x7F or below).
	 */
	public boolean isPrimitive() {
		// Replaces the base rule that is always true: only types of 0x7F (127) or below count as
		// primitive, so 0x80 (128) does not.
		return _type <= 0x7F;
	}

	/*
	 * From OMMDataBuffer
	 */

	/**
	 * Returns the type of this data.
	 * 
	 */
	public short getType() {
		return _type;
	}

	/**
	 * Encodes this data into the supplied byte array. The length of the byte
	 * array must be no less than the value returned by <code>getEncodedLength()</code>.
	 * The <code>offset</code> indicates where the encoding should begin.
	 * 
	 * @param target The byte array to contain this data when encoded.
	 * @param offset The point in target to begin encoding this data at.
	 */
	public int getBytes(byte[] target, int offset) {
		// && binds before ||, so the payload is used when it holds bytes or no String is set. The
		// String is written only when the payload is empty.
		if (_payloadBuffer != null && _payloadBuffer.length() != 0
				|| _string == null)
			return _payloadBuffer.getBytes(target, offset);
		// This deprecated overload writes the low 8 bits of each char, one byte per char, so the
		// count returned is the String length. For example, "abc" writes 3 bytes.
		_string.getBytes(0, _string.length(), target, offset);
		return _string.length();
	}

	private char[] acquirCharBuffer(int minLength) {
		// The array is at least 64 chars, or twice the request above 64: 10 gives 64 and 100 gives
		// 200. It is reused across calls, so results are copied out into a new String.
		if (_charBuffer == null || _charBuffer.length < minLength)
			_charBuffer = new char[(minLength > 64) ? minLength * 2 : 64];

		return _charBuffer;
	}

	/**
	 * Returns this data as a String. If a string was set by
	 * <code>setString(String)</code>, the byte array will not be decoded.
	 * 
	 * @return A String representation of this data.
	 * @see #getString(String)
	 */
	public String toString() {
		if (_string != null)
			return _string;
		else {
			try {
				switch (_type) {
				case 17:
					// A blank value returns "" without touching the payload.
					return (isBlank()) ? EMPTY_STRING : RwfUtil.createRBCS( _payloadBuffer.getReferenceToByteArrayData(),
								_payloadBuffer.startPosition, _payloadBuffer.length);

				case 19:
					return (isBlank()) ? EMPTY_STRING : RwfUtil.createRMTES( _payloadBuffer.getReferenceToByteArrayData(),
								_payloadBuffer.startPosition, _payloadBuffer.length);
					
				case 18:
					// decoded as UTF-8
					try {
						if(isBlank()) 
							return EMPTY_STRING;

							byte[] bytes = this._payloadBuffer.getReferenceToByteArrayData();
							// Sized to the whole backing array, which bounds the output because
							// UTF-8 yields no more chars than bytes.
							char[] chars = acquirCharBuffer(bytes.length);
							int lenght = ByteRoutines.utf8ToCharArray(chars, 0, bytes, this._payloadBuffer.startPosition, this._payloadBuffer.length);
							return new String(chars, 0, lenght);

					} catch (UTFDataFormatException utf) {
						// Rethrown as UnsupportedEncodingException so the outer catch falls
						// through to the raw byte copy below.
						throw new UnsupportedEncodingException(OMMKeys.UTF_DECODING_ERROR.format());
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Do nothing
			}
			byte[] bytes = getBytes();
			// Used for other types and after a decode failure. With a high byte of 0, each byte
			// becomes one char from 0 to 255.
			return new String(bytes, 0, 0, bytes.length);
		}
	}

	/**
	 * Returns this data as a String with the specified character encoding.
	 * 
	 * @param charsetName The characterset encoding the String is to use.
	 * @return The String representation of this data, in the appropriate
	 *         encoding.
	 */
	public String getString(String charsetName) {
		// A set String is returned as is, ignoring charsetName.
		if (_string != null)
			return _string;
		else {
			byte[] bytes = getBytes();
			try {
				return new String(bytes, charsetName);
			} catch (UnsupportedEncodingException e) {
				// An unknown charset falls back to the same byte-per-char mapping instead of
				// throwing.
				return new String(bytes, 0, 0, bytes.length);
			}
		}
	}

	/**
	 * Sets a String, without encoding the underlying byte array.
	 * 
	 * @param value
	 */
	public void setString(String value) {
		// Null or empty marks the value blank, and any non-empty String clears the blank flag.
		_blank = (value == null || value.length() == 0);
		_string = value;
	}

	
	/*
	 * From RwfData
	 */

	/**
	 * Encodes this data into the supplied byte buffer of the RWF encoder.
	 *
	 * @param encoder
	 */
	public void encode(RwfEncoder encoder) {
		// Encodes the payload bytes from getBytes(), not a String given to setString().
		encoder.encodeBytes(this.getBytes());
	}

	/*
	 * From OMMData
	 */

	public int horizontalPosition() {
		return _hpos;
	}

	/* (non-Javadoc)
	 * @see com.selnono.rfa.omm.OMMDataBuffer#hasPartialUpdates()
	 */
	public boolean hasPartialUpdates() {
		// Only type 19 can carry partial updates, and a payload that fails to decode reports none.
		if (_type == 19 && !isBlank())
			try {
				return _payloadBuffer.decoder.hasPartial(_payloadBuffer.startPosition,_payloadBuffer);
			} catch (OutOfBoundsException e) {
				// The buffer could not be decoded.
				return false;
			}
		else
			return false;
	}

	public Iterator partialUpdateIterator() {
		// Other types throw instead of returning an empty iterator.
		if (_type != 19)
			throw new UnsupportedOperationException(OMMKeys.UNSUPPORTED_OPERATION_WITH_DETAILS
					.format(OMMTypes.toString(_type), "partialUpdateIterator()"));

		return new RwfPartialIterator(this._payloadBuffer);
	}

	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,RwfTypedBuffer buffer) throws OutOfBoundsException {
		return decoder.decodeBuffer(this, buffer);
	}
}
