/*
 * Holds one RWF message as typed-buffer views over encoded bytes, together with header fields such
 * as message type, domain, stream id, hint and indication flags, sequence numbers, QoS, state and
 * service info, and serves them through OMMMsg-style getters. Most constructors hand a DataReader
 * to an RwfDecoder, which fills this object through decodeMsg; attrib info, payload and item group
 * are decoded later, on demand, from their buffers. A second path keeps the encoded bytes in a
 * pooled _rwfData array. Service id, item name or name type can then be overwritten, and
 * write2Writer or write2WriterWithAttribEncoding emit the bytes and patch their length fields.
 * Reference counting and the _isRecycled flag tie each instance to pool acquire and release, and
 * privateClear resets fields for reuse; some fields are reset only when clearAll has seen the
 * RwfMsgParsedClear system property.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;

/**
 * Acts as both a message and an OMM data value; isBlank and isPrimitive both report false for it.
 */
public class RwfMsgParsed extends RwfMsgReadOnly implements OMMDataInt 
{
	/**
	 * Decoder whose reader holds the message bytes; the typed buffers point into that reader.
	 * getPool, getItemGroupReader, write and privateClear all dereference it.
	 */
	RwfDecoder _decoder;

	/**
	 * Each typed buffer records a start position and length inside the decoder's data and decodes
	 * that slice only when asked; privateClear and clearQosReqAndBuffers reset all of them.
	 */
	RwfTypedBuffer _headerBuffer;
	RwfTypedBuffer _permExpBuffer;
	RwfTypedBuffer _groupIdBuffer;
	RwfTypedBuffer _attribInfoBuffer;
	RwfTypedBuffer _extendedHeaderBuffer;
	RwfTypedBuffer _payloadBuffer;
	
	/**
	 * Its startPosition and length bound the whole encoded message; getExactEncodedLength and
	 * msgBufferLength return that length without headroom.
	 */
	RwfTypedBuffer _msgBuffer; //Msg in byte format.
	
	RwfTypedBuffer _attribBuffer;
	RwfTypedBuffer _origAttribInfoBuffer;

	byte _msgType;
	short _msgModelType;
	int _streamId;
	/**
	 * The value 128 acts as a sentinel: getPayload and igetPayload return null for it,
	 * write2WriterWithAttribEncoding skips the payload copy, and copy2RWFMsgForUseByProviderAPI
	 * gives the target an empty payload buffer.
	 */
	short _payloadDataType = 128;
	/**
	 * Bit set tested by has(); getQos, getState, getPriority and getAttribInfo consult it, and
	 * setUserRightsMask and setPrincipalIdentity set or clear bits in it directly.
	 */
	int _hintFlags;
	/**
	 * Bit set tested by isSet() and trimmed by removeIndicationFlag.
	 */
	int _indicationFlags;

	int _rwfFlags;

	// RWFHeader
	byte[] _permExp;
	/**
	 * Priority, QoS and QoS request are returned only when the matching hint flag is set, whatever
	 * these fields hold.
	 */
	OMMPriority _priority; 
	OMMQos _qos;
	OMMQosReq _qosr;
	long _sequenceNumber;
	long _secondarySequenceNumber;
	RwfStateReadOnly _state;
	short _respTypeNum;
	short _conflationCount;
	int _conflationTime;
	long _id;

	PublisherPrincipalIdentity _publisherPI;
	/**
	 * Mirrors the attrib-info object's own _flags; each service-id or service-name setter that
	 * takes an RwfAttribInfoReadOnly copies airo._flags back here after changing it.
	 */
	public int _attribinfoFlags;
	public int _origAttribinfoFlags;
	RwfAttribInfoReadOnly _airo;
	/**
	 * 128 means not yet known; getAttribDataType then replaces it with the attrib info's own type
	 * the first time attrib info is present.
	 */
	short _attribDataType = 128;
	public boolean _bServiceInfoAvailable;
	public String _attribInfoServiceName;
	/**
	 * Read by getQuickServiceID without decoding anything, and compared with the new id by the
	 * overwrite and rewrite methods to decide whether the bytes need patching.
	 */
	public int _attribInfoServiceId; //Set to zero if non-existent.
	public boolean _bHasServiceId;
	boolean _bAllowServiceIDZero = false;
	/**
	 * Offset in _rwfData of the first byte of the encoded service id; -1 makes write2Writer
	 * re-encode the whole message instead of patching in place.
	 */
	int _serviceidWritePosition = -1;
	String _attribInfoItemName;
	/**
	 * When true, getPool returns null; setPool and setPoolEx switch it.
	 */
	boolean _isRecycled;
	/**
	 * When true and the message is not bundled, privateClear returns the decoder's reader to the
	 * pool.
	 */
	boolean _ownsReader;
	byte _majorVersion;
	byte _minorVersion;
	/**
	 * Changed only inside the synchronized increment and decrement methods; reaching zero hands
	 * the message back to its pool.
	 */
	volatile int _referenceCount;
	/**
	 * Bundled messages keep their decoder's reader across privateClear.
	 */
	public boolean _bBundle = false;
	OMMItemGroup _itemGroup;
	boolean _optimizedPAR = false;
	public int _partNumber;
	public int _userRights;
	/**
	 * Set by validateAttribInfoAvailability; write re-encodes once and then clears it.
	 */
	boolean _bNeedRwfEncoding = false;
	/**
	 * Set when the item name or name type changes, so the attrib info must be re-encoded rather
	 * than copied byte for byte.
	 */
	boolean _bNeedsAttribEncoding;
	RwfPool _parentPool;
	/**
	 * Pooled byte array that holds a copy of the encoded message; only the first _rwfDataLength
	 * bytes are valid.
	 */
	byte[] _rwfData;
	int _rwfDataLength;
	RwfDecoder _rwfDecoder;
	/**
	 * Pending service-id change that write2Writer must apply to the bytes; getBestServiceID also
	 * reads it.
	 */
	boolean _bWriteServiceID;
	ReadArgs _readArgs;
	boolean _bHasOrigAttribInfo;
	/**
	 * Widens privateClear to reset the pooling, service and encoding flags too; only clearAll sets
	 * it.
	 */
	boolean _bClearAll = false;
	public boolean _bInternalDecoded;

	/**
	 * Leaves the typed buffers, _state and _decoder null; initializeForEncodingByAPI creates the
	 * buffers and state before they are used.
	 */
	public RwfMsgParsed(RwfPool pool, byte majorVersion, byte minorVersion)
	{
		_parentPool = pool;
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
		clearAll();
	}
	
	/**
	 * Like the pool constructor, but the version bytes stay at their default of zero.
	 */
	public RwfMsgParsed(RwfPool pool, boolean bSomeRandomBoolean)
	{
		_parentPool = pool;
		clearAll();
	}

	/**
	 * Creates buffers and state but no decoder, so createDecoder or setDecoder must run before any
	 * decoding or clearing.
	 */
	public RwfMsgParsed(OMMPoolInt pool)
	{
		_state = new RwfStateReadOnly( pool );
		_headerBuffer = new RwfTypedBuffer(); 
		_msgBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_extendedHeaderBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_msgBuffer.startPosition = 0;
		clearAll();
	}

