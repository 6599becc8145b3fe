/*
 * Decodes RWF wire data into pooled OMM objects, and does most of it lazily. Container decoders
 * read only a header and record typed sub-buffers (type, start, length, decoder) that point back
 * into the same data. The entry decoders then walk those sub-buffers one entry at a time,
 * shrinking each as they go. decode dispatches on a buffer's type code to the matching method, and
 * unsafeDecodeMsg parses a whole message header into an RwfMsgParsed and marks where the payload
 * starts. Each buffer-based call first runs setupDecodeFor, which rejects buffers from other
 * decoders, takes the _decoding guard and narrows a reader to the buffer's window; endDecode
 * releases the guard. No constructor assigns _currentReader, so a reader must be supplied through
 * setReader, setCurrentReader or createArrayReader before the first decode.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataArrayReader;
import com.selnono.io.DataReader;
import com.selnono.io.DataWindowReader;
import com.selnono.io.InvalidDataException;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rmtes.RmtesCodes;

class RwfDecoder
{
	/**
	 * Minimum number of header bytes that must still remain after the extended header before
	 * unsafeDecodeMsg reads a part number; if fewer remain, the wire flag that announced the part
	 * number is cleared instead.
	 */
	private static final int	MIN_PART_NUM_LEN		= 1;
	/**
	 * Same remaining-bytes test for the user-rights mask that post messages carry after the part
	 * number; when it fails, no mask is set.
	 */
	private static final int	MIN_USER_RIGHTS_LEN		= 1;
	/**
	 * Two unsigned ints, publisher address then publisher id. Refresh, status and update messages
	 * read them only when this many bytes remain before the header end, and otherwise drop hint
	 * bit 0x2000.
	 */
	private static final int	MAX_PUBLISHER_INFO_LEN	= 8;

	/**
	 * Version handed to every DataArrayReader this decoder builds. Constructors that take a
	 * version call setVersion before building readers so the new values are the ones used.
	 */
	protected byte				_majorVersion			= RfaConstants.DEFAULT_MAJOR_VERSION;
	protected byte				_minorVersion			= RfaConstants.DEFAULT_MINOR_VERSION;

	/**
	 * Source reader. With _bSwapReaders on, setupDecodeFor narrows this one and wraps it; with it
	 * off, it simply mirrors _currentReader after each setup.
	 */
	private DataReader			_reader;
	/**
	 * Reader that every decode method reads from; it is either a supplied reader or one of the two
	 * wrapper readers below, as chosen by swapReader.
	 */
	protected DataReader		_currentReader;
	/**
	 * Reusable wrappers, built only by the constructors that leave swapping on. Each setup
	 * overwrites the wrapper's previous data, so only one wrapped window is live at a time.
	 */
	private DataArrayReader		_arrayReader			= null;
	private DataWindowReader	_windowReader			= null;
	
	/**
	 * Pool that supplies every object the decode methods return. The no-argument constructor
	 * leaves it null, so decodes that acquire pooled objects need one of the other constructors.
	 */
	private OMMPoolInt			_pool;

	/**
	 * Reentrancy guard. setupDecodeFor and decodeMsg throw "Reentrant decode" while it is set, and
	 * endDecode clears it. Methods that nest one decode inside another (decodeNestedReal,
	 * decodeQos, the attrib-info step of unsafeDecodeMsg) clear it first so the inner setup can
	 * take it.
	 */
	private boolean			    _decoding;
	
	/**
	 * When true, setupDecodeFor wraps _reader in _arrayReader or _windowReader; when false, it
	 * narrows _currentReader in place. Only the pool-only constructor and the factory called with
	 * reader set to true keep it on.
	 */
	boolean					    _bSwapReaders 			= true;
	/**
	 * Per-message scratch flags. unsafeDecodeMsg resets both at its start, the message-type switch
	 * may set them, and the code after the extended header reads the part number or user-rights
	 * mask only when they are set.
	 */
	boolean					    _bIsPartNumberSet 		= false;
	boolean					    _bIsUserRightsSet 		= false;
	
	/**
	 * Single descriptor reused by decode for every nested message (type 270), so its contents are
	 * valid only until the next nested message is decoded.
	 */
	RwfTypedBuffer			    _ommMsgBuffer 			= new RwfTypedBuffer();
	/**
	 * When true, request messages take their indication flags and message type from the older
	 * RwfUtil mapping tables instead of the current ones.
	 */
	boolean					    _useDeprecatedRequestMsg = false;
	
	/**
	 * Label assigned by all three factories and by the named public constructor.
	 */
	String					    _aName;
	
	/**
	 * Factory with the default version; wrapper readers are built and swapping stays on.
	 */
	static RwfDecoder create(OMMPoolInt pool)
	{
		RwfDecoder decoder = new RwfDecoder(pool);
		decoder._aName = "dec-rwfMsg";
		return decoder;
	}
	
	/**
	 * With reader set to true, the decoder builds wrapper readers for the given version and keeps
	 * swapping on; with false, it reads directly from whatever reader it is given later.
	 */
	static RwfDecoder create(OMMPoolInt pool, byte majorVersion, byte minorVersion, boolean reader)
	{
		RwfDecoder decoder = new RwfDecoder( pool, majorVersion, minorVersion, reader);
		decoder._aName = "dec-rwfMsg";
		return decoder;
	}
	
	/**
	 * Factory for a decoder that never wraps readers and allocates no wrapper readers.
	 */
	static RwfDecoder create(boolean b, OMMPoolInt pool, byte majorVersion, byte minorVersion)
	{
		RwfDecoder decoder = new RwfDecoder( b, pool, majorVersion, minorVersion );
		decoder._aName = "dec-rwfMsg";
		return decoder;
	}
	
	/**
	 * No pool and no wrappers, with swapping off; a reader has to be supplied before any decode.
	 */
	RwfDecoder()
	{
	    swapReaders(false);
	}
	
	/**
	 * Swapping keeps its default of on, and both wrappers are built with the default version
	 * because setVersion is not called here.
	 */
	private RwfDecoder(OMMPoolInt pool)
	{
		_pool = pool;
		_arrayReader = new DataArrayReader(_majorVersion, _minorVersion);
        _windowReader = new DataWindowReader();
	}
	
	private RwfDecoder(OMMPoolInt pool, byte majorVersion, byte minorVersion, boolean reader)
	{
		_pool = pool;
		// The version is set before the wrappers are created so that they use it.
		setVersion(majorVersion, minorVersion);
		if ( reader )
		{
			_arrayReader = new DataArrayReader( _majorVersion, _minorVersion );
	        _windowReader = new DataWindowReader();
		}
		else
		    swapReaders(false);
	}
	
	private RwfDecoder(boolean b, OMMPoolInt pool, byte majorVersion, byte minorVersion)
	{
	    _pool = pool;
	    setVersion(majorVersion, minorVersion);
	    // Swapping is switched off and no wrapper is built, so the caller's reader is narrowed and
	    // read directly.
	    swapReaders(false);
	}

	/**
	 * To create this decoder with an existing pool, this constructor is needed.
	 * 
	 * @param pool
	 * @param majorVersion
	 * @param minorVersion
	 * @param name
	 */
	public RwfDecoder(OMMPoolInt pool, byte majorVersion, byte minorVersion, String name)
	{
		_pool = pool;
		setVersion(majorVersion, minorVersion);
	    // Swapping is off here too, so decoding reads from a reader set later through
	    // setCurrentReader or setReader.
	    swapReaders(false);
		_aName = name;
	}
	
	/**
	 * Only records the values; readers built earlier are not given them, while createArrayReader
	 * uses whatever is stored at the time it is called.
	 */
	public void setVersion(byte majorVersion, byte minorVersion)
	{
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}
	
    /**
     * Replaces the reader that all decode methods use; with swapping off, this is the reader that
     * setupDecodeFor narrows to each buffer.
     */
    void setCurrentReader(DataReader reader)
    {
        _currentReader = reader;
    }

	/*
	 * Check that the available data is at least "theSize" characters
	 */
	private void checkAvailable(int theSize)
	{
		if (_currentReader.available() < theSize)
		{
		    Object[] arguments = {new Integer(theSize), new Integer(_currentReader.available())};
		    // The guard is released before throwing, because callers such as decodeDate and
		    // decodeTime reach here after setupDecodeFor and would otherwise leave the decoder
		    // locked.
		    endDecode();
		    throw new OMMException(OMMKeys.DECODING_ERROR_REQUIRE_MORE.format(arguments));
		}
	}
	
	OMMPool getPool()
	{
		return _pool;
	}

	void release(RwfPoolableInt poolable)
	{
		_pool.release(poolable);
	}
	
	/**
	 * Decodes the entity at the buffer into an RwfPoolable instance.<br>
	 * <br>
	 * If the buffer type is a message, a streaming decoding is done on it,
	 * leaving the entity undetermined in length and one must then check the current position of the
	 * buffer when building other entities from the message that depend on the decoding.<br>
	 * <br>
	 * If it is a recursive entity like a field list, then a streaming decoding is done on it, leaving the
	 * structure prepared to decode the children.<br>
	 * <br>
	 * All other types are decoded immediately returned.
	 * 
	 * @param buffer
	 * @return decoded instance
	 */
	RwfPoolableInt decode(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		// Dispatch on the wire type code. Codes 0 to 19 and 64 to 84 go to the primitive decoders,
		// with the 64-and-up codes reusing the pool types of 1 to 11; codes 130 to 138 cover
		// buffers and containers, and 257 to 271 cover entries, definitions, nested messages and
		// attrib info. Codes 128 and 129 give null. The listed unsupported codes, and any unlisted
		// code above 224, throw UnsupportedOperationException; any other unlisted code is decoded
		// as a plain data buffer of pool type 16.
		switch (buffer.type)
		{
			// Type 0 and the buffer-like codes (16 to 19, 130, 131) acquire a pool object of the
			// buffer's own type and only point it at the bytes.
			case 0 :
				return this.decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
			case 1 :
				return decodeInt32(_pool.acquire((short) 1),buffer);
			case 2 :
				return decodeUInt32(_pool.acquire((short) 2),buffer);
			case 3 :
				return decodeInt64(_pool.acquire((short) 3),buffer);
			case 4 :
				return decodeUInt64(_pool.acquire((short) 4),buffer);
			case 5 :
				return decodeFloat((RwfFloat)_pool.acquire((short) 5), buffer);
			case 6 :
				return decodeDouble((RwfDouble)_pool.acquire((short) 6), buffer);
			case 7 :
				return decodeReal32((RwfReal64)_pool.acquire((short) 7), buffer);
			case 8 :
				return decodeReal64((RwfReal64)_pool.acquire((short) 8), buffer);
			case 9 :
				return decodeDate((RwfDate)_pool.acquire((short) 9),buffer);
			case 10 :
				return decodeTime((RwfTime)_pool.acquire((short) 10),buffer);
			case 11 :
				return decodeDateTime((RwfDateTime)_pool.acquire((short) 11),buffer);
			case 12 :
				return decodeQos(buffer);
			case 13 :
				return decodeState(buffer);
			case 14 :
				return this.decodeEnum((RwfEnum)_pool.acquire((short) 14), buffer);
			case 15 :
				return this.decodeArray((RwfArray)_pool.acquire((short) 15), buffer);
			case 16 :
				return this.decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
			case 17 :
				return this.decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
			case 18 :
				return decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
			case 19 :
				return decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
				
			case 64 :
				// The fixed-width codes map onto the generic pool types: 64, 66 and 68 become type
				// 1; 65, 67 and 69 become type 2; 70 and 71 become types 3 and 4. The numeric
				// decoder then takes the width from the code itself.
				return decodeInt32(_pool.acquire((short) 1),buffer);
			case 65 :
				return decodeUInt32(_pool.acquire((short) 2),buffer);
			case 66:
				return decodeInt32(_pool.acquire((short) 1),buffer);
			case 67:
				return decodeUInt32(_pool.acquire((short) 2),buffer);
			case 68:
				return decodeInt32(_pool.acquire((short) 1),buffer);
			case 69:
				return decodeUInt32(_pool.acquire((short) 2),buffer);
			case 70:
				return decodeInt64(_pool.acquire((short) 3),buffer);
			case 71:
				return decodeUInt64(_pool.acquire((short) 4),buffer);
			case 72:
				return decodeFloat((RwfFloat)_pool.acquire((short) 5), buffer);
			case 73:
				return decodeDouble(_pool.acquire((short) 6), buffer);
			case 74:
				return decodeReal32((RwfReal64)_pool.acquire((short) 7), buffer);
			case 75:
				return decodeReal64((RwfReal64)_pool.acquire((short) 8), buffer);
			case 76:
				return decodeDate((RwfDate)_pool.acquire((short) 9),buffer);
			case 77:
			// Four codes share the time decoder, and codes 79 to 82 share the date-time decoder.
			// The length comes from the buffer in both cases, so the code only selects the pool
			// type.
			case 78:
			case 83:
			case 84:
				return decodeTime((RwfTime)_pool.acquire((short) 10),buffer);
			case 79:
			case 80:
			case 81:
			case 82:
				return decodeDateTime((RwfDateTime)_pool.acquire((short) 11),buffer);
				
			// No object is built for these two codes; callers get null.
			case 128:
				return null;
		
			case 129:
				return null;
				
			case 130:
				return decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
		
			case 131:
				return decodeBuffer((RwfDataBuffer)_pool.acquire(buffer.getType()), buffer);
		
			case 132:
				return this.decodeFieldList((RwfFieldList)_pool.acquire((short) 132), buffer);
				
			case 133:
				return this.decodeElementList((RwfElementList)_pool.acquire((short) 133), buffer);
				
			case 134:
				return this.decodeBuffer((RwfDataBuffer)_pool.acquire((short) 134), buffer);
				
			case 135:
				return decodeFilterList((RwfFilterList)_pool.acquire((short) 135), buffer);
			
			case 136:
				return decodeVector((RwfVector)_pool.acquire((short) 136), buffer);
				
			case 137:
				return decodeMap((RwfMap)_pool.acquire((short) 137), buffer);
				
			case 138:
				return decodeSeries((RwfSeries)_pool.acquire((short) 138), buffer);
				
			case 257:
				return this.decodeFieldEntry(buffer);
				
			case 258:
				return this.decodeElementEntry(buffer);
				
			case 259:
			case 260:
				throw new UnsupportedOperationException();
				
			case 261:
				return decodeSeriesEntry(buffer);
				
			case 262:
			case 263:
			case 264:
				throw new UnsupportedOperationException();

			case 265:
				return decodeElementEntryDef(buffer);

			case 266:
				throw new UnsupportedOperationException();

			case 267:
				return decodeFieldEntryDef(buffer);

			case 268:
				return decodeElementListDefinitionsDb(buffer);

			case 269:
				return decodeFieldListDefinitionsDb(buffer);

			case 270:
			{
				// Nested message: the outer reader's position and limit are saved, and the reader
				// is narrowed to the message bytes while the pool builds the RwfMsgParsed. Both
				// values are restored before anything else reads the outer data.
				DataReader savedReader = buffer.decoder.getReader();
				int savedPos = savedReader.position(); 
				int savedLimit = savedReader.limit();
				
				savedReader.limit( buffer.startPosition + buffer.length );
				savedReader.position( buffer.startPosition );
				RwfMsgParsed rwfMsg = _pool.acquireRwfMsgParsedFromAPIBuffer(buffer);
				savedReader.limit(savedLimit);
				savedReader.position(savedPos);
				
				// The parsed message carries its own decoder. The shared _ommMsgBuffer is pointed
				// at that decoder from offset 0 with the nested length, and that decoder then
				// parses the header.
				_ommMsgBuffer.set( buffer.type, 0, buffer.length, rwfMsg._decoder);
				rwfMsg._decoder.decodeMessage(rwfMsg, _ommMsgBuffer );
				
				return rwfMsg;
			}

			case 271:
			{
				// Attrib info goes into a pooled read-only object that is filled in place.
				RwfAttribInfoReadOnly attribInfo = _pool.acquireReadOnlyAttribInfo();
				return decodeAttribInfo(attribInfo, buffer);
			}
			default:
				// Unlisted codes up to 224 are treated as opaque buffers; anything higher is
				// rejected.
				if (buffer.type <= 224)
					return this.decodeBuffer((RwfDataBuffer)_pool.acquire((short) 16), buffer);
				else
					throw new UnsupportedOperationException();
		}
	}

	String decodeString(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		// Reads exactly buffer.length bytes through the reader's readString; an empty buffer asks
		// for a zero-length string.
		String value = _currentReader.readString(buffer.length);

		endDecode();
		return value;
	}

	RwfAttribInfoReadOnly decodeAttribInfo(RwfAttribInfoReadOnly attribInfo, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		// Each optional part is present only when its flag bit is set, and the parts are read in
		// wire order: service id (1), name (2) with its name type (4, tested only inside the name
		// branch), filter (8), id (16), then attrib data (32).
		setupDecodeFor(buffer);
		
		attribInfo._flags =  _currentReader.readUShort15rb();
		int flags = attribInfo._flags;
	
		if (RwfUtil.isFlagSet(flags, 1))
			attribInfo._serviceId =  _currentReader.readUShort16ob();
	
		if (RwfUtil.isFlagSet(flags, 2))
		{
			// The name length is a single byte, so a name is at most 255 bytes. The name buffer
			// only records where the bytes are, and the cached string is cleared so no string from
			// an earlier use of this pooled object remains.
			int nameLength =  _currentReader.readUnsignedByte();
			attribInfo._nameBuffer.set((short) 17, _currentReader.position(), nameLength, this);
			attribInfo._nameStr = null;
			_currentReader.skipBytes(nameLength);
	
			if (RwfUtil.isFlagSet(flags, 4))
				attribInfo._nameType =  (short)_currentReader.readUnsignedByte();
		}
	
		if (RwfUtil.isFlagSet(flags, 8))
			attribInfo._filter =  _currentReader.readInt();
	
		if (RwfUtil.isFlagSet(flags, 16))
			attribInfo._id =  _currentReader.readInt();
	
		if (RwfUtil.isFlagSet(flags, 32))
		{
			// The data-format byte is converted to an OMM data type before the 15rb length is
			// read, and the attrib buffer is typed with it. Without flag 32, the attrib buffer is
			// set empty with type 128.
			short dt = RwfUtil.dataFormatToDataType((short)_currentReader.readUnsignedByte());
			short attribLength =  _currentReader.readUShort15rb();
			attribInfo._attribBuffer.set(dt, _currentReader.position(), attribLength, this);
			_currentReader.skipBytes(attribLength);
		}
		else
			attribInfo._attribBuffer.set((short) 128, 0, 0, this);
	
		endDecode();
		return attribInfo;
	}

	RwfArray decodeArray(RwfArray array, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		array.setBuffer(buffer);
		
		// A zero-length array is blank, and no header is read.
		if (buffer.length == 0)
		{
			array.clear();
			array.setBlank();
			endDecode();
			return array;
		}
		
		// Header: a one-byte item type, a 16ob item width (0 means each item carries its own
		// length, see decodeArrayEntry) and an unsigned-short count. Everything after the header
		// is the entries area.
		array._dataType = (short)_currentReader.readByte();
		array._width =  _currentReader.readUShort16ob();
		array._count =  _currentReader.readUnsignedShort();
		
		int remaining = _currentReader.available();
		
		// The entries buffer is set only when there is at least one item, and it runs to the end
		// of the narrowed window.
		if (array._count > 0)
            array._entriesBuffer.set(OMMTypes.ARRAY_ENTRIES, _currentReader.position(), remaining, this);
		
		endDecode();
		return array;
	}

	void decodeArrayEntry(RwfArrayEntry entry, RwfTypedBuffer buffer, int width) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		int totalLength;
		// Width 0 means a 16ob length precedes each item. Otherwise every item is exactly width
		// bytes; for example, width 4 with 3 items takes 12 bytes.
		if (width == 0)
			totalLength = _currentReader.readUShort16ob();
		else
			totalLength = width;
	
		// startPos is taken after any length prefix, so both the payload buffer and the entry
		// buffer cover only the item's bytes. The payload is typed 0 here; the item type is held
		// on the array.
		int startPos = _currentReader.position();
		entry._entryPayloadBuffer.set((short) 0, _currentReader.position(), totalLength, this);
		_currentReader.skipBytes(totalLength);
		int actualLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.ARRAY_ENTRY,  startPos, actualLength, this);
		
		// The caller's buffer start moves to just past this item, so the next call reads the
		// following item.
		buffer.startPosition = _currentReader.position();
		buffer.length -= actualLength;
		endDecode();
	}

	RwfDataBuffer decodeBuffer(RwfDataBuffer rwfBuffer, RwfTypedBuffer buffer) throws OutOfBoundsException, InvalidDataException
	{
		setupDecodeFor(buffer);

		// resetHPos runs before either branch, so a pooled object reused here starts without an
		// earlier horizontal-position value.
		rwfBuffer.resetHPos();

		// Empty input gives a blank buffer. Otherwise no bytes are read; the object just refers to
		// the window that buffer describes.
		if (buffer.length == 0)
		{
			rwfBuffer.clear();
			rwfBuffer.setBlank();
		}
		else
		{
			rwfBuffer.setBuffer(buffer);
			rwfBuffer._blank = false;
		}
		
		endDecode();
		
		return rwfBuffer;
	}

	byte[] getReferenceToByteArrayData()
	{
		return _currentReader.getReferenceToByteArrayData();
	}

	byte[] decodeBytes(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		
		byte[] bytes = _currentReader.readByteArray(buffer.length);

		endDecode();

		return bytes;
	}

	int decodeBytes(RwfTypedBuffer buffer, byte[] bytes, int offset) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		
		// Copies the window into bytes starting at offset and returns the count, which is
		// buffer.length. The array must have room for that many bytes from offset.
		_currentReader.readFully(bytes, offset, buffer.length);
		
		endDecode();
		return buffer.length;
	}

    void decodeDate(RwfDateTimeInt dateTime, int length) throws OutOfBoundsException
	{
	    // Reads from the current reader position without any setup, so callers position the reader
	    // first. Length 0 marks the value blank and returns without touching the guard; any length
	    // other than 0 or 4 is rejected with INVALID_SIZE after the guard is released.
	    if (length == 0)
	    {
	        dateTime.setBlank();
	        return;
	    }
	    else
	        checkAvailable(length);
	    
	    int day=0, month=0, year=0;
	
		switch (length)
		{
			case 4: // all 4 bytes valid
			    // Layout: a day byte, a month byte, then the year as an unsigned short.
			    day = _currentReader.readUnsignedByte();
				month = _currentReader.readUnsignedByte();
				year = _currentReader.readUnsignedShort();

				// Validation is skipped when day is 0 or 255 or when month is 228, and such values
				// go to setDate unchanged. A failed check releases the guard before rethrowing.
				if (day != 0 && day != 255 && month != 228)
					try {
						RwfDate.checkDate(year, month, day);
					} catch (OMMException e) {
						endDecode();
						throw e;
					}
				break;
		
		    default:
			    Object[] arguments = {new Integer(length), "Date"};
				endDecode();
			    throw new OMMException(OMMKeys.INVALID_SIZE.format(arguments));
		}
		
		dateTime.setDate(year, month, day);
	}

	RwfDateTimeInt decodeDate(RwfDate date, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		// setupDecodeFor narrows the reader to the buffer, so buffer.length is the date length
		// passed to the worker above.
		setupDecodeFor(buffer);
		decodeDate(date, buffer.length);
		date.setBuffer(buffer);
		endDecode();
		return date;
	}

	private void decodeDateTime(RwfDateTimeInt dateTime, int length) throws OutOfBoundsException
	{
	    if (length == 0)
	    {
	        dateTime.setBlank();
	        return;
	    }
	    
	    // The first four bytes are always the date and the rest are the time. For example, length
	    // 7 gives a 4-byte date and a 3-byte hr:min:sec time, and length 11 gives a 4-byte date
	    // and a 7-byte time. Length 5 leaves a 1-byte time that decodeTime rejects. A nonzero
	    // length under 4 fails checkAvailable(4), because the narrowed window holds fewer than
	    // four bytes.
	    decodeDate(dateTime, 4);
		decodeTime(dateTime, length - 4);
	}

	RwfDateTimeInt decodeDateTime(RwfDateTime dateTime, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		decodeDateTime(dateTime, buffer.length);
		dateTime.setBuffer(buffer);	
		endDecode();
		return dateTime;
	}

	RwfElementEntry decodeDefinedElementEntry(RwfElementEntry entry, RwfElementEntryDef defn, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		// Decodes entries described by a definition, where the wire carries only the value. Name
		// and type come from defn, so only the value length has to be worked out here.
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		short dataType = defn.getDataType();
		// A typeLength of 0 is treated as a 16ob length prefix, -1 as a variable-length primitive
		// whose length is coded in its first byte, and any other value as the fixed length.
		int dataLength = RwfUtil.typeLength(dataType);
		if (dataLength == 0)
			dataLength = _currentReader.readUShort16ob();
		else if (dataLength == -1)
		{
			// variable length primitive: the length is coded in the first byte
			byte nextByte = _currentReader.readByte();
			// The first byte is peeked and the reader stepped back, so that byte stays part of the
			// payload counted below.
			_currentReader.skipBytes(-1);
			dataLength = 1;
			// If bit 32 of the first byte is set, the value is just that one byte; otherwise the
			// top bits give the extra length. For type 74, a first byte of 0x40 gives 1 +
			// ((0x40>>6)&3) + 1 = 3 bytes, and 0xC0 gives 5. For other types, 0x40 gives 1 +
			// ((0x40>>5)&6) + 2 = 5 and 0xC0 gives 9. These match the widths decodeReal32 and
			// decodeReal64 read for codes 74 and 75.
			if (! RwfUtil.isFlagSet((int) nextByte, 32))
			{
				if (defn.getDataType() == 74)
					dataLength += ((nextByte >> 6) & 3) + 1;
				else
					dataLength += ((nextByte >> 5) & 6) + 2;
			}
		}
		
		// If the definition has a cached name string, the entry shares it; otherwise the entry's
		// name buffer is set from the definition's name buffer.
		if (defn._nameStr == null)
		{
			entry._nameBuffer.set(defn._nameBuffer);
			entry._nameStr = null;
		}
		else
			entry._nameStr = defn._nameStr;
		
		int pos = _currentReader.position();
		entry._entryPayloadBuffer.set(dataType, pos, dataLength, this);
		_currentReader.skipBytes(dataLength);
		// The entry length runs from the caller's start position, captured before setupDecodeFor,
		// to the end of the value. The caller's buffer is then advanced by that much.
		int actLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.ELEMENT_ENTRY, startPos, actLength, this);
		
		buffer.startPosition = _currentReader.position();
		buffer.length -= actLength;
		endDecode();
		return entry;
	}

	RwfFieldEntry decodeDefinedFieldEntry(RwfFieldEntry entry, RwfFieldEntryDef defn, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		// Field counterpart of decodeDefinedElementEntry: the same length rules apply, with the
		// field id taken from the definition instead of a name.
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		short dataType = defn.getDataType();
		int dataLength = RwfUtil.typeLength(dataType);
		if (dataLength == 0)
			dataLength = _currentReader.readUShort16ob();
		else if (dataLength == -1)
		{
			// variable length primitive: the length is coded in the first byte
			byte nextByte = _currentReader.readByte();
			_currentReader.skipBytes(-1);
			dataLength = 1;
			if (! RwfUtil.isFlagSet((int) nextByte, 32))
			{
				if (defn.getDataType() == 74)
					dataLength += ((nextByte >> 6) & 3) + 1;
				else
					dataLength += ((nextByte >> 5) & 6) + 2;
			}
		}
		entry.setFieldId(defn.getFieldId());
		entry._entryPayloadBuffer.set(dataType, _currentReader.position(), dataLength, this);
		_currentReader.skipBytes(dataLength);
		int actLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.FIELD_ENTRY, startPos, actLength, this);
		
		buffer.startPosition = _currentReader.position();
		buffer.length -= actLength;
		endDecode();
		return entry;
	}

	OMMNumericInt decodeDouble(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		RwfDouble d = (RwfDouble)poolable;
		
		// Empty input is blank. Otherwise the value is converted from whatever numeric type the
		// buffer holds, so an integer or real field can be read as a double.
		if (buffer.length == 0)
		{
			d.clear();
			d.setBlank();
		}
		else
		{
			d.setDouble(decodeDoubleInt(poolable, buffer));
		}
		d.setBuffer(buffer);
		endDecode();
		return d;
	}

	/**
	 * One real object, acquired on first use and reused by every numeric conversion of a
	 * real-typed buffer. Callers read the value out at once, so a later conversion overwriting it
	 * does no harm.
	 */
	private RwfReal64 _nestedReal;

	/**
	 * Decodes a real-typed buffer for a numeric conversion. The caller's lock is released first,
	 * because the real decoder takes it again and releases it when done.
	 */
	private RwfReal64 decodeNestedReal(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		if (_nestedReal == null)
			_nestedReal = (RwfReal64)_pool.acquire((short) 8);
		// Releasing the guard lets decodeReal32 or decodeReal64 run setupDecodeFor again. That
		// moves the reader back to the buffer start, so the real's flag byte is read from the
		// beginning.
		endDecode();
		// Codes 7 and 74 go to the 32-bit real decoder; 8 and 75 go to the 64-bit one.
		if (buffer.type == 7 || buffer.type == 74)
			return decodeReal32(_nestedReal, buffer);
		return decodeReal64(_nestedReal, buffer);
	}

	private double decodeDoubleInt(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		double theDouble;
		
		// Reads one numeric value of the buffer's type from the positioned reader and widens it to
		// double. Codes 64 to 71 read fixed widths of 1, 2, 4 and 8 bytes, while codes 1 to 4 and
		// 14 take the width from buffer.length; for example, type 2 with a 3-byte buffer reads a
		// 3-byte unsigned value. Real types go through decodeNestedReal, and any other type throws
		// INVALID_NUMERIC_TYPE.
		switch (buffer.type)
		{
			case 73:
			    theDouble = _currentReader.readDouble();
				break;

			case 65 :
				theDouble = _currentReader.readUInt32ls(1);
				break;

			case 67 :
				theDouble = _currentReader.readUInt32ls(2);
				break;

			case 69 :
				theDouble = _currentReader.readUInt32ls(4);
				break;

			case 71 :
				theDouble = _currentReader.readLong64ls(8);
				break;

			case 75 :
				theDouble = decodeNestedReal(buffer).toDouble();
				break;

			case 64 :
				theDouble = _currentReader.readInt32ls(1);
				break;

			case 66 :
				theDouble = _currentReader.readInt32ls(2);
				break;

			case 68 :
				theDouble = _currentReader.readInt32ls(4);
				break;

			case 70 :
				theDouble = _currentReader.readLong64ls(8);
				break;

			case 74:
				theDouble = decodeNestedReal(buffer).toDouble();
				break;

			case 72:
			    theDouble = _currentReader.readFloat();
				break;

			case 1 :
				theDouble = _currentReader.readInt32ls(buffer.length);
				break;

			case 2 :
				theDouble = _currentReader.readUInt32ls(buffer.length);
				break;

			case 3:
				theDouble = _currentReader.readLong64ls(buffer.length);
				break;

			case 4:
				theDouble = _currentReader.readULong64ls(buffer.length);
				break;

			case 5:
				theDouble = _currentReader.readFloat();
				break;

			case 6:
				theDouble = _currentReader.readDouble();
				break;

			case 7:
				theDouble = decodeNestedReal(buffer).toDouble();
				break;

			case 8:
				theDouble = decodeNestedReal(buffer).toDouble();
				break;

			case 14:
				theDouble = _currentReader.readUInt16ls(buffer.length);
				break;
			default:
				throw new OMMException(OMMKeys.INVALID_NUMERIC_TYPE.format(OMMTypes.toString(buffer.type)));
		}
		return theDouble;
	}

	private static boolean equals(String name, DataReader reader) throws OutOfBoundsException
	{
		// Compares name with the bytes at the reader position without consuming them, restoring
		// the position on both outcomes. Each byte is sign-widened before being compared with a
		// char, so a byte of 0x80 or above never matches.
		int len = name.length();
		// A name longer than what is left cannot match, and checking this first keeps readByte
		// from running past the window.
		if (len > reader.available())
			return false;
		
		int pos = reader.position();
		for (int i = 0; i < len; i++)
		{
			byte b = reader.readByte();
			if (b != name.charAt(i))
			{
				reader.position(pos);
				return false;
			}
		}
		reader.position(pos);
		return true;
	}

	RwfElementEntry findElementEntry(RwfTypedBuffer buffer, String str) throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		// Linear scan of an element-entries area. Each entry is a 16ob name length, the name, a
		// one-byte type, a 16ob data length and the data, so a miss skips exactly those parts.
		while (_currentReader.available() > 0)
		{
			startPos = _currentReader.position();
			int nameLength = _currentReader.readUShort16ob();
			// Lengths are compared first, so the byte comparison runs only for names of the right
			// size. equals leaves the reader at the start of the name, which is where
			// decodeElementEntryContents expects it.
			if (nameLength == str.length())
			{
				if (equals(str, _currentReader))
				{
				    RwfElementEntry entry = (RwfElementEntry)_pool.acquire(OMMTypes.ELEMENT_ENTRY);
					entry._nameStr = str;	
					// startPos is the start of the 16ob name length, so the returned entry spans
					// the whole element. The method returns null when no name matches.
					decodeElementEntryContents(startPos, entry, nameLength);
					endDecode();
					return entry;
				}
				else
					_currentReader.skipBytes(nameLength);
			}
			else
				_currentReader.skipBytes(nameLength);
			
			_currentReader.readUnsignedByte();
			int contentsLength =  _currentReader.readUShort16ob();
			_currentReader.skipBytes(contentsLength);
		}

		endDecode();
		return null;
	}

	RwfElementEntry decodeElementEntry(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
	    RwfElementEntry entry = (RwfElementEntry)_pool.acquire(OMMTypes.ELEMENT_ENTRY);
		decodeElementEntry(entry, buffer);
		return entry;
	}

	void decodeElementEntry(RwfElementEntry entry, RwfTypedBuffer buffer)
		throws OutOfBoundsException
	{
		// The caller's start is captured before setup, so the entry length includes the
		// name-length prefix. The buffer is then advanced past the entry for the next call.
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		
		int nameLength = _currentReader.readUShort16ob();
		int totalLength = decodeElementEntryContents(startPos, entry, nameLength);
	
		buffer.startPosition = _currentReader.position();
		buffer.length -= totalLength;
		endDecode();
	}

	private int decodeElementEntryContents(int startPos, RwfElementEntry entry, int nameLength)
		throws OutOfBoundsException
	{
		// The cached name string is cleared so a reused pooled entry does not report an earlier
		// name.
		entry._nameStr = null;
		entry._nameBuffer.set((short) 17, _currentReader.position(), nameLength, this);
		_currentReader.skipBytes(nameLength);
	
		// The type byte is stored as read, with no data-format conversion, and is used to type the
		// payload buffer.
		short dataType =  (short)_currentReader.readUnsignedByte();
		int dataLength =  _currentReader.readUShort16ob();
		entry._entryPayloadBuffer.set(dataType, _currentReader.position(), dataLength, this);
		_currentReader.skipBytes(dataLength);
						
		// The total counts from startPos, so it includes the name-length prefix that the caller
		// read.
		int totalLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.ELEMENT_ENTRY, startPos, totalLength, this);
		return totalLength;
	}

	RwfElementEntryDef decodeElementEntryDef(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
	    RwfElementEntryDef entry = (RwfElementEntryDef)_pool.acquire(OMMTypes.ELEMENT_ENTRY_DEF);
		decodeElementEntryDef(entry, buffer);
		return entry;
	}

	void decodeElementEntryDef(RwfElementEntryDef entry, RwfTypedBuffer buffer)
		throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		int nameLength = _currentReader.readUShort16ob();
		entry._nameStr = null;
		entry._nameBuffer.set((short) 17, _currentReader.position(), nameLength, this);
		_currentReader.skipBytes(nameLength);
		entry._dataType = (short)_currentReader.readUnsignedByte();
									
		// The consumed length is computed against the old start position before that position is
		// moved; swapping these two lines would shrink the buffer by zero.
		buffer.length -= _currentReader.position() - buffer.startPosition;
		buffer.startPosition = _currentReader.position();
		endDecode();
	}

	RwfElementList decodeElementList(RwfElementList elemList, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		elemList.setBuffer(buffer);

		if (buffer.length == 0)
		{
			elemList.clear();
			elemList.setBlank();
			endDecode();
			return elemList;
		}

		// Bit 1 gates an info block and bit 2 a defined-entries area, with bit 4 inside it gating
		// a definition id. Bit 8 gates the standard entries and also decides whether the defined
		// area has a length prefix.
		elemList._flags = _currentReader.readUnsignedByte();
		int flags = elemList._flags;
	
		if (RwfUtil.isFlagSet(flags, 1))
		{
			// Info block: a one-byte length, a two-byte list number, and any further bytes
			// skipped. For example, infoLen 5 reads 2 bytes and skips 3.
			int infoLen = _currentReader.readUnsignedByte();
			elemList._listNumber = _currentReader.readShort();
			if (infoLen > 2)
				_currentReader.skipBytes(infoLen - 2);
		}
		
		if (RwfUtil.isFlagSet(flags, 2))
		{
			if (RwfUtil.isFlagSet(flags, 4))
				elemList._dataDefId =  _currentReader.readUShort15rb();

			// When standard entries follow (flag 8), the defined area needs a 15rb length to show
			// where it stops. Without them, it runs to the end of the list, measured from the
			// list's own buffer.
			if (RwfUtil.isFlagSet(flags, 8))
			{
				int length =  _currentReader.readUShort15rb();
				elemList._definedEntriesBuffer.set(OMMTypes.ELEMENT_ENTRIES, _currentReader.position(), length, this);
				_currentReader.skipBytes(length);
			}
			else
			{
				int length = elemList.getBuffer().length - (_currentReader.position() - elemList.getBuffer().startPosition);
				elemList._definedEntriesBuffer.set(OMMTypes.DEFINED_DATA, _currentReader.position(), length, this);
				_currentReader.skipBytes(length);
			}
		}
		else
		{
			// With no defined area, the defined-entries buffer's position and length are zeroed in
			// place on the pooled list.
			elemList._definedEntriesBuffer.startPosition = 0;
			elemList._definedEntriesBuffer.length = 0;
		}
	
		if (RwfUtil.isFlagSet(flags, 8))
		{
			// Standard entries are an unsigned-short count followed by everything left in the
			// list.
			elemList._standardCount = _currentReader.readUnsignedShort();
			int remaining = buffer.length - (_currentReader.position() - buffer.startPosition);
			elemList._standardEntriesBuffer.set(OMMTypes.ELEMENT_ENTRIES, _currentReader.position(), remaining, this);
			_currentReader.skipBytes(remaining);
		}
		else
			elemList._standardCount = 0;

		endDecode();
		return elemList;
	}

	private RwfElementListDef decodeElementListDef() throws OutOfBoundsException
	{
	    RwfElementListDef defn = (RwfElementListDef)_pool.acquire(OMMTypes.ELEMENT_LIST_DEF);

		// Reads one definition at the current reader position, with no setup: a 15rb id, a count
		// byte, then for each entry a 15rb name length, the name and one type byte. The contents
		// buffer covers only the entries; the definition buffer covers the whole definition.
		int startPos = _currentReader.position();
		defn._dataDefId = _currentReader.readUShort15rb();
		defn._count = (short)_currentReader.readByte();
		int posBefore = _currentReader.position();
		for (int i = 0; i < defn._count; i++)
		{
			int nameLen =  _currentReader.readUShort15rb();
			_currentReader.skipBytes(nameLen + 1);	// 1 == datatype
		}
		int contentsLen = _currentReader.position() - posBefore;
		defn.getDataBuffer().set(OMMTypes.ELEMENT_ENTRY_DEFS, posBefore, contentsLen, this);
		int totalLen = _currentReader.position() - startPos;
		defn.getBuffer().set(OMMTypes.ELEMENT_LIST_DEF, startPos, totalLen, this);
		
		return defn;
	}

	RwfDataDefDb decodeElementListDefinitionsDb(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		RwfDataDefDb dbase = (RwfDataDefDb)_pool.acquire(OMMTypes.ELEMENT_LIST_DEF_DB);
		// The first byte is read and discarded. The next byte is the number of definitions, and
		// each definition is stored in the database under its data definition id.
		_currentReader.readByte();
		int count =  _currentReader.readByte();

		for (int i = 0; i < count; i++)
		{
			RwfElementListDef defn = decodeElementListDef();
			dbase.set(defn._dataDefId, defn);
		}
		endDecode();
		return dbase;
	}

	RwfEnum decodeEnum(RwfEnum rfwEnum, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		if (buffer.length == 0)
		{
		    rfwEnum.clear();
		    rfwEnum.setBlank();
		}
		else
		    rfwEnum.setValue(_currentReader.readUInt16ls(buffer.length));
		
	    rfwEnum.setBuffer(buffer);
	
		endDecode();
		return rfwEnum;
	}

	RwfFieldEntry findFieldEntry(RwfTypedBuffer buffer, short fid) throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		// Linear scan of a field-entries area. Each entry is a two-byte field id, a 16ob length
		// and the data, so a miss skips by the length. The first entry with the id wins, and null
		// means none matched.
		while (_currentReader.available() > 0)
		{
			startPos = _currentReader.position();
			short fieldId =  _currentReader.readShort();
			if (fieldId == fid)
			{
		        RwfFieldEntry entry = (RwfFieldEntry)_pool.acquire(OMMTypes.FIELD_ENTRY);
				// startPos is the position of the field id, so the entry buffer spans id, length
				// and data.
				decodeFieldEntryContents(fid, startPos, entry);
				endDecode();
				return entry;
			}
			else
			{
				int len =  _currentReader.readUShort16ob();
				_currentReader.skipBytes(len);
			}
		}

		endDecode();
		return null;
	}

	void decodeFieldEntry(RwfFieldEntry entry, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		short fid =  _currentReader.readShort();
		int totalLength = decodeFieldEntryContents(fid, startPos, entry);
		// The caller's buffer is advanced past the whole entry, so repeated calls walk the field
		// entries in order.
		buffer.startPosition = _currentReader.position();
		buffer.length -= totalLength;
		endDecode();
	}

	RwfFieldEntry decodeFieldEntry(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
	    RwfFieldEntry entry = (RwfFieldEntry)_pool.acquire(OMMTypes.FIELD_ENTRY);
		decodeFieldEntry(entry, buffer);
		return entry;
	}

	private int decodeFieldEntryContents(short fid, int startPos,
											RwfFieldEntry entry)
											throws OutOfBoundsException
	{
		entry.setFieldId(fid);
		int dataLength =  _currentReader.readUShort16ob();
		// No type byte is read for a field entry, so the payload buffer is left at type 0.
		entry._entryPayloadBuffer.set((short) 0, _currentReader.position(), dataLength, this);
		_currentReader.skipBytes(dataLength);
		
		int totalLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.FIELD_ENTRY, startPos, totalLength, this);
		endDecode();
		return totalLength;
	}

	RwfFieldEntryDef decodeFieldEntryDef(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
	    RwfFieldEntryDef fieldDef = (RwfFieldEntryDef)_pool.acquire(OMMTypes.FIELD_ENTRY_DEF);
		decodeFieldEntryDef(fieldDef, buffer);
		return fieldDef;
	}

	void decodeFieldEntryDef(RwfFieldEntryDef fieldDef, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		fieldDef._fieldId =  _currentReader.readShort();
		fieldDef._dataType = (short)_currentReader.readUnsignedByte();
		buffer.startPosition = _currentReader.position();
		// A field definition is always 3 bytes, a two-byte field id and one type byte;
		// decodeFieldListDef sizes its contents as count * 3 for the same reason.
		buffer.length -= 3;
		endDecode();
	}

	RwfFieldList decodeFieldList(RwfFieldList fList, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		fList.setBuffer(buffer);
		
		if (buffer.length == 0)
		{
			fList.clear();
			fList.setBlank();
			endDecode();
			return fList;
		}

		// Same flag layout as decodeElementList, except that the info block holds a 15rb
		// dictionary id before the list number.
		fList._flags =  _currentReader.readByte();
		int flags = fList._flags;
		
		if (RwfUtil.isFlagSet(flags, 1))
		{
			int infoLen =  _currentReader.readUnsignedByte();
			int infoStart = _currentReader.position();
			fList._dictionaryId =  _currentReader.readUShort15rb();
			fList._listNumber =  _currentReader.readShort();
			// The reader jumps to the end of the info block by its declared length, so any bytes
			// beyond the dictionary id and list number are stepped over whatever their size.
			_currentReader.position(infoStart + infoLen);
		}

		if (RwfUtil.isFlagSet(flags, 2))
		{
			if (RwfUtil.isFlagSet(flags, 4))
				fList._dataDefId =  _currentReader.readUShort15rb();

			if (RwfUtil.isFlagSet(flags, 8))
			{
				int length =  _currentReader.readUShort15rb();
				fList._definedEntriesBuffer.set(OMMTypes.FIELD_ENTRIES, _currentReader.position(), length, this);
				_currentReader.skipBytes(length);
			}
			else
			{
				// With no standard entries, the defined area runs to the end of the list, computed
				// from the list's stored buffer and how far the reader has moved.
				int length = fList.getBuffer().length - (_currentReader.position() - fList.getBuffer().startPosition);
				fList._definedEntriesBuffer.set(OMMTypes.DEFINED_DATA, _currentReader.position(), length, this);
				_currentReader.skipBytes(length);
			}
		}
		else
		{
			fList._definedEntriesBuffer.startPosition = 0;
			fList._definedEntriesBuffer.length = 0;
		}
	
		if (RwfUtil.isFlagSet(flags, 8))
		{
			// Standard entries are an unsigned-short count, and the entries buffer takes every
			// byte left in the list.
			fList._standardCount = _currentReader.readUnsignedShort();
			int remaining = buffer.length - (_currentReader.position() - buffer.startPosition);
			fList._standardEntriesBuffer.set(OMMTypes.FIELD_ENTRIES, _currentReader.position(), remaining, this);
			_currentReader.skipBytes(remaining);
		}
		else
			fList._standardCount = 0;
			
		endDecode();
		return fList;
	}

	private RwfFieldListDef decodeFieldListDef() throws OutOfBoundsException
	{
	    RwfFieldListDef defn = (RwfFieldListDef)_pool.acquire(OMMTypes.FIELD_LIST_DEF);
		
		int startPos = _currentReader.position();
		defn._dataDefId = _currentReader.readUShort15rb();
		defn._count = (short)_currentReader.readByte();
		int posBefore = _currentReader.position();
		// Each field definition is 3 bytes, so the contents are skipped without parsing; for
		// example, 4 entries take 12 bytes after the id and count.
		int contLength = defn._count * 3;
		
		defn._contentsBuffer.set(OMMTypes.FIELD_ENTRY_DEFS, posBefore, contLength, this);
		_currentReader.skipBytes(contLength);
		int totalLen = _currentReader.position() - startPos;
		defn.getBuffer().set(OMMTypes.FIELD_LIST_DEF, startPos, totalLen, this);
		
		return defn;
	}

	/**
	 * NOTE : buffer limits may be modified by this call
	 */
	RwfDataDefDb decodeFieldListDefinitionsDb(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		RwfDataDefDb dbase = (RwfDataDefDb)_pool.acquire(OMMTypes.FIELD_LIST_DEF_DB);
		// The first byte is discarded and the second is the definition count, the same layout as
		// the element-list database.
		_currentReader.readByte();
		int count = _currentReader.readByte();
		
		for (int i = 0; i < count; i++)
		{
			RwfFieldListDef defn = decodeFieldListDef();
			dbase.set(defn._dataDefId, defn);
		}
		endDecode();
		return dbase;
	}

	RwfFilterEntry findFilterEntry(RwfTypedBuffer buffer, int id, short defaultDataType) throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		while (_currentReader.available() > 0)
		{
			// Each entry starts with a flag byte (flags in the high nibble, action in the low
			// nibble) and a one-byte filter id.
			startPos = _currentReader.position();
			byte flag =  _currentReader.readByte();
			byte filterId =  _currentReader.readByte();
			if (filterId == id)	//entry matches so treat it.
			{
				RwfFilterEntry entry = (RwfFilterEntry)_pool.acquire(OMMTypes.FILTER_ENTRY);
				// On a match, the reader steps back over those two bytes so
				// decodeFilterEntryContents reads the entry from its start.
				_currentReader.skipBytes(-2);
				decodeFilterEntryContents(defaultDataType, startPos, entry);
				endDecode();
				return entry;
			}
			else	//Not what we want - skip past it
			{
				// A non-matching entry is skipped in the same order decodeFilterEntryContents
				// reads it. First comes an optional data-format byte (flag 2) that overrides the
				// default type, then an optional 15rb permission block (flag 1), then a
				// 16ob-length payload unless the action is 3 or the type is 128. For example, flag
				// byte 0x21 gives flags 2 and action 1, so a format byte follows the id.
				int currentDataType = defaultDataType;
				int actualFlag = (flag >> 4) & 0xf;
				byte action = (byte)(flag & 0xf);

				if (RwfUtil.isFlagSet(actualFlag, 2))
				{
					currentDataType =  RwfUtil.dataFormatToDataType((short)_currentReader.readUnsignedByte());
				}	
				if (RwfUtil.isFlagSet(actualFlag, 1))
				{
					short len =  _currentReader.readUShort15rb();
					_currentReader.skipBytes(len);
				}
				if (action != 3 && currentDataType != 128)
				{
					int len =  _currentReader.readUShort16ob();
					_currentReader.skipBytes(len);
				}
			}
		}
		
		endDecode();
		return null;
	}

	void decodeFilterEntry(RwfFilterEntry entry, RwfTypedBuffer buffer, short defaultDataType)
			throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		int totalLength = decodeFilterEntryContents(defaultDataType, startPos, entry);
		buffer.startPosition = _currentReader.position();
		buffer.length -= totalLength;
		endDecode();
	}

	private int decodeFilterEntryContents(short defaultDataType, int startPos,
												RwfFilterEntry entry)
												throws OutOfBoundsException
	{
		byte flag =  _currentReader.readByte();
		
		// Flags sit in the high nibble and the action in the low nibble; for example, 0x13 gives
		// flags 1, meaning a permission block follows, and action 3.
		entry._flags = (flag >> 4) & 0xf;
		entry._action = (byte)(flag & 0xf);
		
		boolean hasPermissionExpression = RwfUtil.isFlagSet(entry._flags, 1);
		boolean isFormatSet = RwfUtil.isFlagSet(entry._flags, 2);

		entry._filterId =  _currentReader.readByte();

		// Entries use the list's default type unless flag 2 supplies their own data-format byte.
		short dataType = defaultDataType;
		if (isFormatSet)
			dataType = RwfUtil.dataFormatToDataType((short)_currentReader.readUnsignedByte());
		
		if (hasPermissionExpression)
		{
			short len =  _currentReader.readUShort15rb();
			// The permission buffer is created on first need and then reused by the pooled entry.
			if (entry._permExpBuffer == null)
				entry._permExpBuffer = new RwfTypedBuffer();
			entry._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), len, this);
			_currentReader.skipBytes(len);
		}

		// No payload is read when the action carries no data or the type is 128; the total length
		// then covers only the header parts.
		if (!entry.noDataAction() && dataType != 128)
		{
			int dataLength =  _currentReader.readUShort16ob();
			entry._entryPayloadBuffer.set(dataType, _currentReader.position(), dataLength, this);
			_currentReader.skipBytes(dataLength);
		}

		int totalLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.FILTER_ENTRY, startPos, totalLength, this);
		
		return totalLength;
	}

	RwfFilterList decodeFilterList(RwfFilterList fList, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		fList.setBuffer(buffer);

		if (buffer.length == 0)
		{
		    fList.clear();
		    fList.setBlank();
		    endDecode();
		    return fList;
		}
		
		// Header: a flags byte, a data-format byte converted to the default entry type, an
		// optional total-count hint (flag 2) and a count byte. The entries area is the rest of the
		// window and is set only when the count is positive.
		fList._flags = _currentReader.readByte();
		int flags = fList._flags;
		
		fList._dataType =  RwfUtil.dataFormatToDataType((short)_currentReader.readByte());
		if (RwfUtil.isFlagSet(flags, 2))
			fList._totalCountHint =  (byte)_currentReader.readUnsignedByte();
	
		fList._count =  (byte)_currentReader.readUnsignedByte();
	
		int remaining = _currentReader.available();
		if (fList._count > 0)
            fList._entriesBuffer.set(OMMTypes.FILTER_ENTRIES, _currentReader.position(), remaining, this);
	
		endDecode();
		return fList;
	}

	public RwfFloat decodeFloat(RwfFloat f, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		
		if (buffer.length == 0)
		{
            f.clear();
            f.setBlank();
		}
		else
            f.setDouble(decodeFloatInt(f, buffer));

		f.setBuffer(buffer);
	
		endDecode();
		return f;
	}

	private float decodeFloatInt(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		float num;	
		// Same type table as decodeDoubleInt, narrowed to float. The double codes 6 and 73 are
		// cast down, and integers wider than float's 24-bit mantissa are rounded.
		switch (buffer.type)
		{
			case 73:
			    num = (float)_currentReader.readDouble();
				break;
				
			case 65 :
				num = _currentReader.readUInt32ls(1);
				break;

			case 67 :
				num =  _currentReader.readUInt32ls(2);
				break;

			case 69 :
				num = _currentReader.readUInt32ls(4);
				break;

			case 71 :
				num = _currentReader.readLong64ls(8);
				break;

            case 75 :
				num = decodeNestedReal(buffer).toFloat();
				break;

			case 64 :
				num = _currentReader.readInt32ls(1);
				break;

			case 66 :
				num = _currentReader.readInt32ls(2);
				break;

			case 68 :
				num = _currentReader.readInt32ls(4);
				break;

			case 70 :
				num = _currentReader.readLong64ls(8);
				break;

			case 74:
				num = decodeNestedReal(buffer).toFloat();
				break;

			case 72:
			    num = _currentReader.readFloat();
				break;

			case 1 :
				num = _currentReader.readInt32ls(buffer.length);
				break;

			case 2 :
				num = _currentReader.readUInt32ls(buffer.length);
				break;

			case 3:
				num = _currentReader.readLong64ls(buffer.length);
				break;

			case 4:
				num = _currentReader.readULong64ls(buffer.length);
				break;

			case 5:
				num = _currentReader.readFloat();
				break;

			case 6:
				num = (float)_currentReader.readDouble();
				break;

			case 7:
				num = decodeNestedReal(buffer).toFloat();
				break;

			case 8:
				num = decodeNestedReal(buffer).toFloat();
				break;

			case 14:
				num = _currentReader.readUInt16ls(buffer.length);
				break;

			default:
				throw new OMMException(OMMKeys.INVALID_NUMERIC_TYPE.format(OMMTypes.toString(buffer.type)));
		}
		return num;
	}

	OMMNumericInt decodeInt32(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		RwfInt64 i32 = (RwfInt64)poolable;
	    
	    // Empty input is blank. Otherwise the value is converted from the buffer's numeric type
	    // and stored with setInt in the pooled 64-bit integer object.
	    if (buffer.length == 0)
	    {
	    	i32.clear();
	        i32.setBlank();
	    }
	    else
	    {
            i32.setInt(decodeInt32Int(poolable, buffer));
	    }
	    i32.setBuffer(buffer);
	    endDecode();
		return i32;
	}
	
	RwfPoolableInt decodeMessage(RwfMsgParsed msg, RwfTypedBuffer buffer ) throws OutOfBoundsException
	{
        // setupDecodeFor positions the reader at the message start, which unsafeDecodeMsg needs.
        // No connection is passed, so the service-name step is skipped.
        setupDecodeFor(buffer);
        unsafeDecodeMsg(msg, null);
        endDecode();
        return msg;
	}

	private int decodeInt32Int(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException, InvalidDataException
	{
		int integer;
		// Same type table as decodeDoubleInt, cast to int. Wider values keep only their low 32
		// bits, so an 8-byte 0x100000005 gives 5, and floating values are truncated toward zero.
		switch (buffer.type)
		{
			case 64 :
				integer =  _currentReader.readInt32ls(1);
				break;

			case 66 :
				integer = _currentReader.readInt32ls(2);
				break;

			case 68 :
				integer = _currentReader.readInt32ls(4);
				break;

			case 70 :
				integer = (int)_currentReader.readLong64ls(8);
				break;

			case 65 :
				integer = (int)_currentReader.readUInt32ls(1);
				break;

			case 67 :
				integer = (int) _currentReader.readUInt32ls(2);
				break;

			case 69 :
				integer = (int)_currentReader.readUInt32ls(4);
				break;

			case 71 :
				integer = (int) _currentReader.readLong64ls(8);
				break;

            case 75 :
				integer = (int)decodeNestedReal(buffer).toLong();
				break;

			case 74:
				integer = (int)decodeNestedReal(buffer).toLong();
				break;

			case 72:
			    integer = (int)_currentReader.readFloat();
				break;

			case 73:
			    integer = (int)_currentReader.readDouble();
				break;

			case 1 :
				integer =  _currentReader.readInt32ls(buffer.length);
				break;

			case 2 :
				integer = (int) _currentReader.readUInt32ls(buffer.length);
				break;

			case 3:
				integer =  (int)_currentReader.readLong64ls(buffer.length);
				break;

			case 4:
				integer = (int) _currentReader.readULong64ls(buffer.length);
				break;

			case 5:
				integer =  (int)_currentReader.readFloat();
				break;

			case 6:
				integer =  (int) _currentReader.readDouble();
				break;

			case 7:
				integer =  (int)decodeNestedReal(buffer).toLong();
				break;

			case 8:
				integer =  (int)decodeNestedReal(buffer).toLong();
				break;

			case 14:
				integer =  _currentReader.readUInt16ls(buffer.length);
				break;

			default:
				throw new OMMException(OMMKeys.INVALID_NUMERIC_TYPE.format(OMMTypes.toString(buffer.type)));
		}
		return integer;
	}

	OMMNumericInt decodeInt64(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		RwfInt64 i64 = (RwfInt64)poolable;
	    if (buffer.length == 0)
	    {
	    	i64.clear();
	        i64.setBlank();
	    }
	    else
	    {
            i64.setLong(decodeInt64Int(poolable, buffer));
	    }
	    
	    i64.setBuffer(buffer);
	    endDecode();
		return i64;
	}

	private long decodeInt64Int(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		long integer;
		// Same type table again with long results; floating values are truncated toward zero.
		switch (buffer.type)
		{
			case 64 :
				integer =  _currentReader.readInt32ls(1);
				break;

			case 66 :
				integer = _currentReader.readInt32ls(2);
				break;

			case 68 :
				integer = _currentReader.readInt32ls(4);
				break;

			case 70 :
				integer =  _currentReader.readLong64ls(8);
				break;

			case 65 :
				integer = _currentReader.readUInt32ls(1);
				break;

			case 67 :
				integer = _currentReader.readUInt32ls(2);
				break;

			case 69 :
				integer = _currentReader.readUInt32ls(4);
				break;

			case 71 :
				integer = _currentReader.readLong64ls(8);
				break;

            case 75 :
				integer = decodeNestedReal(buffer).toLong();
				break;

			case 74:
				integer = decodeNestedReal(buffer).toLong();
				break;

			case 72:
			    integer = (long)_currentReader.readFloat();
				break;

			case 73:
			    integer = (long)_currentReader.readDouble();
				break;

			case 1 :
				integer =  _currentReader.readInt32ls(buffer.length);
				break;

			case 2 :
			    integer =  _currentReader.readUInt32ls(buffer.length);
				break;

			case 3:
			    integer =  _currentReader.readLong64ls(buffer.length);
				break;

			case 4:
			    integer =  _currentReader.readULong64ls(buffer.length);
				break;

			case 5:
				integer =  (long)_currentReader.readFloat();
				break;

			case 6:
				integer =  (long) _currentReader.readDouble();
				break;

			case 7:
				integer =  decodeNestedReal(buffer).toLong();
				break;

			case 8:
				integer =  decodeNestedReal(buffer).toLong();
				break;

			case 14:
				integer =  _currentReader.readUInt16ls(buffer.length);
				break;

			default:
				throw new OMMException(OMMKeys.INVALID_NUMERIC_TYPE.format(OMMTypes.toString(buffer.type)));
		}
		return integer;
	}

	RwfMap decodeMap(RwfMap map, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		map.setBuffer(buffer);

		if (buffer.length == 0)
		{
			map.clear();
			map.setBlank();
			endDecode();
			return map;
		}
	
		// Header order matters: flags, key type (raw byte), value data format (converted), then an
		// optional key field id (flag 16). Optional data definitions (flag 1) and summary data
		// (flag 2) follow, each with a 15rb length, then an optional 30rb total-count hint (flag
		// 8) and an unsigned-short count. The entries run to the end of the window.
		map._flags =  _currentReader.readByte();
		int flags = map._flags;
		
		map._keyDataType = (short)_currentReader.readByte();
		map._valueDataType =  RwfUtil.dataFormatToDataType((short)_currentReader.readByte());
	
		if (RwfUtil.isFlagSet(flags, 16))
			map._keyFieldId =  _currentReader.readShort();
	
		if (RwfUtil.isFlagSet(flags, 1))
		{
			short length =  _currentReader.readUShort15rb();
			// The definition and summary buffers are allocated on first use and reused by the
			// pooled map afterwards; summary data is typed with map.getDataType().
			if (map._dataDefinitionsBuffer == null)
				map._dataDefinitionsBuffer = new RwfTypedBuffer();
			map._dataDefinitionsBuffer.set(OMMTypes.DATA_DEFS, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
	
		if (RwfUtil.isFlagSet(flags, 2))
		{
			short length =  _currentReader.readUShort15rb();
			if (map._summaryDataBuffer == null)
				map._summaryDataBuffer = new RwfTypedBuffer();
			map._summaryDataBuffer.set(map.getDataType(), _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
	
		if (RwfUtil.isFlagSet(flags, 8))
			map._totalCountHint =  _currentReader.readUInt30rb();
	
		map._count =  _currentReader.readUnsignedShort();
		
		int remaining = _currentReader.available();
		
		if (map.getCount() > 0)
	        map._entriesBuffer.set(OMMTypes.MAP_ENTRIES, _currentReader.position(), remaining, this);
	
		endDecode();
		return map;
	}

	void decodeMapEntry(RwfMapEntry entry, RwfTypedBuffer buffer, short defaultDataType)
		throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
	    setupDecodeFor(buffer);
	
		byte flag =  _currentReader.readByte();
	
		// Flag byte: flags in the high nibble, where bit 1 means a permission block follows, and
		// the action in the low nibble.
		entry._flags = (flag >> 4) & 0xf;
		entry._action = (byte)(flag & 0xf);
	
		if (RwfUtil.isFlagSet(entry._flags, 1))	
		{		
			short length =  _currentReader.readUShort15rb();
			if (entry._permExpBuffer == null)
				entry._permExpBuffer = new RwfTypedBuffer();
			entry._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
	
		// The position of the key's length prefix is kept on the entry. The key is typed 0 here;
		// the map holds the key type.
		entry._keyLengthPosition = _currentReader.position();
		short keyLength =  _currentReader.readUShort15rb();
		entry._keyBuffer.set((short) 0, _currentReader.position(), keyLength, this);
		_currentReader.skipBytes(keyLength);
		
		// A payload follows only for actions that carry data and when the value type is not 128.
		// Otherwise the payload is set empty with type 128, so a reused entry reports none.
		if (!entry.noDataAction() && defaultDataType != 128)	
		{
			int dataLength =  _currentReader.readUShort16ob();
			entry._entryPayloadBuffer.set(defaultDataType, _currentReader.position(), dataLength, this);
			_currentReader.skipBytes(dataLength);
		} else {
			entry._entryPayloadBuffer.set((short) 128, 0, 0, this);
		}	
	
		// The entry length is measured from the caller's start, so it includes the flag byte, and
		// the caller's buffer advances by it.
		int totalLength = _currentReader.position() - startPos;
		entry._entryBuffer.set(OMMTypes.MAP_ENTRY, startPos, totalLength, this);

		buffer.startPosition = _currentReader.position();
		buffer.length -= totalLength;	
		endDecode();
	}
	
	/**
	 * Parses one message header at the reader's current position into msgParsed and records the
	 * payload window. It sets up no reader and takes no guard, so its callers position the reader
	 * first. Optional fields are read in the exact order the wire lays them out for each message
	 * class. Blocks such as attrib info and permissions are only located, not decoded.
	 */
	void unsafeDecodeMsg(RwfMsgParsed msgParsed, ConnectionImpl connection ) throws OMMException, OutOfBoundsException
	{
		// Both flags are per message and must start cleared, because only some branches of the
		// switch set them.
		_bIsPartNumberSet = false;
		_bIsUserRightsSet = false;
		// The message buffer starts where the reader stands and takes everything available. The
		// header follows a two-byte length, so the payload starts headerLength + 2 bytes after the
		// message start.
		msgParsed._msgBuffer.set(OMMTypes.MSG, _currentReader.position(), _currentReader.available(), this);	
		int headerLength  =  _currentReader.readUnsignedShort();
		msgParsed._headerBuffer.set(OMMTypes.MESSAGE_HEADER, _currentReader.position(), headerLength, this);

	    // The first header byte, passed through RwfUtil.maskTopThreeBits, selects the wire message
	    // class handled by the switch. The part-number code later compares this same value with 8
	    // and 2.
	    byte msgType = RwfUtil.maskTopThreeBits(_currentReader.readByte());
		msgParsed._msgModelType = (short)_currentReader.readUnsignedByte();   // update parsed message structure	
		msgParsed._streamId = _currentReader.readInt();
		short flags = _currentReader.readUShort15rb();	
		msgParsed._rwfFlags = flags;
		// Container type 13 means the payload is itself a message, so it is tagged 270, like
		// decode's nested-message case; any other value is converted from data format to data
		// type.
		short dataType = (short)_currentReader.readUnsignedByte();
		if ( dataType == 13 )
			msgParsed._payloadDataType = 270;
		else
			msgParsed._payloadDataType = RwfUtil.dataFormatToDataType(dataType);
		msgParsed._attribDataType = 128;
	
		switch (msgType)	// msgBase
		{
			case 6 : // ack
	        {
				msgParsed._msgType = 9;
				// The low six bits index the ack table, so the index is 0 to 63. The mapped hint
				// bits, not the raw flags, then decide which fields follow the ack id.
				int ackFlags =  flags & 0x3f;
				msgParsed._hintFlags = RwfUtil.RwfAckFlagsToOmmHintFlags[ackFlags];
	
				msgParsed._id =  _currentReader.readUnsignedInt();
	
				// Ack state and text are read only when hint 64 is mapped, and the sequence number
				// defaults to 0 when absent.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 64)) 
					decodeAckState(msgParsed, ackFlags, msgParsed._state );
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 256))
					msgParsed._sequenceNumber =  _currentReader.readUnsignedInt();
				else
					msgParsed._sequenceNumber = 0L;
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4))
				{
					// Attrib info is only located here. Its 15rb length is read and the inner
					// flags are peeked so the service-id bit (1) is known now. The reader is then
					// sent back and skipped past the whole block, which can be decoded on demand
					// from _attribInfoBuffer.
					short length =  _currentReader.readUShort15rb();
					msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
	                int saveStartPos = _currentReader.position();
	                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
	                
	                if ((msgParsed._attribinfoFlags & 1) == 1)
	                    msgParsed._bHasServiceId = true;
	                else
	                    msgParsed._bHasServiceId = false;
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
				
				break;
			}
			case 7 : // generic
	        {
				msgParsed._msgType = 10;
				// Generic messages index their tables with the low eight bits of the flags.
				int rwfFlags = flags & 0xff;
				msgParsed._hintFlags = RwfUtil.RwfGenericFlagsToOmmHintFlags[rwfFlags];
				msgParsed._indicationFlags = RwfUtil.RwfGenericFlagsToOmmIndicationFlags[rwfFlags];
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 256))
					msgParsed._sequenceNumber =  _currentReader.readUnsignedInt();
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 2048))
					msgParsed._secondarySequenceNumber =  _currentReader.readUnsignedInt();
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 128))
				{
					short length =  _currentReader.readUShort15rb();			
					msgParsed._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this );	
					_currentReader.skipBytes(length);
				}
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					int saveStartPos = _currentReader.position();
	                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
	                
	                if ((msgParsed._attribinfoFlags & 1) == 1)
	                    msgParsed._bHasServiceId = true;
	                else
	                    msgParsed._bHasServiceId = false;
					
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
	
				// The original attrib info is gated by raw wire flag 128 rather than by a mapped
				// hint; it is located and its inner flags peeked in the same way.
				if (RwfUtil.isFlagSet(msgParsed._rwfFlags, 128))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._origAttribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					msgParsed.setHasOrigAttribInfo(true);
					int saveStartPos = _currentReader.position();
	                msgParsed._origAttribinfoFlags =  _currentReader.readUShort15rb();				
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
		
				// When either test passes, the part number is read later, after the extended
				// header; otherwise -1 marks it absent.
				if (RwfUtil.isFlagSet(rwfFlags, 256) || RwfUtil.isFlagSet(msgParsed._hintFlags, 32768))
				{
					_bIsPartNumberSet = true;
				}else{
					msgParsed._partNumber = -1;
				}
	
				break;
			}
			case 8 : // post
	        {
				msgParsed._msgType = 11;
				// Post messages use the low ten bits. When hint 8192 is mapped, the publisher
				// identity comes first as two unsigned ints, address then id.
				int rwfFlags = flags & 0x3ff;
				msgParsed._hintFlags = RwfUtil.RwfPostFlagsToOmmHintFlags[rwfFlags];
				msgParsed._indicationFlags = RwfUtil.RwfPostFlagsToOmmIndicationFlags[rwfFlags];
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 8192))
				{
					PublisherPrincipalIdentity pubId = msgParsed.createPublisherPrincipalIdentity();
                    pubId.setPublisherAddress(_currentReader.readUnsignedInt());
                    pubId.setPublisherId(_currentReader.readUnsignedInt());
				}
					
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 256))
					msgParsed._sequenceNumber =  _currentReader.readUnsignedInt();
				else
					msgParsed._sequenceNumber = 0L;
	
				// The post id (hint 4096) and the sequence number each default to 0 when absent.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4096))
					msgParsed._id =  _currentReader.readUnsignedInt();
				else
					msgParsed._id = 0L;
	
				// Permission data in a post is gated by raw flag 128.
				if (RwfUtil.isFlagSet(rwfFlags, 128))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this);	
					_currentReader.skipBytes(length);
				}
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					int saveStartPos = _currentReader.position();
	                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
	                
	                if ((msgParsed._attribinfoFlags & 1) == 1)
	                    msgParsed._bHasServiceId = true;
	                else
	                    msgParsed._bHasServiceId = false;
	
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
		
				// Without a part number, indication bit 0x4000 is set and the part number is -1;
				// with one, the same bit is set later if the part number read is 0.
				if (RwfUtil.isFlagSet( rwfFlags, 256))
					_bIsPartNumberSet = true;
				else{
					msgParsed._indicationFlags |= 0x4000; 
					msgParsed._partNumber = -1;
				}
					
				// Raw flag 512 means a user-rights mask follows the part number.
				if (RwfUtil.isFlagSet(rwfFlags, 512))
					_bIsUserRightsSet = true;
				
				break;
			}
			case 2 : // refresh
	        {
				// Refresh messages use the low 14 bits of the flags, and hint 0x400 is always
				// added, as it is for updates.
				int rwfFlags = (flags) & 0x3fff;
				msgParsed._hintFlags = RwfUtil.RwfRefreshFlagsToOmmHintFlags[rwfFlags];
				msgParsed._indicationFlags = RwfUtil.RwfRefreshFlagsToOmmIndicationFlags[rwfFlags];
	
				msgParsed._hintFlags |= 0x400;
	
				// Wire flag 32 selects response type 0; otherwise the response type is 1.
				if (RwfUtil.isFlagSet(rwfFlags, 32))
					msgParsed._respTypeNum = 0;
				else
					msgParsed._respTypeNum = 1;

				msgParsed._msgType = 6;
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 256))
					msgParsed._sequenceNumber =  _currentReader.readUnsignedInt();
			
				// A refresh always carries a state, followed by a group id with a one-byte length.
				decodeState(msgParsed._state);	
				
				int length =  _currentReader.readUnsignedByte();
				msgParsed._groupIdBuffer.set(OMMTypes.ITEM_GROUP, _currentReader.position(), length, this);
				_currentReader.skipBytes(length);
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 128))
				{
					length =  _currentReader.readUShort15rb();			
					msgParsed._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this );	
					_currentReader.skipBytes(length);
				}
	
				// The QoS is read in place by decodeQos() at the current position.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 8))
					msgParsed._qos = decodeQos();
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4))
				{
					length =  _currentReader.readUShort15rb();
					msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					int saveStartPos = _currentReader.position();
	                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
	
	                if ((msgParsed._attribinfoFlags & 1) == 1)
	                    msgParsed._bHasServiceId = true;
	                else
	                    msgParsed._bHasServiceId = false;
					
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
				
				// Original attrib info in a refresh is gated by raw flag 8192.
				if (RwfUtil.isFlagSet(msgParsed._rwfFlags, 8192))
				{
					length =  _currentReader.readUShort15rb();
					msgParsed._origAttribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					msgParsed.setHasOrigAttribInfo(true);
					int saveStartPos = _currentReader.position();
	                msgParsed._origAttribinfoFlags =  _currentReader.readUShort15rb();				
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
	
				// The identity is read only if its 8 bytes end within the header, that is,
				// position + 8 <= header start + header length. For example, with the header
				// ending at 40, a reader at 32 reads it, while a reader at 33 drops hint 0x2000
				// instead.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 8192))
				{
					// Need to verify whether the publisher id and address are in the message
					if (_currentReader.position() + MAX_PUBLISHER_INFO_LEN <= msgParsed._headerBuffer.length() + msgParsed._headerBuffer.startPosition)
					{
						PublisherPrincipalIdentity pubId = msgParsed.createPublisherPrincipalIdentity();
		                pubId.setPublisherAddress(_currentReader.readUnsignedInt());
		                pubId.setPublisherId(_currentReader.readUnsignedInt());
					}
					else
					    // clear the flag if the identity wasn't encoded
					    msgParsed._hintFlags &= ~0x2000;
				}
				
				// Wire flag 0x1000 or hint 32768 defers the part number until after the extended
				// header; otherwise it is -1.
				if (RwfUtil.isFlagSet( rwfFlags, 0x1000 ) 
						|| RwfUtil.isFlagSet( msgParsed._hintFlags, 32768 ))
					_bIsPartNumberSet = true;
				else
					msgParsed._partNumber = -1;
					
				break;
			}
			case 3 : // status
	        {
				msgParsed._msgType = 7;
				// Status messages mask the flags to ten bits in place, and wire bits 64 and 128
				// add indication bits 8 and 0x80 directly.
				flags &= 0x3ff;
				msgParsed._hintFlags = RwfUtil.RwfStatusFlagsToOmmHintFlags[flags];

				if (RwfUtil.isFlagSet(flags, 64))
					msgParsed._indicationFlags |= 8;

				if (RwfUtil.isFlagSet(flags, 128))
					msgParsed._indicationFlags |= 0x80;
	
				// Both the state (hint 64) and the group id (hint 32) are optional here, unlike in
				// a refresh.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 64))
					decodeState(msgParsed._state);
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 32))
				{
					int length =  _currentReader.readUnsignedByte();
					msgParsed._groupIdBuffer.set(OMMTypes.ITEM_GROUP, _currentReader.position(), length, this);
					_currentReader.skipBytes(length);
				}

				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 128))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this);	
					_currentReader.skipBytes(length);

				}
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					int saveStartPos = _currentReader.position();
	                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
	                
	                if ((msgParsed._attribinfoFlags & 1) == 1)
	                    msgParsed._bHasServiceId = true;
	                else
	                    msgParsed._bHasServiceId = false;
					
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}

				// Raw flag 512 gates the original attrib info in a status message.
				if (RwfUtil.isFlagSet(msgParsed._rwfFlags, 512))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._origAttribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					msgParsed.setHasOrigAttribInfo(true);
					int saveStartPos = _currentReader.position();
	                msgParsed._origAttribinfoFlags =  _currentReader.readUShort15rb();				
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}
	
				// Same bounded publisher-identity read as in refresh.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 8192))
				{
					// Need to verify whether the publisher id and address are in the message
					if (_currentReader.position() + MAX_PUBLISHER_INFO_LEN <= msgParsed._headerBuffer.length() + msgParsed._headerBuffer.startPosition)
					{
						PublisherPrincipalIdentity pubId = msgParsed.createPublisherPrincipalIdentity();
		                pubId.setPublisherAddress(_currentReader.readUnsignedInt());
		                pubId.setPublisherId(_currentReader.readUnsignedInt());
					}
					else
					    // clear the flag if the identity wasn't encoded
					    msgParsed._hintFlags &= ~0x2000;
				}

				break;
			}
			case 4 : // update
	        {
				// Updates use the low ten bits, always get hint 0x400, and carry a one-byte
				// response type.
				int rwfFlags = flags & 0x3ff;
				msgParsed._hintFlags = RwfUtil.RwfUpdateFlagsToOmmHintFlags[rwfFlags];
				msgParsed._indicationFlags = RwfUtil.RwfUpdateFlagsToOmmIndicationFlags[rwfFlags];
				msgParsed._msgType = 8;
	
				msgParsed._hintFlags |= 0x400;
	
				msgParsed._respTypeNum = (short)_currentReader.readUnsignedByte();
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 256))
					msgParsed._sequenceNumber =  _currentReader.readUnsignedInt();
	
				// Conflation info (hint 512) is a 15rb count followed by an unsigned-short time.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 512))
				{
					msgParsed._conflationCount =  _currentReader.readUShort15rb();
					msgParsed._conflationTime = (char)_currentReader.readUnsignedShort();
				}
				
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 128))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this);	
					_currentReader.skipBytes(length);
				}
	
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 4))
				{
					short length =  _currentReader.readUShort15rb();
					msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);
					int saveStartPos = _currentReader.position();
	                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
	                
	                if ((msgParsed._attribinfoFlags & 1) == 1)
	                    msgParsed._bHasServiceId = true;
	                else
	                    msgParsed._bHasServiceId = false;
					
					_currentReader.position(saveStartPos);
					_currentReader.skipBytes(length);
				}

				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 8192))
				{
					// Need to verify whether the publisher id and address are in the message
					if (_currentReader.position() + MAX_PUBLISHER_INFO_LEN <= msgParsed._headerBuffer.length() + msgParsed._headerBuffer.startPosition)
					{
						PublisherPrincipalIdentity pubId = msgParsed.createPublisherPrincipalIdentity();
		                pubId.setPublisherAddress(_currentReader.readUnsignedInt());
		                pubId.setPublisherId(_currentReader.readUnsignedInt());
					}
					else
					    // clear the flag if the identity wasn't encoded
					    msgParsed._hintFlags &= ~0x2000;
				}

				break;
			}
			case 1 : // request
	        {
				// Requests use the low twelve bits, and even the message type comes from a table,
				// chosen between the current and deprecated mappings.
				int rwfFlags = flags & 0xfff;
				msgParsed._hintFlags = RwfUtil.RwfRequestFlagsToOmmHintFlags[rwfFlags];
	
				// choose between the deprecated and the current request message mappings
				if( _useDeprecatedRequestMsg )
				{
					msgParsed._indicationFlags = RwfUtil.RwfRequestFlagsToOldOmmIndicationFlags[rwfFlags];
					msgParsed._msgType = RwfUtil.RwfRequestFlagsToOldOmmMsgType[rwfFlags];
				}
				else
				{
					msgParsed._indicationFlags = RwfUtil.RwfRequestFlagsToOmmIndicationFlags[rwfFlags];
					msgParsed._msgType = RwfUtil.RwfRequestFlagsToOmmMsgType[rwfFlags];
				}
	
				// Priority (hint 2) is a byte then a 16ob value passed to OMMPriority.create. The
				// QoS request (hint 16) reads a second QoS when raw flag 128 is set.
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 2))
					msgParsed._priority = OMMPriority.create(_currentReader.readByte(), _currentReader.readUShort16ob());
						
				if (RwfUtil.isFlagSet(msgParsed._hintFlags, 16))
					msgParsed._qosr = decodeQosRequest(RwfUtil.isFlagSet( rwfFlags, 128 ));
	
				// Requests always carry attrib info, so it is located without a flag test.
				short length =  _currentReader.readUShort15rb();
				msgParsed._attribInfoBuffer.set(OMMTypes.ATTRIB_INFO, _currentReader.position(), length, this);	
                int saveStartPos = _currentReader.position();
                msgParsed._attribinfoFlags =  _currentReader.readUShort15rb();
                
                if ((msgParsed._attribinfoFlags & 1) == 1)
                    msgParsed._bHasServiceId = true;
                else
                    msgParsed._bHasServiceId = false;

				_currentReader.position(saveStartPos);
				_currentReader.skipBytes(length);
	
				break;
			}
			case 5 : // close
	        {
				// Close messages read no further header fields; raw flag 4 sets indication 8192.
				if (RwfUtil.isFlagSet((int) flags, 4))
					msgParsed._indicationFlags = 8192;
				msgParsed._msgType = 5;
				break;
			}
	        default :
                throw new OMMException(OMMKeys.UNSUPPORTED_MESSAGE.format(OMMMsg.MsgType.toString(msgParsed.getMsgType())));
		}
	
		// The extended header (hint 1) has a one-byte length and comes after all class-specific
		// fields, before the part number.
		if (RwfUtil.isFlagSet( msgParsed._hintFlags, 1 ))
		{
			final int length =  _currentReader.readUnsignedByte();
			msgParsed._extendedHeaderBuffer.set(OMMTypes.EXTENDED_HEADER, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
	
		if(_bIsPartNumberSet )
		{
			// The part number is read only if at least MIN_PART_NUM_LEN header bytes remain. If
			// not, the wire flag that announced it is cleared from _rwfFlags (0x100 for post,
			// 0x1000 for refresh) so the parsed flags match what was read. A post with part number
			// 0 gets indication bit 0x4000.
			if( _currentReader.position() + MIN_PART_NUM_LEN <= msgParsed._headerBuffer.length() + msgParsed._headerBuffer.startPosition  )
			{
				msgParsed._partNumber = _currentReader.readUShort15rb();
								
				if( msgType == 8 && msgParsed._partNumber == 0 )
             		msgParsed._indicationFlags |= 0x4000;
			}
			else
			{
				if( msgType == 8)
    				msgParsed._rwfFlags &= ~0x100;
             	else if( msgType == 2)
             		msgParsed._rwfFlags &= ~0x1000;
			}
		}
		
		if( _bIsUserRightsSet  )
		{
			// User rights (posts only) need one more header byte; if none remains, nothing is set.
			if( _currentReader.position() + MIN_USER_RIGHTS_LEN <= msgParsed._headerBuffer.length() + msgParsed._headerBuffer.startPosition  )
			{
				msgParsed.setUserRightsMask( _currentReader.readUShort15rb() );	
			}
		}
	
		// The payload starts at the declared header end, whatever fields were read. A reader
		// already past that point means the fields overran the header, and DECODING_ERROR is
		// thrown; a reader short of it skips header bytes not read here. For example, message
		// start 10 and header length 30 put the payload at 42.
		final int payloadStartPos = msgParsed._msgBuffer.startPosition + msgParsed._headerBuffer.length + 2;
		if( payloadStartPos < _currentReader.position() )
			throw new OMMException(OMMKeys.DECODING_ERROR.format());
		_currentReader.position( payloadStartPos );
		
		final int realPayloadLen = _currentReader.available();
			
		final int payloadPositionInBuffer = _currentReader.position();
	
		// For a nested message (270), the payload length is the message buffer's length less the
		// payload offset; other payloads take what the reader has available.
		if( msgParsed._payloadDataType == 270 )
		{
			int payloadLength = msgParsed._msgBuffer.length - (payloadPositionInBuffer - msgParsed._msgBuffer.startPosition);
			msgParsed._payloadBuffer.set(msgParsed._payloadDataType, payloadPositionInBuffer, payloadLength, this);
		}
		else
			msgParsed._payloadBuffer.set(msgParsed._payloadDataType, payloadStartPos, realPayloadLen, this);
		
		// With a connection, and only when the message has attrib info whose peeked flags include
		// the service id, the attrib info is decoded now so that a changed service id reaches the
		// connection.
		if  ( connection != null )
        {
	        if ( msgParsed.has(OMMMsg.HAS_ATTRIB_INFO) )
			{
				// The guard is released so decodeAttribInfo can take it, and _reader points at the
				// active reader for that nested setup. Position and limit are saved because
				// decodeAttribInfo narrows the reader to the attrib block.
				endDecode();
				_reader = _currentReader;
				if ( RwfUtil.isFlagSet( msgParsed._attribinfoFlags, 1))
				{
					int saveStartPos1 = _currentReader.position();
					int saveLimit = _currentReader.limit();
				
					// An attrib info already attached to the buffer is reused; otherwise one is
					// acquired. Either way it is attached to the buffer afterwards.
					RwfAttribInfoReadOnly attribInfo = (RwfAttribInfoReadOnly)msgParsed._attribInfoBuffer.getData();
	                if ( attribInfo == null )
	                {
	                	attribInfo = _pool.acquireReadOnlyAttribInfo();
	                }
	                final int oldServiceId = attribInfo.getServiceId();
	                
					decodeAttribInfo(attribInfo, msgParsed._attribInfoBuffer);
				    msgParsed._attribInfoBuffer.setData(attribInfo);
				    final int serviceId = attribInfo.getServiceId();
				    
				    // Only when the decoded service id differs from the one the object held is the
				    // connection, cast to RSSLConnection, asked to set the service name and the
				    // message's service id updated.
				    if ( oldServiceId != serviceId )
				    {   
					    ((RSSLConnection) connection ).setServiceName(attribInfo);
					    msgParsed.setServiceId(attribInfo, attribInfo.getServiceId());
				    }
				    _currentReader.limit(saveLimit);
					_currentReader.position(saveStartPos1);
				}
			}
        }
		
		// The message length is recomputed from the whole window: after moving to 0, available()
		// is the window size. A window of 100 with the message starting at 10 gives a length of
		// 90.
		_currentReader.position( 0 );
		msgParsed._msgBuffer.length = _currentReader.available() - msgParsed._msgBuffer.startPosition;
		
		endDecode();
	}

	void decodeMsg(RwfMsgParsed msg,  ConnectionImpl c) throws OMMException
	{
	    // decodeMsg takes the guard itself because unsafeDecodeMsg does not, and the finally block
	    // releases it on every path. Bounds errors are rethrown as OMMException.
	    if ( _decoding )
            throw new OMMException("Reentrant decode");
        _decoding = true;

        try 
		{
		    unsafeDecodeMsg( msg,  c );
		    // _bServiceInfoAvailable is set here when the service-id bit was seen while locating
		    // the attrib info.
		    if  (msg._bHasServiceId)
                msg._bServiceInfoAvailable = true;
		} 
		catch (OutOfBoundsException e) 
		{
			throw new OMMException(e);
		}
		finally
		{
			endDecode();
		}
	}
	
	/**
	 * 
	 * @param msg
	 *            The incoming RWF message
	 * @throws OMMException
	 */
	public void decodeRwfMessage(RwfMsgParsed msg ) throws OMMException
	{
		try 
		{
			// The message's own bytes are loaded into the current reader before parsing; unlike
			// decodeMsg, no guard is taken.
			_currentReader.setByteArrayData( msg._rwfData );
		    unsafeDecodeMsg( msg,  null );

		} 
		catch (OutOfBoundsException e) 
		{
			throw new OMMException(e);
		}

	}
	
	/*
	 * Reads a QoS at the current reader position.
	 */
	private RwfQos decodeQos() throws OutOfBoundsException
	{
		// One byte packs timeliness in bits 5 to 7 and rate in bits 1 to 4. A zero in either is
		// read as 1, and a value above 2 is followed by an unsigned short of extra info. For
		// example, 0x22 gives timeliness 1, rate 1 and no extra bytes, while 0x66 gives 3 and 3
		// with two shorts following.
		int tmp =  _currentReader.readUnsignedByte();
		byte timeliness = (byte)((tmp & 0xe0) >> 5);
		byte rate = (byte)((tmp & 0x1e) >> 1);
		if (timeliness == 0)
			timeliness = 1;
		if (rate == 0)
			rate = 1;
		int timeInfo = 0;
		int rateInfo = 0;
	
		if (timeliness > 2)
			timeInfo =  _currentReader.readUnsignedShort();
	
		if (rate > 2)
			rateInfo =  _currentReader.readUnsignedShort();
	
		// RwfQos packs the four values into one long, which is stored on a pooled RwfQos.
		long qos = RwfQos.convertRwfValuesToLongValue(timeliness, rate, timeInfo, rateInfo);
		RwfQos rwfQos = (RwfQos)_pool.acquire((short) 12);
		rwfQos._qosValue = qos;
	
	    return rwfQos;
	}

	private RwfQos decodeQos(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		
		if(buffer.length()==0)
			{
				RwfQos rwfQos = (RwfQos)_pool.acquire((short) 12);
				rwfQos.setBlank();
				rwfQos.setBuffer(buffer);
				endDecode();
				return rwfQos;
			}
		// For a non-empty buffer, the guard is released and the QoS is read by decodeQos() from
		// the position that setupDecodeFor left.
		endDecode();
		RwfQos qos = decodeQos();
		qos.setBuffer(buffer);	
		return qos;
	}

	private RwfQosReq decodeQosRequest(boolean hasSecondQos) throws OutOfBoundsException
	{
		int tmp =  _currentReader.readUnsignedByte();
		byte timeliness = (byte)((tmp & 0xe0) >> 5);
		byte rate = (byte)(( tmp & 0x1e) >> 1);
		// Same byte layout as decodeQos(), plus bit 0 as the best-QoS flag; here a zero timeliness
		// or rate is kept rather than raised to 1.
		boolean bestQos = RwfUtil.isFlagSet( tmp, 1 );
		
		int timeInfo = 0;
		int rateInfo = 0;
	
		if (timeliness > 2)
			timeInfo =  _currentReader.readUnsignedShort();
	
		if (rate > 2)
			rateInfo =  _currentReader.readUnsignedShort();

		final long qos1 = RwfQos.convertRwfValuesToLongValue(timeliness, rate, timeInfo, rateInfo);
		
		RwfQosReq qosReq = (RwfQosReq)_pool.acquire(OMMTypes.QOS_REQ);
		// With a second QoS, its best bit is ORed in and both values are stored in read order.
		// Without one, the single QoS is passed as both values.
		if ( hasSecondQos )
		{
			tmp =  _currentReader.readUnsignedByte();
			timeliness = (byte)((tmp & 0xe0) >> 5);
			rate = (byte)(( tmp & 0x1e) >> 1);
			bestQos |= RwfUtil.isFlagSet( tmp, 1 );
			
			timeInfo = 0;
			rateInfo = 0;
		
			if (timeliness > 2)
				timeInfo =  _currentReader.readUnsignedShort();
		
			if (rate > 2)
				rateInfo =  _currentReader.readUnsignedShort();

			final long qos2 = RwfQos.convertRwfValuesToLongValue(timeliness, rate, timeInfo, rateInfo);
			qosReq.set( bestQos, qos1, qos2 );
		}
		else
		{
			qosReq.set( bestQos, qos1, qos1 );
		}
			
	    return qosReq;
	}
	
	RwfReal64 decodeReal32(RwfReal64 real, RwfTypedBuffer buffer) throws OutOfBoundsException, InvalidDataException
	{
		setupDecodeFor(buffer);
		
		if (buffer.length == 0)
		{
			real.clear();
			real.setBlank();
			real.setBuffer(buffer);
			endDecode();
			return real;
		}

		// Type 7: a flag byte whose low five bits are the hint. 32 marks blank, while 33 to 35 set
		// the value to 0 and keep six bits of hint. Any other flag is followed by the value in the
		// rest of the buffer; for example, a 3-byte buffer with flag 0x0E gives hint 14 and a
		// 2-byte value.
		if (buffer.type == 7)
		{
			byte flag =  _currentReader.readByte();
			real._hint = (byte) (flag & 0x1f);
		
			if (flag == 32)	//Blank data
				real.setBlank();
			else
			{
                if ( flag == 33 || flag == 34 || flag == 35 )
                {
                	real._value = 0L; // reset the value, cleaning the corruption
                	real._hint = (byte) (flag & 0x3f );
                }
				else
					real._value =  _currentReader.readInt32ls(buffer.length  - 1);
				real._blank = false;
			}
			real.setBuffer(buffer);
			endDecode();
			return real;
		}

        // Type 74: the value width is the flag's top two bits plus one; for example, 0x4E gives
        // hint 14 and a 2-byte value.
        if (buffer.type == 74)
        {
            byte flag = _currentReader.readByte();
            real._hint = (byte) (flag & 0x1f);
        
            if (flag == 32)        //Blank data
                real.setBlank();
            else
            {
                real._value =  _currentReader.readInt32ls(((flag & 0xc0) >> 6) + 1);
                real._blank = false;
            }
	            real.setBuffer(buffer);
			endDecode();
			return real;
		}

		// Any other type returns null after the guard is released.
		endDecode();
		return null;
	}

	RwfReal64 decodeReal64(RwfReal64 real, RwfTypedBuffer buffer) throws OutOfBoundsException, InvalidDataException
	{
	    setupDecodeFor(buffer);
		if (buffer.length == 0)
		{
		    real.clear();
		    real.setBlank();
		    real.setBuffer(buffer);
		    endDecode();
		    return real;
		}

		// Type 8 follows the type 7 rules, with the value read as a long from the remaining bytes.
		if (buffer.type == 8)
		{
			byte flag =  _currentReader.readByte();
			real._hint = (byte) (flag & 0x1f);
		
			if (flag == 32)	//Blank data
				real.setBlank();
			else
			{
                if ( flag == 33 || flag == 34 || flag == 35 )
                {
                    real._value = 0L; // reset the value, clean up the corrupt value
                    real._hint = (byte) (flag & 0x3f );
                }
                else
                    real._value =  _currentReader.readLong64ls(buffer.length - 1);
                
                real._blank = false;
		    }
			real.setBuffer(buffer);
			endDecode();
			return real;
		}

		// Type 75: the width is ((flag & 0xc0) >> 5) + 2, that is, 2, 4, 6 or 8 bytes. For
		// example, flag 0x8C gives hint 12 and a 6-byte value.
		if (buffer.type == 75)
		{
			byte flag =  _currentReader.readByte();
			real._hint = (byte) (flag & 0x1f);
		
			if (flag == 32)	//Blank data
				real.setBlank();
			else
			{
				int length = ((flag & 0xc0) >> 5) + 2;
				real._value =  _currentReader.readLong64ls(length);
				real._blank = false;
			}
	
			real.setBuffer(buffer);
			endDecode();
			return real;
		}

		endDecode();
		return null;
	}

	RwfSeries decodeSeries(RwfSeries series, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		series.setBuffer(buffer);

		if (buffer.length == 0)
		{
			series.clear();
			series.setBlank();
			endDecode();
			return series;
		}
	
		// Series header: flags, converted data type, optional definitions (flag 1) and summary
		// (flag 2) with 15rb lengths, then an optional 30rb count hint under flag 4 (map and
		// vector use 8), then the count. The entries run to the window end.
		series._flags =  _currentReader.readByte();
		int flags = series._flags;
		series._dataType =  RwfUtil.dataFormatToDataType((short)_currentReader.readByte());
	
		if (RwfUtil.isFlagSet(flags, 1))
		{
			short length =  _currentReader.readUShort15rb();
			if (series._dataDefinitionsBuffer == null)
				series._dataDefinitionsBuffer = new RwfTypedBuffer();
			series._dataDefinitionsBuffer.set(OMMTypes.DATA_DEFS, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
	
		if (RwfUtil.isFlagSet(flags, 2))
		{
			short length =  _currentReader.readUShort15rb();
			if (series._summaryDataBuffer == null)
				series._summaryDataBuffer = new RwfTypedBuffer();
			series._summaryDataBuffer.set(series._dataType, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
	
		if (RwfUtil.isFlagSet(flags, 4))
			series._totalCountHint =  _currentReader.readUInt30rb();
	
		series._count =  _currentReader.readUnsignedShort();
		
		int remaining = _currentReader.available();
		
		if (series._count > 0)
			series._entriesBuffer.set(OMMTypes.SERIES_ENTRIES, _currentReader.position(), remaining, this);

		endDecode();	
		return series;
	}

	RwfEntry decodeSeriesEntry(RwfTypedBuffer buffer)
		throws OutOfBoundsException
	{
	    RwfSeriesEntry rwfEntry = (RwfSeriesEntry)_pool.acquire(OMMTypes.SERIES_ENTRY);	
		decodeSeriesEntry(rwfEntry, buffer);
		return rwfEntry;
	}


	void decodeSeriesEntry(RwfSeriesEntry rwfEntry, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		// A series entry is just a 16ob length and data typed 0. startPos is the reader position
		// after setup, which is the caller's start.
		int startPos = _currentReader.position();
		int dataLength = _currentReader.readUShort16ob();
		rwfEntry._entryPayloadBuffer.set((short) 0, _currentReader.position(), dataLength, this);
		_currentReader.skipBytes(dataLength);
						
		int totalLength = _currentReader.position() - startPos;
		rwfEntry._entryBuffer.set(OMMTypes.SERIES_ENTRY, startPos, totalLength, this);

		buffer.startPosition = _currentReader.position();
		buffer.length -= totalLength;

		endDecode();
	}

	private void decodeState(RwfStateReadOnly state) throws OutOfBoundsException
	{
		// One byte holds the stream state in its top five bits and the data state in its low
		// three, and a stream state of 0 is read as 1. For example, 0x0A gives stream 1 and data
		// 2; a code byte and a 15rb-length text follow.
		int statusFlags =  _currentReader.readUnsignedByte();

		state._streamState = (byte)((statusFlags & 0xf8) >> 3);
		state._dataState = (byte)(statusFlags & 7 );
		if (state._streamState == 0)
			state._streamState = 1;

	    state._code = (short) _currentReader.readUnsignedByte();
	
	    final int textLength =  _currentReader.readUShort15rb();
	    state._textBuffer.set((short) 17, _currentReader.position(), textLength, this);
	    _currentReader.skipBytes(textLength);
	}

	private RwfStateReadOnly decodeState(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		RwfStateReadOnly state = _pool.acquireReadOnlyState();
		
        // Empty input yields a blank pooled state; otherwise the blank mark is cleared before the
        // worker fills the state.
        if (buffer.length() == 0)
            state.setBlank();
        else
        {
        	state._blank = false;
        	decodeState(state);
        }
        
		state.setBuffer(buffer);
	    endDecode();
		return state;
	}

	private void decodeAckState(RwfMsgParsed msgParsed, int ackFlags, RwfStateReadOnly state)
		throws OutOfBoundsException
	{
		// The ack state starts from all zeros and is flagged as carrying a nack code. The code
		// byte (ack flag 32) and the text (ack flag 2) follow, with the text length here read as
		// 16ob rather than the 15rb used by decodeState.
		state._streamState = 0;
		state._dataState = 0;
		state._code = 0;
	    state._bCodeIsNackCode = true;
			
	    if (RwfUtil.isFlagSet( ackFlags, 32 ))
			state._code =   (short) _currentReader.readUnsignedByte();
		else
			state._code = 0;
			
		if (RwfUtil.isFlagSet( ackFlags, 2 ))
		{
			int textLength =  _currentReader.readUShort16ob();
			state._textBuffer.set((short) 17, _currentReader.position(), textLength, this);
			_currentReader.skipBytes(textLength);
		}
	}		
		
	void decodeTime(RwfDateTimeInt dateTime, int length) throws OutOfBoundsException
	{   
	    // Reads from the current position without setup. The whole length must be available before
	    // any byte is read; a length of 0 passes that check and marks the value blank.
	    checkAvailable(length);
	    int hour=0, minute=0, second=0, millisecond=0, microsecond=0, nanosecond = 0;
	
		switch (length)
		{
			case 2:	// hr:min
			    hour = _currentReader.readUnsignedByte();
				minute = _currentReader.readUnsignedByte();
				break;
			case 3: // hr:min:sec
			    hour = _currentReader.readUnsignedByte();
				minute = _currentReader.readUnsignedByte();
				second = _currentReader.readUnsignedByte();
				break;
			case 5: // hr:min:sec:milli
			    hour = _currentReader.readUnsignedByte();
				minute = _currentReader.readUnsignedByte();
				second = _currentReader.readUnsignedByte();
				millisecond = _currentReader.readUnsignedShort();
				break;
			case 7: // hr:min:sec:milli:micro
			    hour = _currentReader.readUnsignedByte();
				minute = _currentReader.readUnsignedByte();
				second = _currentReader.readUnsignedByte();
				millisecond =  _currentReader.readUnsignedShort();
				microsecond =  _currentReader.readUnsignedShort();
				break;
		    case 8: // hr:min:sec:milli:micro:nano
	            hour = _currentReader.readUnsignedByte();
	            minute = _currentReader.readUnsignedByte();
	            second = _currentReader.readUnsignedByte();
	            millisecond = _currentReader.readUnsignedShort();
	            // The last three bytes pack micro and nano. Microsecond is the low 11 bits of the
	            // short, and nanosecond is the final byte plus bits 11 to 13 of the short moved
	            // down by 3. For example, short 0x0A05 and byte 0x10 give microsecond 517 and
	            // nanosecond 16 + 256 = 272.
	            int fields = _currentReader.readUnsignedShort();
	            nanosecond = _currentReader.readUnsignedByte();
	           
	            microsecond = fields & 0x07FF;
	            nanosecond += ((fields & 0x3800) >> 3);
	            break;
	            
			case 0:
				dateTime.setBlank();
				return;
			default:
			    // Lengths other than 0, 2, 3, 5, 7 and 8 are rejected with INVALID_SIZE after the
			    // guard is released.
			    Object[] arguments = {new Integer(length), "Time"};
			    endDecode();
			    throw new OMMException(OMMKeys.INVALID_SIZE.format(arguments));
	
		}

		// Hour 255 skips validation, and a failed check releases the guard before rethrowing.
		if (hour != 255)
			try {
				RwfTime.checkTime(hour, minute, second, millisecond, microsecond,nanosecond);
			} catch (OMMException e) {
				endDecode();
				throw e;
			}
		
		dateTime.setTime(hour, minute, second, millisecond, microsecond, nanosecond);
	}

	RwfDateTimeInt decodeTime(RwfTime rwfTime, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		decodeTime(rwfTime, buffer.length);
		rwfTime.setBuffer(buffer);
		endDecode();
		return rwfTime;
	}

	OMMNumericInt decodeUInt32(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
	    RwfUInt64 u64 = (RwfUInt64)poolable;
	    // The value read through decodeUInt32Int is held in a pooled RwfUInt64 through setLong.
	    if (buffer.length == 0)
	    {
	        u64.clear();
	        u64.setBlank();
	    }
	    else
	    {
            u64.setLong(decodeUInt32Int(poolable, buffer));
        }
	    u64.setBuffer(buffer);
	    endDecode();
		return u64;
	}

	private long decodeUInt32Int(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		long uinteger;
		// Same type table and casts as decodeInt64Int.
		switch (buffer.type)
		{
			case 64 :
				uinteger =  _currentReader.readInt32ls(1);
				break;

			case 66 :
				uinteger =  _currentReader.readInt32ls(2);
				break;

			case 68 :
				uinteger =  _currentReader.readInt32ls(4);
				break;

			case 70 :
				uinteger =  _currentReader.readLong64ls(8);
				break;

			case 65 :
				uinteger = _currentReader.readUInt32ls(1);
				break;

			case 67 :
				uinteger = _currentReader.readUInt32ls(2);
				break;

			case 69 :
				uinteger = _currentReader.readUInt32ls(4);
				break;

			case 71 :
				uinteger =  _currentReader.readLong64ls(8);
				break;

            case 75 :
				uinteger = decodeNestedReal(buffer).toLong();
				break;

			case 74:
				uinteger = decodeNestedReal(buffer).toLong();
				break;

			case 72:
			    uinteger = (long)_currentReader.readFloat();
				break;

			case 73:
			    uinteger = (long) (_currentReader.readDouble());
				break;

			case 1 :
				uinteger =  _currentReader.readInt32ls(buffer.length);
				break;

			case 2 :
			    uinteger = _currentReader.readUInt32ls(buffer.length);
				break;

			case 3:
			    uinteger =  _currentReader.readLong64ls(buffer.length);
				break;

			case 4:
			    uinteger =  _currentReader.readULong64ls(buffer.length);
				break;

			case 5:
				uinteger =  (long)_currentReader.readFloat();
				break;

			case 6:
				uinteger =  (long) _currentReader.readDouble();
				break;

			case 7:
				uinteger =  decodeNestedReal(buffer).toLong();
				break;

			case 8:
				uinteger =  decodeNestedReal(buffer).toLong();
				break;

            case 14 :
                uinteger =  _currentReader.readUInt16ls(buffer.length);
                break;

			default:
				throw new OMMException(OMMKeys.INVALID_NUMERIC_TYPE.format(OMMTypes.toString(buffer.type)));
		}
		return uinteger;
	}

    OMMNumericInt decodeUInt64(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
    {
        setupDecodeFor(buffer);
        RwfUInt64 u64 = (RwfUInt64)poolable;
        if (buffer.length == 0)
        {
            u64.clear();
            u64.setBlank();
        }
        else
        {
            // A negative peek at the first byte, with at least 8 bytes, means the value may not
            // fit a signed long. In that case exactly 8 bytes are read as a BigInteger, and any
            // other length fails with INVALID_LENGTH after the guard is released. For example, 8
            // bytes starting 0xFF take the BigInteger path, while 4 bytes starting 0xFF take the
            // long path.
            final int next = _currentReader.peek();
		
    		if (next < 0 && buffer.length >= 8)	//next is likely to be more than Long.MAX_VALUE
    		{
    		    if (buffer.length != 8)
    		    {
    		        Object[] arguments = { new Integer(buffer.length), new Integer(8)};
    		        endDecode();
    		        throw new OMMException(OMMKeys.INVALID_LENGTH.format(arguments));
    		    }
    		    u64.setBigInteger(_currentReader.readBigInteger());
    		}
    		else
    		    u64.setLong(decodeUInt64Int(poolable, buffer));
		}
        u64.setBuffer(buffer);
        endDecode();
        return u64;
    }

	private long decodeUInt64Int(RwfPoolableInt poolable, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		long uinteger;
		switch (buffer.type)
		{
			case 64 :
				uinteger =  _currentReader.readInt32ls(1);
				break;

			case 66 :
				uinteger =  _currentReader.readInt32ls(2);
				break;

			case 68 :
				uinteger =  _currentReader.readInt32ls(4);
				break;

			case 70 :
				uinteger =  _currentReader.readLong64ls(8);
				break;

			case 65 :
				uinteger = _currentReader.readUInt32ls(1);
				break;

			case 67 :
				uinteger = _currentReader.readUInt32ls(2);
				break;

			case 69 :
				uinteger = _currentReader.readUInt32ls(4);
				break;

			case 71 :
				uinteger =  _currentReader.readLong64ls(8);
				break;

            case 75 :
				uinteger = decodeNestedReal(buffer).toLong();
				break;

			case 74:
				uinteger = decodeNestedReal(buffer).toLong();
				break;

			case 72:
			    uinteger = (long)_currentReader.readFloat();
				break;

			case 73:
			    uinteger = (long)_currentReader.readDouble();
				break;

			case 1 :
				uinteger =  _currentReader.readInt32ls(buffer.length);
				break;

			case 2 :
			    uinteger =  _currentReader.readUInt32ls(buffer.length);
				break;

			case 3:
			    uinteger =  _currentReader.readLong64ls(buffer.length);
				break;

			case 4:
			    uinteger =  _currentReader.readULong64ls(buffer.length);
				break;

			case 5:
				uinteger =  (long)_currentReader.readFloat();
				break;

			case 6:
				uinteger =  (long)_currentReader.readDouble();
				break;

			case 7:
				uinteger =  decodeNestedReal(buffer).toLong();
				break;

			case 8:
				uinteger =  decodeNestedReal(buffer).toLong();
				break;

			case 14:
				uinteger =  _currentReader.readUInt16ls(buffer.length);
				break;
				
			default:
				throw new OMMException(OMMKeys.INVALID_NUMERIC_TYPE.format(OMMTypes.toString(buffer.type)));
		}
		return uinteger;
	}

	RwfVector decodeVector(RwfVector vector, RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		setupDecodeFor(buffer);
		vector.setBuffer(buffer);
		
		if (buffer.length == 0)
		{
			vector.clear();
			vector.setBlank();
			endDecode();
			return vector;
		}

		// Vector header: flags, converted data type, optional definitions (flag 1), summary (flag
		// 2), a 30rb count hint (flag 8), and the count. The definition, summary and entries
		// buffers are fields the vector already holds, so none are allocated here.
		vector._flags =  _currentReader.readByte();
		int flags = vector._flags;
		vector._dataType = RwfUtil.dataFormatToDataType((short)_currentReader.readByte());

		if (RwfUtil.isFlagSet(flags, 1))
		{
			short length =  _currentReader.readUShort15rb();
			vector._dataDefinitions.set(OMMTypes.DATA_DEFS, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}

		if (RwfUtil.isFlagSet(flags, 2)) {
			short length =  _currentReader.readUShort15rb();
			vector._summaryDataBuffer.set(vector._dataType, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}

		if (RwfUtil.isFlagSet(flags, 8))
			vector._totalCountHint =  _currentReader.readUInt30rb();

		vector._count =  _currentReader.readUnsignedShort();

		int remaining = _currentReader.available();

		if (vector._count > 0)
		    vector._entries.set(OMMTypes.VECTOR_ENTRIES, _currentReader.position(), remaining, this);

		endDecode();
		return vector;
	}

	void decodeVectorEntry(RwfVectorEntry vEntry, RwfTypedBuffer buffer, short defaultDataType)
		throws OutOfBoundsException
	{
		int startPos = buffer.startPosition;
		setupDecodeFor(buffer);
		// The pooled entry is cleared first, then read as a flag byte, a 30rb position index, an
		// optional permission block, and the payload. The index comes before the permission block,
		// the reverse of the map entry's permission-then-key order.
		vEntry.clear();
		
		byte tempFlags =  _currentReader.readByte();
		vEntry._flags = (byte)((tempFlags >> 4) & 0xf);
		vEntry._action = (byte)(tempFlags & 0xf);
		boolean hasPermissionExpression = RwfUtil.isFlagSet(vEntry._flags, 1);

		vEntry.setPosition(_currentReader.readUInt30rb());

		if(hasPermissionExpression)
		{
			short length =  _currentReader.readUShort15rb();
			if (vEntry._permExpBuffer == null)
				vEntry._permExpBuffer = new RwfTypedBuffer();
			vEntry._permExpBuffer.set(OMMTypes.PERMISSION_DATA, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		}
		
		if (!vEntry.noDataAction() && defaultDataType != 128)
		{
			int length =  _currentReader.readUShort16ob();
			vEntry._entryPayloadBuffer.set(defaultDataType, _currentReader.position(), length, this);
			_currentReader.skipBytes(length);
		} else {
			vEntry._entryPayloadBuffer.set((short) 128, 0, 0, this);
		}
		
		int totalLength = _currentReader.position() - startPos;
		vEntry._entryBuffer.set(OMMTypes.VECTOR_ENTRY, startPos, totalLength, this);

		buffer.startPosition = _currentReader.position();
		buffer.length -= totalLength;
		endDecode();
	}

	void setReader(DataReader reader)
	{
	    // Stores reader as the source and makes it current over everything it has available,
	    // wrapped when swapping is on.
	    _reader = reader;
	    swapReader(_reader, reader.available());
	}
	
	void setPlainReader(DataReader reader)
	{
        // Stores the source without touching _currentReader.
        _reader = reader;	    
	}
	
    DataReader getReader()
    {
        // Returns the stored source if one is set, otherwise the current reader; decode's
        // nested-message case uses it to save and restore the outer position and limit.
        if (_reader == null)
            return _currentReader;
        
        return _reader;
    }
	
	void clearReader()
	{
	    // With no source stored, the next setupDecodeFor with swapping on falls back to the
	    // current reader as its source.
	    _reader = null;
	}

	void endDecode()
	{
	    // Only clears the guard; the reader's position and limit stay where the decode left them.
	    _decoding = false;
	}

	DataReader getReaderFor(RwfTypedBuffer buffer)
	{
		// Positions a reader on buffer as setupDecodeFor does but without taking the guard, and
		// returns that reader for the caller to read directly. Bounds errors become OMMException.
		if (buffer.decoder != this)
		    throw new OMMException(OMMKeys.WRONG_DECODER.format());
		
		try {
			if (! _bSwapReaders)
			{
			    _currentReader.limit(buffer.startPosition + buffer.length);
			    _currentReader.position(buffer.startPosition);
			    _reader = _currentReader;
				return _currentReader;
			}
			
			if (_reader == null)
				_reader = _currentReader;
			
		    _reader.limit(buffer.startPosition + buffer.length);
			_reader.position(buffer.startPosition);
		    swapReader(_reader, buffer.length);
		} catch (OutOfBoundsException e) {
		    throw new OMMException(e);
		}
		
		return _currentReader;
	}

	boolean hasPartial(int pos, RwfTypedBuffer buffer)
		throws OutOfBoundsException
	{
		// Searches from pos for a partial sequence: an ESC followed by RmtesCodes.CSI[1], or the
		// single byte 0x9b, then a later 0x60 or 0x78 byte (the '`' and 'x' that findPartial
		// treats as terminators). It returns true only if both are found before the window ends.
		setupDecodeFor(buffer);
		try {
			boolean partialFound = false;
			_currentReader.position(pos);
	
			while (!partialFound && _currentReader.available() > 0)
			{
				byte tempChar =  _currentReader.readByte();
				if (tempChar == RmtesCodes.ESC && _currentReader.available() > 0)
				{
					tempChar =  _currentReader.readByte();
					if (tempChar ==  RmtesCodes.CSI[1])
						partialFound = true;
				}
				else if (tempChar == (byte) 0x9b)
					partialFound = true;
			}
	
			if (partialFound)
			{
				while (_currentReader.available() > 0)
				{
					byte tempChar =  _currentReader.readByte();
					if (tempChar == (byte) 0x60 || tempChar == (byte) 0x78)
						return true;
				}
			}
	
			return false;
		} finally {
			// The finally block releases the guard on every path, including a thrown error.
			endDecode();
		}
	}

	int findPartial(int position, RwfTypedBuffer buffer, RwfDataBuffer returnBuffer)
	{
		// Splits an RMTES buffer at partial sequences. It fills returnBuffer with the segment
		// starting at position and returns where the next call should start. An introducer at
		// position has its digits accumulated into _hpos up to a '`' or 'x', and the payload then
		// starts after that terminator. An introducer found later ends the segment at its own
		// offset, which is returned.
		int pos = position;
		// The default result is everything from position to the end of the buffer, kept if no
		// later partial cuts it short.
		returnBuffer._payloadBuffer.startPosition = position;
		returnBuffer._payloadBuffer.length = buffer.length - (position - buffer.startPosition);
		
		try
		{
			setupDecodeFor(buffer);
	
			// Need to read directly from data buffer
			byte b;
			_currentReader.position(pos);
			int bufferEnd = buffer.startPosition + buffer.length;
	
			while (pos < bufferEnd)
			{
				b =  _currentReader.readByte();
				
				if ((b == RmtesCodes.ESC && pos + 1 < bufferEnd && _currentReader.peek() ==  RmtesCodes.CSI[1]) ||
				    	  b ==  (byte) 0x9b)
				{
					boolean foundHpos = false;
					// partialStatus holds where the current introducer began. A second introducer
					// seen before a terminator moves it, so that terminator then ends the segment
					// at the second introducer.
					int partialStatus = pos;		// start of partial
					int hposValue = 0;
					
					if (b == RmtesCodes.ESC)
						_currentReader.skipBytes(1);
	
					int ppos =  _currentReader.position();	// Look for terminator
					while (ppos < bufferEnd)
					{
						b =  _currentReader.readByte();
						
						// Digits are accumulated only until the first terminator; for example, '1'
						// then '2' give 12.
						if (! foundHpos && b >= '0' && b <= '9')	//Read hpos
							hposValue = hposValue * 10 + (b - '0');
						else if (b == (byte)'`' || b == (byte)'x')
						{
							// a partial not starting at the requested position ends the current segment
							if (partialStatus != position)
							{
								// For example, for X, Y, ESC, CSI[1], '5', '`', Z called at X, the
								// segment is the 2 bytes XY and the ESC's offset is returned. The
								// next call from there records hpos 5 and a payload of just Z.
								returnBuffer._payloadBuffer.length = partialStatus - returnBuffer._payloadBuffer.startPosition;
								return partialStatus;
							}
							else if (! foundHpos)
							{
								foundHpos = true;
								returnBuffer._hpos = hposValue;
	
								if (ppos + 1 < bufferEnd)
								{
								    returnBuffer._payloadBuffer.startPosition = ppos + 1;	//Point to start of partial data
								    returnBuffer._payloadBuffer.length = bufferEnd - returnBuffer._payloadBuffer.startPosition;
								}
							}
						}
						else if ((b == RmtesCodes.ESC && ppos + 1 < bufferEnd && _currentReader.peek() == RmtesCodes.CSI[1]) || b == (byte) 0x9b)
						{
							partialStatus = ppos;	// Must be interrupted partial
							if (b == RmtesCodes.ESC)
							{
								_currentReader.skipBytes(1);	//To point at '['
								ppos++;
							}
						}		
						ppos++;
					}
					pos = ppos;
				}
				pos++;
			}
	
			// When no later introducer cuts the segment, position + buffer.length is returned; a
			// bounds error during the scan gives the same result.
			return position + buffer.length;
		}
		catch(OutOfBoundsException e)
        {
            return position + buffer.length;
		}
		finally
		{
			endDecode();
		}
			
	}
	
	private void setupDecodeFor(RwfTypedBuffer buffer) throws OutOfBoundsException
	{
		// Typed buffers carry the decoder that produced them, and a buffer made by another decoder
		// is rejected with WRONG_DECODER.
		if (buffer.decoder != this)
			 throw new OMMException(OMMKeys.WRONG_DECODER.format());
		
	    // Takes the guard, so a decode started before another has reached endDecode fails here.
	    if (_decoding)
	        throw new OMMException("Reentrant decode");
		_decoding = true;
	    // Without swapping, the current reader is narrowed in place, with its limit at the
	    // buffer's end and its position at the buffer's start, so reads stop at the buffer's end.
	    if (! _bSwapReaders)
	    {
		    _currentReader.limit(buffer.startPosition + buffer.length);
		    _currentReader.position(buffer.startPosition);
		    _reader = _currentReader;
	        return;
	    }

		// With swapping, the source reader is narrowed and then wrapped for exactly buffer.length
		// bytes; if no source is stored, the current reader is used as the source.
		if (_reader == null)
			_reader = _currentReader;
		
	    _reader.limit(buffer.startPosition + buffer.length);
		_reader.position(buffer.startPosition);
	    swapReader(_reader, buffer.length);
	}

	private final void swapReader(DataReader buffer, int length)
	{
	    if (!_bSwapReaders)
	    {
	        _currentReader = buffer;
	        return;
	    }
	    
	    // Source type 1 gets the array wrapper and any other type gets the window wrapper. Both
	    // wrappers are shared, so each call replaces the previous wrapping.
	    if (buffer.getDataReaderType() == 1)
		{
			_arrayReader.setData(buffer, length);
			_currentReader = _arrayReader;
		}
		else
		{
			_windowReader.setData(buffer, length);
			_currentReader = _windowReader;
		}
	}
	
    private void swapReaders(boolean b)
    {
        _bSwapReaders = b;
    }

    public byte[] getData()
    {
        return _currentReader.getData();
    }

    public void setData(byte[] data, int length)
    {
        try
        {
            // Loads length bytes from offset 0. A bounds error is printed and not rethrown, so the
            // caller gets no signal of it.
            _currentReader.setData(data, 0, length);
        }
        catch (OutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }    

    public void createArrayReader()
    {
        // Replaces the current reader with a new array reader built with the version stored at the
        // time of the call.
        _currentReader = new DataArrayReader(_majorVersion, _minorVersion);
    }

    void setByteArrayDataInReader(byte[] data)
    {
        _currentReader.setByteArrayData(data);
    }    
	
	public void clearByteArray()
	{
		_currentReader.clearByteArray();
	}    
}