	/**
	 * Decodes at once: a new decoder receives the reader through setReader, and decodeMsg fills
	 * this object's fields. The message length is then taken from reader.available() after
	 * decoding returns.
	 */
	public RwfMsgParsed(DataReader reader, OMMPoolInt pool)
	{
		_headerBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_extendedHeaderBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_msgBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_state = new RwfStateReadOnly( pool );
		_msgBuffer.startPosition = 0;
		_majorVersion = reader.getMajorVersion();
		_minorVersion = reader.getMinorVersion();
		_decoder = RwfDecoder.create( pool, reader.getMajorVersion(), reader.getMinorVersion(), true );
		_decoder.setReader( reader );
		_decoder.decodeMsg( this, null );
		_msgBuffer.length = reader.available();
		_ownsReader = false;
		clearAll();
	}
	
	
	/**
	 * Uses setCurrentReader instead of setReader and does not assign _msgBuffer.length, so the
	 * length is whatever decodeMsg left.
	 */
	public RwfMsgParsed(DataReader reader, OMMPoolInt pool, boolean assignReader)
	{
		_headerBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_extendedHeaderBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_msgBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_state = new RwfStateReadOnly( pool );
		_msgBuffer.startPosition = 0;
		_majorVersion = reader.getMajorVersion();
		_minorVersion = reader.getMinorVersion();
		_decoder = RwfDecoder.create( false, pool, reader.getMajorVersion(), reader.getMinorVersion() );
		_decoder._aName = "decoder-rwfMsg";
		_decoder.setCurrentReader(reader);
		_decoder.decodeMsg( this, null );
		_ownsReader = false;
		clearAll();
	}
	
	/**
	 * Decodes the message from the reader, either with the current reader or
	 * by setting the reader, optionally using the deprecated request message format.
	 */
	public RwfMsgParsed(DataReader reader, OMMPoolInt pool, boolean useCurrentReader, boolean useDeprecatedRequestMsg)
	{
		_headerBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_extendedHeaderBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_msgBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_state = new RwfStateReadOnly( pool );

		_msgBuffer.startPosition = 0;
		_majorVersion = reader.getMajorVersion();
		_minorVersion = reader.getMinorVersion();
		// The deprecated-request flag is on only for this one decodeMsg call and is switched off
		// afterwards, so later decodes on the same decoder use the normal format.
		if (useCurrentReader) {
			_decoder = RwfDecoder.create( false, pool, reader.getMajorVersion(), reader.getMinorVersion() );
			_decoder.setCurrentReader(reader);
			_decoder._useDeprecatedRequestMsg = useDeprecatedRequestMsg;
			_decoder.decodeMsg( this, null );
			_decoder._useDeprecatedRequestMsg = false;
		}
		else
		{
			_decoder = RwfDecoder.create( pool, reader.getMajorVersion(), reader.getMinorVersion(), true );
			_decoder.setReader( reader );
			_decoder._useDeprecatedRequestMsg = useDeprecatedRequestMsg;
			_decoder.decodeMsg( this, null );
			_decoder._useDeprecatedRequestMsg = false;
			_msgBuffer.length = reader.available();
		}
		_ownsReader = false;
		
		clearAll();
	}
	

	/**
	 * Builds a per-item request from a batch request; see initFromBatchReq, which leaves the
	 * decoder unset.
	 */
	public RwfMsgParsed( RwfMsgParsed srcViewMsg, String requestedItemName, RwfElementList rwfEL, int srcClientStreamID)
	{
		initFromBatchReq(srcViewMsg, requestedItemName, rwfEL, srcClientStreamID);
		clearAll();
	}

	/**
	 * Decodes the message from the current reader using unsafe decoding.
	 */
	public RwfMsgParsed(DataReader reader, OMMPoolInt pool, ConnectionImpl conn) throws OMMException, OutOfBoundsException
	{
		_headerBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_extendedHeaderBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_msgBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_state = new RwfStateReadOnly( pool );
		_msgBuffer.startPosition = 0;
		_majorVersion = reader.getMajorVersion();
		_minorVersion = reader.getMinorVersion();
		// The reader is installed with setCurrentReader, and unsafeDecodeMsg receives the
		// connection; OMMException and OutOfBoundsException from decoding reach the caller.
		_decoder = RwfDecoder.create( pool, reader.getMajorVersion(), reader.getMinorVersion(), false );
		_decoder.setCurrentReader(reader);
		_decoder.unsafeDecodeMsg( this, conn);
		_msgBuffer.length = reader.available();
		_ownsReader = false;
		_isRecycled = false;
		clearAll();
	}
	
	/**
	 * Shares the decoder of the given typed buffer. No decoding is done here.
	 */
	public RwfMsgParsed(RwfTypedBuffer from, OMMPoolInt pool)
	{
		_headerBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_extendedHeaderBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_msgBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_state = new RwfStateReadOnly( pool );
		_msgBuffer.startPosition = 0;
		// The shared decoder must already have a reader, because both version bytes are read from
		// it here.
		_decoder = from.getDecoder();
		_majorVersion = _decoder.getReader().getMajorVersion();
		_minorVersion = _decoder.getReader().getMinorVersion();
		_ownsReader = false;
		_isRecycled = false;		
		clearAll();
	}
		
	/**
	 * Rebuilds this message as a view of `from` over a different reader. An existing decoder is
	 * reused and only gets a new version and reader. Scalar header fields are copied, and the
	 * listed buffers take `from`'s positions but bind to this decoder.
	 */
	public void initializeFrom(RwfMsgParsed from, OMMPoolInt pool, DataReader reader, long streamId, long seqNum)
	{
		if (_decoder == null)
			_decoder = RwfDecoder.create(false, pool, reader.getMajorVersion(), reader.getMinorVersion());
		_decoder.setVersion(reader.getMajorVersion(), reader.getMinorVersion());
		_decoder.setCurrentReader(reader);

		_majorVersion = reader.getMajorVersion();
		_minorVersion = reader.getMinorVersion();

		_payloadDataType = from._payloadDataType;
		_msgModelType = from._msgModelType;
		_msgType = from._msgType;

		_attribinfoFlags = from._attribinfoFlags;
		_origAttribinfoFlags = from._origAttribinfoFlags;
		_hintFlags = from._hintFlags;
		_indicationFlags = from._indicationFlags;
		_sequenceNumber = from._sequenceNumber;
		_secondarySequenceNumber = from._secondarySequenceNumber;
		_id = from._id;
		_conflationCount = from._conflationCount;
		_conflationTime = from._conflationTime;
		_respTypeNum = from._respTypeNum;
		_userRights = from._userRights;
		_serviceidWritePosition = from._serviceidWritePosition;
		_attribDataType = from._attribDataType;
		_attribInfoItemName = from._attribInfoItemName;
		_attribInfoServiceName = from._attribInfoServiceName;
		_attribInfoServiceId = from._attribInfoServiceId;
		
		// State is copied only when hint bit 64 is set; otherwise _state keeps its previous
		// contents.
		if( RwfUtil.isFlagSet( _hintFlags, 64 ) ) {
			_state.copyFrom(from._state);
		}

		_headerBuffer.initialize(from._headerBuffer, _decoder);
		_msgBuffer.initialize(from._msgBuffer, _decoder);
		_payloadBuffer.initialize(from._payloadBuffer, _decoder);
		_attribBuffer.initialize(from._attribBuffer, _decoder);
		_attribInfoBuffer.initialize(from._attribInfoBuffer, _decoder);
		_permExpBuffer.initialize(from._permExpBuffer, _decoder);
		_origAttribInfoBuffer.initialize(from._origAttribInfoBuffer, _decoder);
	}

	public OMMPool getParentPool()
	{
		return _parentPool;
	}

	/**
	 * Returns null while recycled, so decrementReferenceCount must not reach zero on a recycled
	 * message.
	 */
	public OMMPool getPool()
	{
		if (_isRecycled)
			return null;
		return _decoder.getPool();
	}

	/**
	 * Diagnostic helpers that return the text "null" instead of a null reference when a decoder or
	 * pool is absent.
	 */
	public String decoderPoolName()
	{
		if (_decoder == null)
			return "null";
		if ((RwfPool)_decoder.getPool() == null)
			return "null";
		return ((RwfPool)_decoder.getPool())._aname;
	}

	public String decoderName()
	{
		if (_decoder == null)
			return "null";
		return _decoder._aName;
	}

	public String rwfDecoderName()
	{
		if (_rwfDecoder == null)
			return "null";
		return _rwfDecoder._aName;
	}
	
	public String rwfDecoderPoolName()
	{
		if (_rwfDecoder == null)
			return "null";
		return ((RwfPool)_rwfDecoder.getPool())._aname;
	}


	/**
	 * Two-state acquire and release check. Recycled plus a non-null pool means acquired, and not
	 * recycled plus a null pool means recycled. The other two combinations throw, so releasing
	 * twice or acquiring twice fails.
	 */
	public void setPool(OMMPoolInt pool)
	{
		if (_isRecycled) {
			if (pool != null)
				_isRecycled = false;
			else
				throw new OMMException( OMMKeys.ALREADY_RELEASED.format() );
		} else {
			if (pool == null)
				_isRecycled = true;
			else
				throw new OMMException( OMMKeys.ALREADY_ACQUIRED.format() );
		}
	}
	
	/**
	 * Toggles the recycled state without any pool checks.
	 */
	public void setPoolEx()
	{
		// Flips the flag with no pool argument and no error on a repeated call.
		if (_isRecycled)
			_isRecycled = false;
		else
			_isRecycled = true;
	}

	
	public int indicationFlags()
	{
		return _indicationFlags;
	}

	public int hintFlags()
	{
		return _hintFlags;
	}

	public int getStreamId()
	{
		return _streamId;
	}

	public void setStreamId(int streamId)
	{
		_streamId = streamId;
	}

	/**
	 * Throws unless HAS_ATTRIB_INFO is set; otherwise it remembers the id and writes it into the
	 * decoded attrib info.
	 */
	public void setServiceId(int serviceID)
	{
		if (!has(OMMMsg.HAS_ATTRIB_INFO))
			throw new OMMException( OMMKeys.INVALID_ENCODER_STATE_WITH_REASON.format("Message does not have attribInfo") );
		
		_attribInfoServiceId = serviceID; //Remember serviceID value for later use
		((OMMAttribInfoInt) getAttribInfo()).internalSetServiceID(serviceID);
	}
	/**
	 * Unlike the single-argument form, this trusts the caller's attrib info and copies its flags
	 * back into _attribinfoFlags.
	 */
	public void setServiceId( RwfAttribInfoReadOnly airo, int serviceID)
	{
		airo.internalSetServiceID(serviceID);
		_attribInfoServiceId = serviceID; //Remember serviceID value for later use
		_attribinfoFlags = airo._flags;
	}

	public void setServiceName(RwfAttribInfoReadOnly airo, String serviceName)
	{
		airo.setServiceName(serviceName);
		_attribInfoServiceName = serviceName; //Remember serviceName value for later use
		_attribinfoFlags = airo._flags;
	}

	/**
	 * Only remembers the name; getServiceName falls back to it when the attrib info carries none.
	 */
	public void setServiceName(String serviceName)
	{
		if (!has(OMMMsg.HAS_ATTRIB_INFO))
			throw new OMMException( OMMKeys.INVALID_ENCODER_STATE_WITH_REASON.format("Message does not have attribInfo") );
		
		_attribInfoServiceName = serviceName; //Remember serviceName Value for later use
	}
	
	public void unsetServiceName(RwfAttribInfoReadOnly airo)
	{
		_attribInfoServiceName = null;
		airo.unsetServiceName();
		_attribinfoFlags = airo._flags;
	}
	
	/**
	 * When the attrib info has no flags left, a hint bit is cleared with mask 0x7ffffffb and the
	 * next write is forced to re-encode instead of copying the stored bytes.
	 */
	public void validateAttribInfoAvailability(RwfAttribInfoReadOnly airo)
	{
		if (airo._flags == 0) {
			_hintFlags &= 0x7ffffffb;
			_bNeedRwfEncoding = true;
		}
		_attribinfoFlags = airo._flags;
	}


	/**
	 * Returns null unless HAS_ATTRIB_INFO is set; otherwise _attribInfoBuffer decodes its slice.
	 */
	public OMMAttribInfo getAttribInfo()
	{
		if (has(OMMMsg.HAS_ATTRIB_INFO))
			return (OMMAttribInfo)_attribInfoBuffer.decode();
		else
			return null;
	}

	public OMMAttribInfo getOrigAttribInfo()
	{
		if (_bHasOrigAttribInfo)
			return (OMMAttribInfo)_origAttribInfoBuffer.decode();
		else
			return null;
	}

	/**
	 * Skips the hint-flag check, so the caller must know attrib info is present.
	 */
	public OMMAttribInfo internalGetAttribInfoQuick()
	{
		return (OMMAttribInfo)_attribInfoBuffer.decode();
	}
	
	public byte[] getBytes()
	{
		return _msgBuffer.getBytes();
	}


	public int getBytes(byte[] buffer, int offset)
	{
		return _msgBuffer.getBytes(buffer, offset);				
	}
	
	/**
	 * Larger of the two lengths plus 64 bytes of headroom; with _rwfDataLength 300 and a message
	 * length of 250 this returns 364, and getEncodedLength returns 428.
	 */
	public int getDataLength()
	{
		return Math.max(_rwfDataLength, _msgBuffer.length) + 64;	
	}

	public int getEncodedLength()
	{
		return Math.max(_msgBuffer.length, _rwfDataLength) + 128;	
	}
	
	//Length of the message buffer itself, without any extra headroom.
	public int getExactEncodedLength()
	{
		return _msgBuffer.length;				
	}

	public short getConflationCount()
	{
		return _conflationCount;
	}

	public int getConflationTime()
	{
		return _conflationTime;
	}


	public short getDataType()
	{
		return _payloadDataType;
	}

	public byte[] getExtendedHeader()
	{
		return _extendedHeaderBuffer.getBytes();
	}

	/**
	 * A cached _itemGroup wins; otherwise a new group is built from the group-id reader on each
	 * call, unlike igetItemGroup, which caches its result.
	 */
	public OMMItemGroup getItemGroup()
	{
		if (_itemGroup != null)
			return _itemGroup;
		else if (has(OMMMsg.HAS_ITEM_GROUP)) 
			return RwfItemGroup.createInternal(getItemGroupReader());

		return null;
	}
	
	public short getMsgModelType()
	{
		return _msgModelType;
	}

	public byte getMsgType()
	{
		return _msgType;
	}

	public OMMData getPayload()
	{
		if (_payloadDataType == 128 )
			return null;
		else 
			return (OMMData)_payloadBuffer.decode();
	}


	/**
	 * Bytes are fetched once and kept in _permExp until privateClear or internalClear resets it to
	 * null.
	 */
	public byte[] getPermissionData()
	{
		if (_permExp == null) {
			_permExp = _permExpBuffer.getBytes();
		}
		return _permExp; 
	}

	public OMMPriority getPriority()
	{
		return has(OMMMsg.HAS_PRIORITY) ? _priority : null;
	}

	public OMMQos getQos()
	{
		return has(OMMMsg.HAS_QOS) ? _qos : null;
	}

	public OMMQosReq getQosReq()
	{
		return has(OMMMsg.HAS_QOS_REQ) ? _qosr : null;
	}

	public short getRespTypeNum()
	{
		return _respTypeNum;
	}


	public long getSeqNum()
	{
		return _sequenceNumber;
	}


	public long getSecondarySeqNum()
	{
		return _secondarySequenceNumber;
	}


	public OMMState getState()
	{
		return has(OMMMsg.HAS_STATE) ? _state : null;
	}

	public long getId()
	{
		return _id;
	}


	public boolean isFinal()
	{
		return RwfUtil.isFinalMsg(this);
	}


	/**
	 * Tests the given bit against _hintFlags, so the OMMMsg.HAS_ constants are masks into that
	 * field.
	 */
	public boolean has(int searchFlag)
	{
		return RwfUtil.isFlagSet(_hintFlags, searchFlag);
	}


	public boolean isSet(int searchFlag)
	{
		return RwfUtil.isFlagSet(_indicationFlags, searchFlag);
	}

	public boolean isValid()
	{
		return RwfMsgDomainValidator.isValid(this);
	}

	/**
	 * Resets header fields and buffers for reuse. QoS and QoS request objects go back to the
	 * decoder's pool only when mutable, and the decoder's reader is released or detached only for
	 * messages that are not bundled.
	 */
	void privateClear()
	{
		_msgType = 0;
		_msgModelType = 0;
		_streamId = 0;
		_payloadDataType = 128;
		_hintFlags = 0;
		_indicationFlags = 0;
		_permExp = null;
		_priority = null;
		_userRights = 0;
		
		// Immutable QoS objects are dropped without release; a mutable one needs _decoder to be
		// set so its pool can take it back.
		if(_qos != null)
		{
			if(! ((RwfQos)_qos).isImmutable() )
				_decoder.getPool().releaseData(_qos);
			_qos = null;
		}
		if(_qosr != null)
		{
			if(! ((RwfQosReq)_qosr).isImmutable() )
				((OMMPoolInt)_decoder.getPool()).release( (RwfQosReq)_qosr);
			_qosr = null;
		}
		
		_sequenceNumber = 0;
		_id = 0;
		_secondarySequenceNumber = 0;
		_respTypeNum = 0;
		_conflationCount = 0;
		_conflationTime = 0;
		
		if (_state != null)
			_state.privateClear();

		if (_attribBuffer != null)
			_attribBuffer.clear();
		if (_msgBuffer != null)
			_msgBuffer.clear();
		if (_headerBuffer != null)
			_headerBuffer.clear();
		if (_permExpBuffer != null)
			_permExpBuffer.clear();
		if (_groupIdBuffer != null)
			_groupIdBuffer.clear();
		if (_attribInfoBuffer != null)
			_attribInfoBuffer.clear();
		if (_origAttribInfoBuffer != null)
			_origAttribInfoBuffer.clear();
		
		if (_extendedHeaderBuffer != null)
			_extendedHeaderBuffer.clear();
		if (_payloadBuffer != null)
			_payloadBuffer.clear();
		if (_attribBuffer != null)
			_attribBuffer.clear();
		// The reader goes back to the pool only when this message owns it, but the decoder is
		// always detached from it, so later getters on this message cannot read the old bytes.
		if (!_bBundle) {
			if (_ownsReader) {
				DataReader reader = _decoder.getReader();
				if (reader != null) {
					RwfPool pool = (RwfPool)_decoder.getPool();
					pool.releaseReader(reader);
					_ownsReader = false;
				}
			}

			_decoder.clearReader();
			_ownsReader = false;
		}
		_majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
		_minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
		_attribinfoFlags = 0;
		_origAttribinfoFlags = 0;
		_attribInfoServiceName = null;
		_attribInfoServiceId = 0;
		_attribInfoItemName = null;
		_attribDataType = 128;
		_bHasOrigAttribInfo = false;
		_rwfDataLength = 0;
		_serviceidWritePosition = -1;

		// These fields persist across reuse unless the RwfMsgParsedClear property was present when
		// the message was constructed.
		if (_bClearAll) {
			_bAllowServiceIDZero = false;
			_bWriteServiceID = false;
			_rwfFlags = 0;
			_bServiceInfoAvailable = false;
			_bHasServiceId = false;
			_isRecycled = false;
			_referenceCount = 0;
			_bBundle = false;
			_airo = null;
			_optimizedPAR = false;
			_itemGroup = null;
			_partNumber = 0;
			_bNeedRwfEncoding = false;
			_bNeedsAttribEncoding = false;
			_rwfDecoder = null;
			_readArgs = null;
			if (_publisherPI != null) 
				_publisherPI.clear();
		}
	}

	//Releases the QoS request and clears all typed buffers.
	void clearQosReqAndBuffers()
	{
		if(_qosr != null)
		{
			if(! ((RwfQosReq)_qosr).isImmutable() )
				((OMMPoolInt)_decoder.getPool()).release( (RwfQosReq)_qosr);
			_qosr = null;
		}
		
		_headerBuffer.clear();
		_msgBuffer.clear();
		_payloadBuffer.clear();
		_attribBuffer.clear();
		_attribInfoBuffer.clear();
		_origAttribInfoBuffer.clear();
		if (_permExpBuffer != null)
			_permExpBuffer.clear();
		if (_groupIdBuffer != null)
			_groupIdBuffer.clear();
		if (_extendedHeaderBuffer != null)
			 _extendedHeaderBuffer.clear();
	}

	/**
	 * Versions are taken from the reader before decoding, so the decoder callbacks see the
	 * reader's version.
	 */
	void setReader(DataReader reader)
	{
		setAssociatedMetaInfo( reader.getMajorVersion(), reader.getMinorVersion() );
		_decoder.setReader( reader );
		_decoder.decodeMsg( this, null );
	}

	/**
	 * The deprecated-request flag is on only for the decode and is reset afterwards.
	 */
	void setReader(DataReader reader, boolean useDeprecatedRequestMsg)
	{
		setAssociatedMetaInfo( reader.getMajorVersion(), reader.getMinorVersion() );
		if (useDeprecatedRequestMsg) {
			_decoder._useDeprecatedRequestMsg = true;
			_decoder.setReader( reader );
			_decoder.decodeMsg( this, null );
			_decoder._useDeprecatedRequestMsg = false;
		} else {
			_decoder.setReader( reader );
			_decoder.decodeMsg( this, null );
		}
	}

	/**
	 * Same as setReader, but goes through the decoder's setCurrentReader path.
	 */
	void setCurrentReaderAndDecodeMessage(DataReader reader)
	{
		setAssociatedMetaInfo( reader.getMajorVersion(), reader.getMinorVersion() );
		_decoder.setCurrentReader( reader );
		_decoder.decodeMsg( this, null );
	}
	
	/**
	 * Returns a reader over the group-id slice, which getItemGroup parses.
	 */
	public DataReader getItemGroupReader()
	{
		return _decoder.getReaderFor(_groupIdBuffer);
	}

	public void setOwnsReader(boolean bol)
	{
		_ownsReader = bol;
	}

	public byte getMajorVersion()
	{
		return _majorVersion;
	}

	public byte getMinorVersion()
	{
		return _minorVersion;
	}

	public void setAssociatedMetaInfo(Handle lHandle)
	{
		if( lHandle != null )	
		{
			_majorVersion = ((HandleInt)lHandle).getMajorVersion();
			_minorVersion = ((HandleInt)lHandle).getMinorVersion();
		}
	}

	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion)
	{
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}

	public int getAttribInfoFlags()
	{
		return _attribinfoFlags;
	}
	public int getOrigAttribInfoFlags()
	{
		return _origAttribinfoFlags;
	}

	public boolean hasOrigAttribInfo() {
		return _bHasOrigAttribInfo;
	}
	
	public void setHasOrigAttribInfo(boolean bol) {
		_bHasOrigAttribInfo = bol;
	}

	public void decodeMessage(ConnectionImpl conn)
	{
		_decoder.decodeMsg(this, conn);
	}
	
	/**
	 * Both increment methods do the same thing under the instance lock.
	 */
	public synchronized void incrementReferenceCount() 
	{
		++_referenceCount;
	}

	public synchronized void incrementReferenceCount1() 
	{
		++_referenceCount;
	}

	/**
	 * Returns true when this call brought the count to zero and released the message to its pool.
	 * Example: initializeReferenceCount sets 1 and one increment makes 2; the first decrement
	 * returns false and the second releases the message and returns true.
	 */
	public synchronized boolean decrementReferenceCount()
	{
		--_referenceCount;
		if (_referenceCount == 0) {
			((OMMPoolInt)this.getPool()).releaseParsedMsg(this);
			return true;
		}

		return false;
	}
	
	public void messageIsBundled(boolean bol)
	{
		_bBundle = bol;
	}

	/**
	 * Plain assignment outside the lock; call it before the message is shared.
	 */
	public void initializeReferenceCount()
	{
		_referenceCount = 1;
	}
	
	/**
	 * pos is the offset of the encoded service id inside _rwfData, which write2Writer patches in
	 * place.
	 */
	public void setServiceIdPosition(int pos, boolean bServiceInfoAvailable)
	{
		_serviceidWritePosition = pos;
		_bServiceInfoAvailable = bServiceInfoAvailable;
	}
	
	/**
	 * Always returns null.
	 */
	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer typedBuffer) throws OutOfBoundsException
	{
		return null;//Not to be used
	}

	/**
	 * Acquires a bundle copy from the pool with a reference count of 1 and carries over the
	 * publisher identity only when the source has HAS_PUBLISHER_INFO.
	 */
	public OMMMsg duplicatePost(OMMPool pool, OMMMsg msg)
	{
		OMMMsgInt omsg = ((OMMPoolInt)pool).acquireReadOnlyMsgBundleCopyForPost(msg);
		omsg.initializeReferenceCount();
		if (msg.has(OMMMsg.HAS_PUBLISHER_INFO))
			omsg.setPrincipalIdentity(msg.getPrincipalIdentity());
		
		return omsg;
	}

	public OMMMsg createBatchRequestedItemReq(OMMPool pool, OMMMsg srcViewMsg, String requestedItemName, RwfElementList rwfEL, int srcClientStreamID)
	{
		return ((RwfPool)pool).acquireBatchRequestedItemReqMsg(srcViewMsg, requestedItemName, rwfEL, srcClientStreamID);
	}

	/**
	 * Builds a single-item request from a batch view message. Every buffer is nulled, and only
	 * attrib info (renamed to the requested item) and payload (the element list, type 133) are
	 * rebuilt. The stream id becomes the client's, and the other header fields come from the
	 * source.
	 */
	public void initFromBatchReq (RwfMsgParsed srcViewMsg, String requestedItemName, RwfElementList rwfEL, int srcClientStreamID)
	{
		_attribBuffer = null;
		_attribInfoBuffer = null;
		_origAttribInfoBuffer = null;
		_extendedHeaderBuffer = null;
		_groupIdBuffer = null;
		_headerBuffer = null;
		_msgBuffer = null;
		_payloadBuffer = null;
		_permExpBuffer = null;

		// The name is written into the source's own decoded attrib info before the copy is
		// acquired, so the source message also carries the requested name afterwards.
		if ( (srcViewMsg._attribInfoBuffer.getType() == OMMTypes.ATTRIB_INFO) && (srcViewMsg.getAttribInfoFlags() != 0) ) {
			_attribInfoBuffer = new RwfTypedBuffer(srcViewMsg._attribInfoBuffer);
			((RwfAttribInfoReadOnly)srcViewMsg.getAttribInfo()).setOrOverrideName(requestedItemName);
			RwfPoolableInt oAttribInfo = (RwfPoolableInt) ((OMMPoolInt)srcViewMsg._decoder.getPool()).acquireCopy(srcViewMsg.getAttribInfo(), true);
			_attribInfoBuffer.setData(oAttribInfo);
			_attribInfoBuffer.bNeedsDecoding = false;
		}

		// Without an element list the payload buffer stays null and its type is the 128 sentinel.
		if ( rwfEL != null ) {
			_payloadBuffer = new RwfTypedBuffer(rwfEL._payloadBuffer);
			_payloadDataType = 133;
			_payloadBuffer.bNeedsDecoding = false;
		} else {
			_payloadBuffer = null;
			_payloadDataType = 128;
		}
		_attribDataType = srcViewMsg._attribDataType;
		_attribinfoFlags = srcViewMsg._attribinfoFlags;
		_attribInfoServiceName = srcViewMsg._attribInfoServiceName;
		_bBundle = srcViewMsg._bBundle;
		_conflationCount = srcViewMsg._conflationCount;
		_conflationTime = srcViewMsg._conflationTime;
		_hintFlags = srcViewMsg._hintFlags;
		_id = srcViewMsg._id;
		// Indication bit 0x2000 is removed from the copied flags.
		_indicationFlags = srcViewMsg._indicationFlags & ~0x2000;
		_isRecycled = srcViewMsg._isRecycled;
		_majorVersion = srcViewMsg._majorVersion;
		_minorVersion = srcViewMsg._minorVersion;
		_msgModelType = srcViewMsg._msgModelType;
		_msgType = srcViewMsg._msgType;
		_optimizedPAR = srcViewMsg._optimizedPAR;
		_ownsReader = srcViewMsg._ownsReader;
		// Priority and QoS request are assigned by reference, so both messages point to the same
		// objects.
		_priority = srcViewMsg._priority;
		_qosr = srcViewMsg._qosr;
		_respTypeNum = srcViewMsg._respTypeNum;
		_secondarySequenceNumber = srcViewMsg._secondarySequenceNumber;
		_sequenceNumber = srcViewMsg._sequenceNumber;
		_serviceidWritePosition = srcViewMsg._serviceidWritePosition;
		_streamId = srcClientStreamID;
	}

	public DataReader getMessageReader()
	{
		if (_decoder == null)
			return null;
		return _decoder.getReader();
	}
	
	public PrincipalIdentity getPrincipalIdentity()
	{
		return _publisherPI;
	}

	public boolean getOptimizedPAR()
	{
		return _optimizedPAR;
	}

	public void setOptimizedPAR()
	{
		_optimizedPAR = true;
	}

	public void clearOptimizedPAR()
	{
		_optimizedPAR = false;
	}
	
	public boolean isBlank()
	{
		return false;
	}
	
	public boolean isPrimitive()
	{
		return false;
	}
	
	
	
	@Override
	public void setNackCodeForOMMAckMsg() {
		// Only ACK_RESP messages mark their state code as a NACK code; other types are left
		// unchanged.
		if (_msgType == OMMMsg.MsgType.ACK_RESP)
			_state._bCodeIsNackCode = true;
	}
	
	public short getAttribDataType()
	{
		// Resolves the 128 sentinel lazily from the attrib info and keeps the result for later
		// calls.
		if(_attribDataType == 128) 
		{
			OMMAttribInfo ai = getAttribInfo();
			if(ai != null)
				_attribDataType = ai.getAttribType();
		}
		return _attribDataType;
	}

	/**
	 * Param: attribDataType. Set this to 0 to default to the attrib buffer type.
	 */
	public void setAttribDataType(short attribDataType)
	{
		if (attribDataType == 0)
			this._attribDataType = _attribBuffer.getType();
		else
			this._attribDataType = attribDataType;
	}
	
	/**
	 * Requires attrib info to be present, because getAttribInfo returns null otherwise.
	 */
	public String getServiceName()
	{
		RwfAttribInfoReadOnly airo = (RwfAttribInfoReadOnly)getAttribInfo();
		String serviceName = airo.getServiceName();
		if (serviceName == null)
		{
			//fall back to the remembered service name
			serviceName = _attribInfoServiceName;
		}
		return serviceName;
	}

	public PublisherPrincipalIdentity createPublisherPrincipalIdentity()
	{
		// Created lazily and reused; setPrincipalIdentity fills the same object.
		if (_publisherPI == null)
			_publisherPI = new PublisherPrincipalIdentity();
		
		return _publisherPI;
	}

	public int getInternalPartNumber()
	{
		return _partNumber;
	}
	
	public int getInternalRwfFlags()
	{
		return _rwfFlags;
	}

	public short getUserRightsMask() {
		// The int field is truncated to a short on return.
		return (short)_userRights;
	}
	
	public void setUserRightsMask(short userRightsMask) {
		_userRights = userRightsMask;
		// Storing a mask also sets hint bit 0x4000.
		_hintFlags |= 0x4000;
	}
	
	public int headerBufferLength()
	{
		return _headerBuffer.length;
	}

	public int headerBufferStart()
	{
		return _headerBuffer.startPosition;
	}
	
	public int msgBufferStart()
	{
		return _msgBuffer.startPosition;
	}
	
	public int msgBufferLength()
	{
		return _msgBuffer.length;
	}
	
	public int getServiceID()
	{
		// Decodes the attrib info each time; getQuickServiceID returns the remembered id without
		// decoding.
		return getAttribInfo().getServiceID();
	}
	
	public int getQuickServiceID()
	{
		return _attribInfoServiceId;
	}
	
	/**
	 * Encodes a zero service id explicitly into the attrib info and copies its updated flags back.
	 */
	public void addZeroServiceID(RwfAttribInfoReadOnly airo)
	{
		airo.addZeroServiceId();
		_attribInfoServiceId = 0;
		_attribinfoFlags = airo._flags;
	}
	
	/**
	 * Only sets the flag; the overload that takes an attrib info writes the zero id and leaves the
	 * flag as it is.
	 */
	public void allowServiceIDZero()
	{
		_bAllowServiceIDZero = true;
	}

	public void allowServiceIDZero(RwfAttribInfoReadOnly airo)
	{
		airo.addZeroServiceId();
	}
	
	/**
	 * Does nothing to the attrib info when the id is unchanged. Otherwise it updates both the
	 * decoded object and the remembered id, and marks the bytes for patching by write2Writer.
	 */
	public void overwriteServiceId(RwfAttribInfoReadOnly airo, int serviceId)
	{
		if (_attribInfoServiceId != serviceId) {
			airo.internalSetServiceID(serviceId);
			_attribInfoServiceId = serviceId; //Remember serviceID value for later use
			_attribinfoFlags = airo._flags;
			_bWriteServiceID = true;
		}
		else
			_bWriteServiceID = false;
	}
	
	/**
	 * When attrib encoding is already pending, the new id goes into the decoded attrib info that
	 * will be re-encoded. Otherwise only the remembered id changes, and write2Writer patches it
	 * into the stored bytes.
	 */
	public void overwriteServiceId(int serviceID)
	{
		if (_attribInfoServiceId == serviceID) {
			_bWriteServiceID = false;
			return;
		}

		if (_bNeedsAttribEncoding) {
			RwfAttribInfoReadOnly airo = (RwfAttribInfoReadOnly)_attribInfoBuffer.decode();
			airo.internalSetServiceID(serviceID);
		} else {
			_attribInfoServiceId = serviceID; //Remember serviceID value for later use
			_bWriteServiceID = true;
		}
	}
	
	/**
	 * Restores a previous id by the same patching route, also adding attrib-info flag bit 0x40.
	 */
	public void rewriteServiceId(int orgServiceID)
	{
		if (_attribInfoServiceId != orgServiceID) {
			_attribInfoServiceId = orgServiceID; //Remember serviceID value for later use
			_attribinfoFlags |= 0x40;
			_bWriteServiceID = true;
		} else
			_bWriteServiceID = false;
	}

	public void overwriteItemName(String srcViewItemName)
	{
		// A null name is ignored. A non-null name is compared against _attribInfoItemName, which
		// must then be non-null.
		if (srcViewItemName == null)
			return;
		
		if (srcViewItemName.compareTo(_attribInfoItemName) == 0)
			return;

		_bNeedsAttribEncoding = true;
		((RwfAttribInfoReadOnly)getAttribInfo()).internalSetItemName(srcViewItemName);
	}
	
	/**
	 * Re-encoding is requested only when the attrib info reports that the name type changed.
	 */
	public void overwriteNameType(short nameType)
	{
		boolean bModified = ((RwfAttribInfoReadOnly)getAttribInfo()).internalSetNameType(nameType);
		
		if( bModified )
			_bNeedsAttribEncoding = true;
	}
	
	public void overwriteMsgModelType(short modelType)
	{
		_msgModelType = modelType;
	}
	
	/**
	 * The new decoder uses the reader's versions and gets the reader through setReader.
	 */
	public void createDecoder(OMMPoolInt pool, DataReader reader)
	{
		_decoder = RwfDecoder.create( false, pool, reader.getMajorVersion(), reader.getMinorVersion() );
		_decoder.setReader( reader );
	}
	
	public void setPartNum(int partNum)
	{
		_partNumber = partNum;
	}
	
	public int getPartNum()
	{
		return _partNumber;
	}
	
	public byte[] getReferenceToByteArrayData()
	{
		return _msgBuffer.getReferenceToByteArrayData();
	}
	
	/**
	 * Copies the publisher address and id from the given identity,
	 * or clears the principal identity when null.
	 */
	public void setPrincipalIdentity(PrincipalIdentity principalIdentity)
	{
		if (_publisherPI == null)
			_publisherPI = new PublisherPrincipalIdentity();
		
		if (principalIdentity == null)
		{
			_hintFlags &= 0x7fffdfff;
			if (_publisherPI != null)
				_publisherPI.clear();
		}
		else
		{
			_hintFlags |= 0x2000;
			_publisherPI.setPublisherAddress(((PublisherPrincipalIdentity)principalIdentity).getPublisherAddress());
			_publisherPI.setPublisherId(((PublisherPrincipalIdentity)principalIdentity).getPublisherId());
		}
	}
	
	public void removeIndicationFlag(int flag)
	{
		_indicationFlags &= ~flag;
	}
	
	public void removeHintFlag(int flag)
	{
		_hintFlags &= ~flag;
	}
	
	/**
	 * Refreshes _airo only when attrib info is present; the methods below use _airo, so this must
	 * run first.
	 */
	public RwfAttribInfoReadOnly internalGetAttribInfo()
	{
		if (has(OMMMsg.HAS_ATTRIB_INFO)) {
			_airo = (RwfAttribInfoReadOnly)_attribInfoBuffer.decode();
		}
		return _airo;
	}
	
	public int internalGetServiceID()
	{
		return _airo.getServiceID();
	}
	
	public void internalSetServiceInfo(String serviceName, int serviceId)
	{
		_attribInfoServiceId = serviceId;
		_attribInfoServiceName = serviceName;
		_airo.internalSetServiceInfo(serviceName, serviceId);
		_attribinfoFlags = _airo._flags;
	}

	public void unsetServiceName()
	{
		_attribInfoServiceName = null;
		_airo.unsetServiceName();
		_attribinfoFlags = _airo._flags;
	}

	public void internalSetServiceName(String serviceName)
	{
		_attribInfoServiceName = serviceName;
		_airo.overrideServiceName(serviceName);
	}
	
	public void addAttribInfoFlag(int flag)
	{
		_airo.addFlag(flag);
		_attribinfoFlags = _airo._flags;
	}
	
	
	
	/**
	 * Needs _parentPool. It takes a 1024-byte array and fresh buffers; _extendedHeaderBuffer is
	 * not created here, and the clear and reset methods check it for null.
	 */
	public void initializeForEncodingByAPI()
	{
		_rwfData = _parentPool.acquireByteArray(1024);

		_headerBuffer = new RwfTypedBuffer();
		_msgBuffer = new RwfTypedBuffer();
		_payloadBuffer = new RwfTypedBuffer();
		_attribBuffer = new RwfTypedBuffer();
		_attribInfoBuffer = new RwfTypedBuffer();
		_origAttribInfoBuffer = new RwfTypedBuffer();
		_groupIdBuffer = new RwfTypedBuffer();
		_permExpBuffer = new RwfTypedBuffer();
		_state = new RwfStateReadOnly( _parentPool );
		_qos = new RwfQos(null);
	}

	/**
	 * Partial reset between uses: flags, type fields and the message buffer are kept.
	 */
	public void internalClear()
	{
		_sequenceNumber = 0;
		_secondarySequenceNumber = 0;
		_priority = null;
		_itemGroup = null; 
		_attribInfoBuffer.clear();
		_origAttribInfoBuffer.clear();
		_payloadBuffer.decoder = null;
		_permExp = null;
	}
	
	/**
	 * Grows only. A 1024-byte array asked for 1500 is released and replaced by a 1500-byte one
	 * whose old contents are lost, while a request for 500 returns the same array.
	 */
	public byte[] fetchByteArrayForDesiredLength(int dataLength)
	{
		if (dataLength > _rwfData.length)
		{
			_parentPool.releaseByteArray(_rwfData);
			_rwfData = _parentPool.acquireByteArray(dataLength);
		}
		
		return _rwfData;
	}
	
	public void setDecoder(RwfDecoderInternal decoder)
	{
		// Buffers are rebound before _rwfDecoder is replaced, because the comparison needs the old
		// decoder.
		if (_decoder != null && _rwfDecoder != decoder)
			resetDecoderWithNewDecoder(decoder);
		
		_rwfDecoder = decoder;
		_decoder = _rwfDecoder;
		// The decoder reads the first _rwfDataLength bytes of _rwfData, so copyRWFData or the
		// encoding path must fill that array first.
		_rwfDecoder.setData(_rwfData, _rwfDataLength);
		_msgBuffer.setDecoder(_rwfDecoder);
		_attribInfoBuffer.setDecoder(_rwfDecoder);
		_origAttribInfoBuffer.setDecoder(_rwfDecoder);
		_payloadBuffer.setDecoder(_rwfDecoder);
		_state._textBuffer.setDecoder(_rwfDecoder);
		_permExpBuffer.setDecoder(_rwfDecoder);
	}

	void resetDecoderWithNewDecoder(RwfDecoder dec)
	{
		_headerBuffer.resetDecoder(dec);
		_msgBuffer.resetDecoder(dec);
		_payloadBuffer.resetDecoder(dec);
		_attribBuffer.resetDecoder(dec);
		_attribInfoBuffer.resetDecoder(dec);
		
		_permExpBuffer.resetDecoder(dec);
		
		_state._textBuffer.setDecoder(dec);

		if (_groupIdBuffer != null)
			_groupIdBuffer.resetDecoder(dec);
		
		if (_extendedHeaderBuffer != null)
			_extendedHeaderBuffer.resetDecoder(dec);
	}

	/**
	 * Rebinds every buffer, then clears the old decoder's byte array before replacing it.
	 */
	public void resetBuffers(RwfDecoderInternal decoder)
	{
		_headerBuffer.resetDecoder(decoder);
		_groupIdBuffer.resetDecoder(decoder);
		_attribInfoBuffer.resetDecoder(decoder);
		_payloadBuffer.resetDecoder(decoder);
		_msgBuffer.resetDecoder(decoder);
		_attribBuffer.resetDecoder(decoder);
		_origAttribInfoBuffer.resetDecoder(decoder);
		_state._textBuffer.setDecoder(decoder);
		_permExpBuffer.resetDecoder(decoder);
		_decoder.clearByteArray();
		
		_decoder = decoder;
	}
	
	public void setupDecoding()
	{
		// Creates a fresh decoder with an array reader over _rwfData; initializeDecoding refreshes
		// the array, for example after copyRWFData has grown it.
		_decoder = RwfDecoder.create(_parentPool, _majorVersion, _minorVersion, false);
		_decoder.createArrayReader();
		_decoder.setByteArrayDataInReader(_rwfData);
	}
	
	public void initializeDecoding()
	{
		_decoder.setByteArrayDataInReader(_rwfData);
	}
	
	public void igetAttribInfo(RwfAttribInfoReadOnly airo)
	{
		// A decoding failure is only printed, so airo may be left partly filled.
		try {
			_rwfDecoder.decodeAttribInfo( airo, _attribInfoBuffer );
		} catch (OutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	public OMMData igetPayload()
	{
		if (_payloadDataType == 128 )
			return null;
		else 
			return (OMMData)_payloadBuffer.decode();
	}
	
	public OMMItemGroup igetItemGroup()
	{
		if (_itemGroup != null)
			return _itemGroup;
		else {
			// Parsed from the group-id slice of _rwfData and cached until internalClear or a full
			// clear.
			_itemGroup = RwfItemGroup.createInternalFromBytes(_rwfData, _groupIdBuffer.startPosition, _groupIdBuffer.length);
		}
		return _itemGroup;
	}
	
	
	/**
	 * With attrib info present, or a pending forced re-encoding, the whole message is encoded
	 * again. Otherwise the original bytes are copied from the decoder's reader.
	 */
	public void write(OMMEncoder encoder, DataWriter writer)
	{
		if (has(OMMMsg.HAS_ATTRIB_INFO)) {
			((OMMEncoderInt)encoder).initialize(OMMTypes.MSG, writer);
			encoder.encodeMsg(this);
		} else if (_bNeedRwfEncoding) {
			((OMMEncoderInt)encoder).initialize(OMMTypes.MSG, writer);
			encoder.encodeMsg(this);
			_bNeedRwfEncoding = false;
		} else {
			writer.write(_decoder.getReader(), _msgBuffer.startPosition, _msgBuffer.length);
		}
	}

	/**
	 * Emits _rwfData into the writer. With a pending service id and a known position, the bytes
	 * before the id are copied, the new id is written and the rest follows. When the id changes
	 * width, the attrib-info length and the leading message length are adjusted too. Without a
	 * known position the message is re-encoded, which needs attrib info. msgLength is always
	 * written afterwards.
	 */
	public void write2Writer(OMMEncoderInt encoder, DataWriter writer, int msgLength, int encodingOffSet)
	{
		if (_bWriteServiceID) {
			if (_serviceidWritePosition > -1) {
				writer.write(_rwfData, 0, _serviceidWritePosition);
				int pos = writer.position();
				writer.writeUShort16ob(_attribInfoServiceId);
				// Number of bytes the new id took in the writer: 1 or 3.
				int serviceIDLength = writer.position() - pos;
				// Bytes after a one-byte id. With _rwfDataLength 100 and position 20 this is 79:
				// either bytes 21 to 99, or, after a three-byte id, 77 bytes starting at 23.
				int len = _rwfDataLength - _serviceidWritePosition - 1;

				//First byte of the originally encoded service id; 254 marks the 3-byte form
				int serviceIDLeadByte = ByteRoutines.getUnsignedByte(_rwfData, _serviceidWritePosition);
				int lengthToIncrement = 0;
				// A three-byte original with a one-byte new id shrinks the message by 2; a
				// one-byte original with a three-byte new id grows it by 2.
				if (serviceIDLeadByte == 254) {
					if (serviceIDLength == 1)
						lengthToIncrement = -2;
					writer.write(_rwfData, _serviceidWritePosition+3, len - 2);
				}
				else {
					if (serviceIDLength == 3)
						lengthToIncrement = 2;
					writer.write(_rwfData, _serviceidWritePosition + 1, len);
				}

				// Saves the end of the written data so the writer can return here after the length
				// patches.
				int temp = writer.position();
				if (lengthToIncrement != 0 && _attribInfoBuffer != null) {
					if (_attribInfoBuffer.length < 128) {
						//attribInfo length is stored in one byte
						writer.position(encodingOffSet + _attribInfoBuffer.startPosition - 1);
						writer.writeByte(_attribInfoBuffer.length + lengthToIncrement);
					}
					else {
						//attribInfo length is stored in two bytes
						writer.position(encodingOffSet + _attribInfoBuffer.startPosition - 2);
						writer.writeUShort(_attribInfoBuffer.length + lengthToIncrement);
					}
				}
				// Any change in width rewrites the unsigned short at the start of the message, and
				// it is read from the original bytes at offset 0.
				if (lengthToIncrement != 0) {
					//adjust the message header length
					writer.position(0 + encodingOffSet);
					writer.writeUShort(ByteRoutines.getUnsignedShort(_rwfData, 0) + lengthToIncrement);
					writer.position(temp);
				}
			}
			else {
				// Re-encoding path: the id is put into the attrib info, and _rwfDecoder becomes
				// the decoder the encoder reads from.
				setServiceId(_attribInfoServiceId);
				_decoder = _rwfDecoder;
				((RwfEncoder)encoder).encodeMsg2Writer(this, writer);
			}
			_bWriteServiceID = false;
		}
		else {
			writer.write(_rwfData, 0, _rwfDataLength);
		}
		
		int pos = writer.position();
		writer.position(encodingOffSet+4); //msgLength is written 4 bytes past the encoding offset
		writer.writeInt(msgLength);
		writer.position(pos);
	}
	
	/**
	 * When attrib encoding is pending, the header and attrib info are re-encoded with the stored
	 * data types, the extended header is re-encoded, and the payload bytes are copied raw from
	 * _rwfData. The flag is cleared first, so this happens once per change.
	 */
	public void write2WriterWithAttribEncoding(OMMEncoderInt encoder, DataWriter writer, int msgLength, int encodingOffSet)
	{
		if (_bNeedsAttribEncoding) {
			_bNeedsAttribEncoding = false;
			encoder.initialize(OMMTypes.MSG, writer);
			encoder.encodeMsgInit(this, _attribDataType, _payloadDataType);
			if (has(OMMMsg.HAS_HEADER))
				encoder.encodeBytes(getExtendedHeader());

			if (_payloadDataType != 128)
			{
				writer.write(_rwfData, _payloadBuffer.startPosition, _payloadBuffer.length);
			}
			int pos = writer.position();
			writer.position(encodingOffSet+4); //msgLength is written 4 bytes past the encoding offset
			writer.writeInt(msgLength);
			writer.position(pos);
		}
		else {
			write2Writer(encoder, writer, msgLength, encodingOffSet);
		}
	}
	
	public void copy2Writer(DataWriter wtr, OMMEncoder encoder)
	{
		_msgBuffer.copy2Writer(wtr);
	}
	
	/**
	 * Copies header fields, buffer positions and the encoded bytes into another message, which
	 * must already have its buffers and _rwfData. The bytes come from _rwfData when it holds data,
	 * otherwise from the message buffer's array.
	 */
	public void copy2RWFMsgForUseByProviderAPI(RwfPool localPool, RwfMsgParsed rwfMsg)
	{
		rwfMsg._majorVersion = _majorVersion;
		rwfMsg._minorVersion = _minorVersion;
		rwfMsg._msgType = _msgType;
		rwfMsg._msgModelType = _msgModelType;
		rwfMsg._payloadDataType = _payloadDataType;
		rwfMsg._hintFlags = _hintFlags;
		rwfMsg._indicationFlags = _indicationFlags;
		//Copy _rwfState to rwfMsg._state
		if (has(OMMMsg.HAS_STATE))
			_state.copyTo(rwfMsg._state);
		rwfMsg._sequenceNumber = _sequenceNumber;
		
		rwfMsg._attribinfoFlags = _attribinfoFlags;
		rwfMsg._origAttribinfoFlags = _origAttribinfoFlags;
		rwfMsg._attribDataType = _attribDataType;
		rwfMsg._bServiceInfoAvailable = _bServiceInfoAvailable;
		rwfMsg._attribInfoServiceName = _attribInfoServiceName;
		rwfMsg._attribInfoServiceId = _attribInfoServiceId;
		rwfMsg._serviceidWritePosition = _serviceidWritePosition;
		rwfMsg._attribInfoItemName = _attribInfoItemName;
		
		rwfMsg._attribInfoBuffer.initalizeParametersSupportDecoding(_attribInfoBuffer, true);
		rwfMsg._origAttribInfoBuffer.initalizeParametersSupportDecoding(_origAttribInfoBuffer, true);
		rwfMsg._attribBuffer.initalizeParametersSupportDecoding(_attribBuffer, false);
		rwfMsg._groupIdBuffer.initalizeParametersSupportDecoding(_groupIdBuffer, false);
		rwfMsg._headerBuffer.initalizeParametersSupportDecoding(_headerBuffer, false);	
		rwfMsg._permExpBuffer.initalizeParametersSupportDecoding(_permExpBuffer, false);

		if (_payloadDataType == 128)
			rwfMsg._payloadBuffer.initializeParameters((short) 128, -1, -1);
		else
			rwfMsg._payloadBuffer.initalizeParametersSupportDecoding(_payloadBuffer, false);

		if (_rwfData != null && _rwfDataLength > 0)
			rwfMsg.copyRWFData(_rwfData, _rwfDataLength);
		else
			rwfMsg.copyRWFData(_msgBuffer.getReferenceToByteArrayData(), _msgBuffer.length);
	}

	/**
	 * Grows _rwfData if needed and copies from offset 0. Example: 2000 bytes into a 1024-byte
	 * array first swaps in a pooled array of at least 2000, then sets both lengths to 2000.
	 */
	public void copyRWFData(byte[] srcBytes, int length)
	{
		if (_rwfData.length < length) {
			_parentPool.releaseByteArray(_rwfData);
			_rwfData = _parentPool.acquireByteArray(length);
		}
		System.arraycopy(srcBytes, 0, _rwfData, 0, length);
		_rwfDataLength = length;
		_msgBuffer.length = length;
	}
	
	public RwfDecoderInternal getRwfDecoder()
	{
		return (RwfDecoderInternal) _rwfDecoder;
	}

	public void write2Writer(DataWriter wtr, OMMEncoder encoder)
	{
		_msgBuffer.copy2Writer(wtr);
	}
	
	public ReadArgs getReadArgs()
	{
		return _readArgs;
	}

	public void setReadArgs(ReadArgs readArgs)
	{
		_readArgs = readArgs;
	}

	public void setParentPool(RwfPool pool)
	{
		_parentPool = pool;
	}

	/**
	 * Only the presence of the property counts, not its value. Every constructor calls this last,
	 * and it can only switch the flag on.
	 */
	private void clearAll()
	{
		//Default is false;
		if (System.getProperty("RwfMsgParsedClear") != null)
			_bClearAll = true;
	}

	public void setInternalDecoded(boolean bol)
	{
		_bInternalDecoded = bol;
	}

	/**
	 * A pending overwrite wins. Example: attrib info id 5, remembered id 7 and _bWriteServiceID
	 * set give 7; with the flag clear the result is 5.
	 */
	public int getBestServiceID(OMMAttribInfo oai)
	{
		if (_bWriteServiceID && oai.getServiceID() != _attribInfoServiceId)
			return _attribInfoServiceId;
		return oai.getServiceID();
	}
	
	/**
	 * Diagnostic pool names for the attrib-info and payload buffers, returning "null" when a
	 * decoder, pool or data object is missing.
	 */
	public String getAIDecPoolName()
	{
		if (_attribInfoBuffer.decoder == null)
			return "null";

		if ((RwfPool)_attribInfoBuffer.decoder.getPool() == null)
			return "null";
		return ((RwfPool)_attribInfoBuffer.decoder.getPool()).name();
	}
	public String getAIDataPoolName()
	{
		if (_attribInfoBuffer.getData() == null)
			return "null";
		return ((RwfPool)_attribInfoBuffer.getData().getPool()).name();
	}
	
	public String getPayloadDecPoolName()
	{
		if (_payloadBuffer.decoder == null)
			return "null";
		if ((RwfPool)_payloadBuffer.decoder.getPool() == null)
			return "null";
		return ((RwfPool)_payloadBuffer.decoder.getPool()).name();
	}
	public String getPayloadDataPoolName()
	{
		if (_payloadBuffer.getData() == null)
			return "null";
		return ((RwfPool)_payloadBuffer.getData().getPool()).name();
	}

	@Override
	public void internalSetAttribInfoFromExistingMsg(OMMAttribInfo oAI, OMMAttribInfo orgAI) {
	}

}
