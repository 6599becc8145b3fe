/*
 * Holds one market-data message as mutable fields that callers fill through setters, copy from
 * another message with initFrom, and turn into bytes through an encoder taken from the owning
 * pool. Optional header parts sit beside bits in _hintFlags, and the flag-gated getters return
 * null unless the bit is set, so each setter sets or clears its bit together with the value.
 * getEncodedLength sizes the buffer that getBytes and write2Writer encode into. Instances are
 * pooled: setPool guards acquire and release, clear resets fields for reuse, and
 * decrementReferenceCount hands the message back to its pool when the count reaches zero.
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

public class RwfMsgImpl implements OMMMsgInt {

	/**
	 * Owning pool. It supplies encoders and payload copies, and it takes back released payloads
	 * and the message itself. setPool only allows switching between null and non-null.
	 */
	OMMPoolInt _pool; 

	byte _reserved;
	
	byte _msgType;
	short _msgModelType;
	int _streamId;
	/**
	 * This class treats 128 as "no payload": setPayLoad, clear, initFrom and getAttribDataType all
	 * key off it.
	 */
	short _dataType = 128;
	/**
	 * Presence bits for optional parts, read by has(). The setters here use 0x2 priority, 0x4
	 * attribute info, 0x8 QoS, 0x10 QoS request, 0x20 item group, 0x40 state, 0x80 permission
	 * data, 0x100 sequence number, 0x200 conflation, 0x400 response type, 0x800 secondary sequence
	 * number, 0x1000 id, 0x2000 publisher identity, 0x4000 user rights and 0x8000 part number.
	 * Clearing masks such as 0x7ffffffb drop the named bit and bit 31 too.
	 */
	int _hintFlags;
	/**
	 * Indication bits, read by isSet(). initFrom rewrites the 0x200 and 0x400 bits when it folds
	 * request types together.
	 */
	int _indicationFlags;
	OMMAttribInfo _attribInfo;
	
	OMMItemGroup _group;
	byte[] _permExp;
	
	OMMPriority _priority;
	RwfQos _qos;
	RwfQosReq _qosr;
	long _sequenceNumber;
	long _secondarySequenceNumber;
	RwfState _state;
	OMMData _payload;
	short _respTypeNum;
	short _conflationCount;
	int _conflationTime;
	long _id;
	byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
	PublisherPrincipalIdentity _publisherPI;
	short _userRights;
	
	/**
	 * clear() sets this to -1. Only setPartNum flags it, with bit 0x8000.
	 */
	int _partNumber;
	
	/**
	 * This starts true on a new instance, but clear() sets it false. A recycled message therefore
	 * differs from a fresh one until setOptimizedPAR or initFrom sets it.
	 */
	boolean		_optimizedPAR = true;

	/**
	 * The state, attribute info, QoS and QoS request holders are created once here. Later setters
	 * and initFrom copy values into these same holders.
	 */
	public	RwfMsgImpl(OMMPoolInt pool)
	{
		_pool = pool;
		_state = new RwfState(pool);
		_attribInfo = new RwfAttribInfoImpl(pool);
		_qosr = new RwfQosReq(pool);
		_qos = new RwfQos(pool);
	}

	public OMMPool getPool() {
		return _pool;
	}
       	
	/**
	 * Passing null releases and a non-null pool acquires. Releasing twice, or acquiring while a
	 * pool is already held, throws.
	 */
	public void setPool(OMMPoolInt pool) {
		if ( _pool == null && pool == null )
		    throw new OMMException(OMMKeys.ALREADY_RELEASED.format());

		if ( _pool != null && pool != null )
		    throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());

		_pool = pool;
	}

	/**
	 * Works like setAttribInfo(OMMAttribInfo) but also accepts source info whose flags are zero.
	 * Null clears bit 0x4 and leaves the stored info in place.
	 */
	public void setEmptyAttribInfo(OMMAttribInfo infoToCopyFrom) {	
		if (infoToCopyFrom != null)
		{
            _hintFlags |= 4;
			((RwfAttribInfoImpl)_attribInfo).initFrom(infoToCopyFrom);
		}
		else
		{
			_hintFlags &= 0x7ffffffb;
		}
		return;
	}

    // OMMMsg public methods
    public void setAttribInfo(OMMAttribInfo infoToCopyFrom)
    {
        if(infoToCopyFrom != null)
        {
        	int flags = ((OMMAttribInfoInt)infoToCopyFrom).getFlags();
        	
            // ensure that one of the HAS flags are present
        	if(flags == 0)
            {
                throw new OMMException(OMMKeys.INVALID_ATTRIBINFO.format());
            }
            _hintFlags |= 4;
            ((RwfAttribInfoImpl)_attribInfo).initFrom(infoToCopyFrom);
        }
        else
        {
            _hintFlags &= 0x7ffffffb;
        }
    }

	/**
	 * Accepts the new info when either it or the existing info has flags, so an empty new info
	 * passes if the message it came from had some. Only the new info is copied.
	 */
	public void internalSetAttribInfoFromExistingMsg(
			OMMAttribInfo newAttribInfoForMsg, OMMAttribInfo existingAttribInfoForMsg) 
	{
        if(newAttribInfoForMsg != null)
        {
        	int newFlags = ((OMMAttribInfoInt)newAttribInfoForMsg).getFlags();
        	int existingFlags = ((OMMAttribInfoInt)existingAttribInfoForMsg).getFlags();
        	
            // ensure that these flags are present - for the ATTRIB info to exist.
        	if(newFlags == 0 && existingFlags == 0 )
            {
                throw new OMMException(OMMKeys.INVALID_ATTRIBINFO.format());
            }
            _hintFlags |= 4;
            ((RwfAttribInfoImpl)_attribInfo).initFrom(newAttribInfoForMsg);
        }
        else
        {
            _hintFlags &= 0x7ffffffb;
        }		
	}
    /**
     * Bit 0x4 and the service name are applied before the name check. A name of 255 or more
     * characters therefore throws with both already changed. The int overload below has no length
     * check.
     */
    public void setAttribInfo(String serviceName, String name, short nameType)
    {
        _hintFlags |= 4;
       _attribInfo.setServiceName(serviceName);
       if ( null != name && name.length() >= 255 )
       {
           throw new OMMException(OMMKeys.INVALID_ATTRIBINFO_ITEMNAME.format(name));
       }
       _attribInfo.setName(name);
       
       _attribInfo.setNameType(nameType);
    }

    public void setAttribInfo(int serviceId, String name, short nameType)
    {
       _hintFlags |= 4;
       _attribInfo.setServiceID(serviceId);
       _attribInfo.setName(name);
       _attribInfo.setNameType(nameType);
    }

    /**
     * Same as initFrom(msg, false), which folds the three request types into REQUEST.
     */
    public void initFrom(OMMMsg msgToInitFrom) {
    	initFrom(msgToInitFrom, false);
    }
    
	/**
	 * Copies the header fields and both flag words wholesale, then copies each optional part only
	 * where the source flags it. Parts the source lacks keep this message's old values, hidden
	 * behind the copied flags. The source is cast to OMMMsgInt.
	 */
	public void initFrom(OMMMsg msgToInitFrom, boolean deRequest) {
	    final OMMMsgInt msg = (OMMMsgInt)msgToInitFrom;
		_msgType = msg.getMsgType();
		_msgModelType = msg.getMsgModelType();
		_streamId 		= msg.getStreamId();
		_dataType = msg.getDataType();
		_hintFlags = msg.hintFlags();
		_indicationFlags = msg.indicationFlags();
		_id = msg.getId();
		_optimizedPAR = msg.getOptimizedPAR();


		// convert message types 1, 2 and 3 to type 4, adjusting the indication flags
		if (deRequest == false)
		{
			// A streaming request clears 0x200 and 0x400, then adds 0x400 only when the source had
			// neither 0x100 nor 0x200. So flags 0x0 become 0x400, 0x100 stays 0x100, and 0x200
			// becomes 0x0.
			if(_msgType == OMMMsg.MsgType.STREAMING_REQ)
			{
				_msgType = OMMMsg.MsgType.REQUEST;
				int indFlags = _indicationFlags;
		
				_indicationFlags &= ~0x600;
		
				if ( (indFlags & 0x300) == 0 )
				{
					_indicationFlags |= 0x400;
				}
			}
			else if(_msgType == OMMMsg.MsgType.PRIORITY_REQ)
			{
				// A priority request only loses 0x200 and 0x400; nothing is added.
				_msgType = OMMMsg.MsgType.REQUEST;
				_indicationFlags &= ~0x600;
			}
			else if(_msgType == OMMMsg.MsgType.NONSTREAMING_REQ)
			{
				// A non-streaming request always ends with both 0x200 and 0x400 set, whatever the
				// source carried.
				_msgType = OMMMsg.MsgType.REQUEST;
				_indicationFlags |= 0x200;
				_indicationFlags |= 0x400;	
			}
		}
        
        // Priority and item group keep the source's object references. QoS, QoS request, state and
        // attribute info are copied into this message's own holders.
        if(msg.has(OMMMsg.HAS_PRIORITY))
            _priority = msg.getPriority();
        
        if(msg.has(OMMMsg.HAS_QOS))        
        	_qos.initFrom((RwfQos)msg.getQos());
        
        if(msg.has(OMMMsg.HAS_QOS_REQ))
        	_qosr.initFrom((RwfQosReq)msg.getQosReq());
        
        if(msg.has(OMMMsg.HAS_PERMISSION_DATA))
        {
        	// Goes through setPermissionData so the bytes land in this message's own array.
        	setPermissionData(msg.getPermissionData()); 
        }
        if(msg.has(OMMMsg.HAS_SEQ_NUM))
            _sequenceNumber = msg.getSeqNum();
        
        if(msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
            _secondarySequenceNumber = msg.getSecondarySeqNum();
        
        if(msg.has(OMMMsg.HAS_STATE))
            _state.initFrom(msg.getState());
        
        if(msg.has(OMMMsg.HAS_ITEM_GROUP))
            _group = msg.getItemGroup();
        
        _respTypeNum = msg.getRespTypeNum();
        
        _conflationCount = msg.getConflationCount();
        _conflationTime = msg.getConflationTime();
        
        if(msg.has(OMMMsg.HAS_ATTRIB_INFO))           
        	((RwfAttribInfoImpl)_attribInfo).initFrom(msg.getAttribInfo()); 
        
        if(msg.has(OMMMsg.HAS_PUBLISHER_INFO))
        	setPrincipalIdentity( (PublisherPrincipalIdentity) msg.getPrincipalIdentity());
        
        _userRights = msg.getUserRightsMask();
        
        // The payload is copied through the pool only when the source has one. With data type 128,
        // _payload is left untouched here.
        if ( msg.getDataType() != 128 )
        	_payload	= _pool.acquireCopy(msg.getPayload());
	}


	/**
	 * Type 128 and a null payload both reset to no payload. Any other payload is copied through
	 * the pool.
	 */
	public void setPayLoad(short dataType, OMMData payload) {
		_dataType = dataType;
		if(dataType == 128 || payload == null)
		{
			_dataType = 128;
			_payload = null;
			return;
		}
        
        _payload = _pool.acquireCopy(payload);
	}

	/**
	 * The encoder is sized by getEncodedLength, so this relies on that estimate being large
	 * enough. The encoder goes back to the pool only after its bytes are taken.
	 */
	public byte[] getBytes() {
		final OMMEncoder encoder = _pool.acquireEncoder();
		encoder.initialize(OMMTypes.MSG, getEncodedLength());
		encoder.encodeMsg(this);
		byte[] payload = encoder.getBytes();
		_pool.releaseEncoder(encoder);
		return payload;			
	}

	/**
	 * Binds the given encoder directly to the writer and encodes into it, with no intermediate
	 * buffer, unlike write2Writer.
	 */
	public void copy2Writer(DataWriter writer, OMMEncoder possiblNullEncoder)
	{
		((OMMEncoderInt)possiblNullEncoder).initialize(OMMTypes.MSG, writer);
		possiblNullEncoder.encodeMsg(this);
	}

	/**
	 * Extra headroom added on top of getEncodedLength when write2Writer sizes its buffer.
	 */
	private static final int EXRA_MAX_SAFE_BUFFER_FOR_MSG = 50;
	/**
	 * Uses the passed encoder only for its pool. It encodes into a second, buffer-backed encoder,
	 * has the encoded object copy itself to the writer with a null encoder argument, and releases
	 * the second encoder only after that copy.
	 */
	public void write2Writer(DataWriter writer, OMMEncoder encoder) {
		final OMMPool pool = ((OMMEncoderInt)encoder).getPool();
		final OMMEncoder encoder2 = pool.acquireEncoder();
		
		int encLen2 = getEncodedLength();
		((OMMEncoderInt)encoder2).initialize(OMMTypes.MSG, encLen2+EXRA_MAX_SAFE_BUFFER_FOR_MSG);
		
		encoder2.encodeMsg(this);
		
		((OMMMsgInt)encoder2.getEncodedObject()).copy2Writer(writer, null);
		
		pool.releaseEncoder(encoder2);
	}
	
    /**
     * Same steps as getBytes(), but copies into the caller's array at offSet and returns the
     * encoder's result.
     */
    public int getBytes(byte[] payload, int offSet) {
        final OMMEncoder encoder = _pool.acquireEncoder();
        encoder.initialize(OMMTypes.MSG, getEncodedLength());
        encoder.encodeMsg(this);
        int rc = encoder.getBytes(payload, offSet);
        _pool.releaseEncoder(encoder);           
        return rc;
    }

	/**
	 * Estimates the encoded size as the sum of: 11 header bytes; the attribute info's own length
	 * when bit 0x4 is set; a fixed amount per message type, plus the state text, item group bytes
	 * and permission data where that type carries them; and the payload's length. Example: type 9
	 * with state flagged, text "Closed", no attribute info and no payload gives 11 + 8 + 6 = 25.
	 * Unlisted types add only the header, attribute and payload parts.
	 */
	public int getEncodedLength() {
	    int l;
	    l = 11;
	    if ( this.has( 4 ) ) {
    		OMMAttribInfoInt ai = (OMMAttribInfoInt)_attribInfo;
    		l += ai.getEncodedLength();
	    }
	    switch ( _msgType ) {
	    case 1:
	    case 2:
	    case 3:
	    case 4:
	        l += 14;
	        break;
	    case 6:
	        l += 16;
	        // Type 6 counts the state text without checking its flag and counts the group whenever
	        // it is non-null. _state is always present because the constructor creates it.
	        l += _state.getText().length();
	        if(_group != null)
	            l += ((RwfItemGroup)_group)._bytes.length;
	        if(this.has(OMMMsg.HAS_PERMISSION_DATA))
	            l += _permExp.length;
	        break;
	    case 7:
	        l += 12;
	        if(this.has(OMMMsg.HAS_STATE))
	            l += _state.getText().length();
	        if(this.has(OMMMsg.HAS_ITEM_GROUP))
	            l += ((RwfItemGroup)_group)._bytes.length;
	        if(this.has(OMMMsg.HAS_PERMISSION_DATA))
	            l += _permExp.length;
	        break;
	    case 8:
	        l += 16;
	        if(this.has(OMMMsg.HAS_PERMISSION_DATA))
	            l += _permExp.length;
	        break;
	    case 9:
	        l += 8;
	        if(this.has(OMMMsg.HAS_STATE))
	            l += _state.getText().length();
	        break;
	    case 10:
	        l += 4;
	        if(this.has(OMMMsg.HAS_PERMISSION_DATA))
	            l += _permExp.length;
	        break;
	    case 11:
	        l += 20;
	        if(this.has(OMMMsg.HAS_PERMISSION_DATA))
	            l += _permExp.length;
	        break;
	    default:
	    }
        if ( _payload != null )
        	l += _payload.getEncodedLength();
	    return l;
	}
	
    public OMMData getPayload() {
        return _payload;
    }

    public byte getMsgType() {
        return _msgType;
    }

    /**
     * Resets the message for reuse from the pool: releases the payload back to the pool and sets
     * _partNumber to -1. _id, _qos, _qosr, _permExp and _publisherPI keep their values. Zeroing
     * _hintFlags hides those that have flag-gated getters.
     */
    public void clear() {
    	_attribInfo.clear();
    	_optimizedPAR = false;
    	
    	_reserved = 0;
    	_msgType = 0;
        _msgModelType = 0;
    	_streamId = 0;
        _dataType = 128;
        _hintFlags = 0;
        _indicationFlags = 0;
        _priority = null;
        _sequenceNumber = 0;
        _secondarySequenceNumber = 0;
        _group = null;
        _respTypeNum = 0;
        _conflationCount = 0;
        _conflationTime = 0;
        _state.clear();

        if ( null != _payload ) {
        	_pool.releaseData( _payload );
            _payload = null;
        }
        _userRights = 0;
        _partNumber = -1;

        _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }

    public boolean isValid()
    {
    	return RwfMsgDomainValidator.isValid(this);
    }
    
    public boolean isFinal() { 
    	return RwfUtil.isFinalMsg(this);
    }
    
    
    public OMMAttribInfo getAttribInfo() {
        if(has(OMMMsg.HAS_ATTRIB_INFO) == true) {
            return _attribInfo;
        }
        return null;
    }

    public int getStreamId() {
        return _streamId;
    }

    /**
     * Only stream state 0 is refused, and only outside ACK_RESP. Unlike setState(OMMState), a data
     * state of 0 is accepted, and the values are written straight into the held state.
     */
    public void setState(byte streamState, byte dataState, short code, String text) {
        if (streamState == (byte)0 && _msgType != OMMMsg.MsgType.ACK_RESP)
        {
            String description = String.format("Stream State = OMMState.Stream.UNSPECIFIED");
            throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(description));
        }
    	_hintFlags |= 0x40;
        _state._streamState = streamState;
        _state._dataState = dataState;
        _state._code = code;
        _state._text = text;
    }

    public long getSeqNum() {
        return _sequenceNumber;
    }

    public long getSecondarySeqNum() {
        return _secondarySequenceNumber;
    }

    public OMMState getState() {
        if(has(OMMMsg.HAS_STATE) == true) {
            return (OMMState)_state;
        }
        return null;
    }

    public short getDataType() {
        return _dataType;
    }

    public short getMsgModelType() {
        return _msgModelType;
    }

    public short getRespTypeNum() {
        return _respTypeNum;
    }
    
    public short getType(){
        return 270;
    }
    
	/**
	 * has() tests _hintFlags and isSet() tests _indicationFlags, both through RwfUtil.isFlagSet.
	 */
	public boolean has(int flag) {
        return RwfUtil.isFlagSet(_hintFlags, flag);
	}

	public boolean isSet(int flag) {
        return RwfUtil.isFlagSet(_indicationFlags, flag);
	}
	    
	public int indicationFlags() {
		return _indicationFlags;
	}

	public int hintFlags() {
		return _hintFlags;
	}

	public OMMPriority getPriority() {
		if(has(OMMMsg.HAS_PRIORITY))
			return _priority;
		return null;
	}

	public OMMQos getQos() {
		if(has(OMMMsg.HAS_QOS))
			return (OMMQos)_qos;
		return null;
	}

	public OMMQosReq getQosReq() {
		if(has(OMMMsg.HAS_QOS_REQ))
			return (OMMQosReq)_qosr;
		return null;
	}

	public short getConflationCount() {
		return _conflationCount;
	}
	
	public int getConflationTime() {
		return _conflationTime;
	}

	public OMMItemGroup getItemGroup() {
		if(has(OMMMsg.HAS_ITEM_GROUP))
			return _group;
		return null;
	}

	public byte[] getExtendedHeader() {
		throw new UnsupportedOperationException();
	}

	public byte[] getPermissionData() {
		if(has(OMMMsg.HAS_PERMISSION_DATA))
			return _permExp;
		return null;
	}

	
	/**
	 * A null priority clears bit 0x2 but is still stored, so getPriority returns null through the
	 * flag check.
	 */
	public void setPriority(OMMPriority priority) {
		if(priority == null)
			_hintFlags &= 0x7ffffffd;
		else
    		_hintFlags |= 2;
		_priority = priority;
	}

	
	/**
	 * Class must be 0..10 and count 0..65535; an out-of-range value throws with its bounds. The
	 * pair (1, 1) reuses OMMPriority.DEFAULT instead of creating a new priority.
	 */
	public void setPriority(byte pClass, int count) {
		if(pClass < 0 || pClass > 10)
		    {
				Object[] args = {"class", new Byte(pClass), new Integer(0), new Integer(10)};
		        throw new OMMException(OMMKeys.PRIORITY_ERROR.format(args));
		    }
		if(count < 0 || count > 65535)
		    {
				Object[] args = {"count", new Integer(count), new Integer(0), new Integer(65535)};
		        throw new OMMException(OMMKeys.PRIORITY_ERROR.format(args));
		    }
		_hintFlags |= 2;
		if(pClass == 1 && count == 1)
			_priority = OMMPriority.DEFAULT;
		else
			_priority = OMMPriority.create(pClass,count);
	}

    
    /**
     * Writes the id straight into the attribute info without touching bit 0x4. getAttribInfo stays
     * null until attribute info is set another way.
     */
    public void setServiceId(int serviceId)
    {
        if (_attribInfo == null)
        {
            throw new OMMException(OMMKeys.INVALID_ENCODER_STATE_WITH_REASON.format("Message does not have attribInfo"));
        }
        
        ((RwfAttribInfoImpl)_attribInfo)._serviceId = serviceId;
    }
    
    public void setStreamId(int streamId)
    {
        _streamId = streamId;
    }

	
	/**
	 * Without braces, count and time are stored in both branches. Only bit 0x200 depends on them,
	 * and it is cleared when both are zero.
	 */
	public void setConflationInfo(short count, int time) {
		if(count == 0 && time == 0)
			_hintFlags &= 0x7ffffdff;
		else
    		_hintFlags |= 0x200;
    		_conflationCount = count;
		    _conflationTime = time;	
    	}

	/**
	 * Changes only the type byte; flags and parts set for another type remain.
	 */
	public void setMsgType(byte type) {
		_msgType = type;
		}
	
	public void setMsgModelType(short type) {
		_msgModelType = type;
		}

	/**
	 * Sets bit 0x400 for any value, including 0.
	 */
	public void setRespTypeNum(short respTypeNum) {
		_hintFlags |= 0x400;	
		_respTypeNum = respTypeNum;
	}

	
	/**
	 * A value of 0 clears bit 0x100, so a zero sequence number is never reported as present.
	 * setSecondarySeqNum and setId follow the same rule with 0x800 and 0x1000.
	 */
	public void setSeqNum(long seqNum) {
		if(seqNum != 0)
			_hintFlags |= 0x100;
		else
			_hintFlags &= 0x7ffffeff;
		_sequenceNumber = seqNum;
	}

	
	public void setSecondarySeqNum(long secondarySeqNum) {
		if(secondarySeqNum != 0)
			_hintFlags |= 0x800;
		else
			_hintFlags &= 0x7ffff7ff;
		_secondarySequenceNumber = secondarySeqNum;
	}

	
	public void setItemGroup(int groupId) {
		_hintFlags |= 0x20;
		_group = OMMItemGroup.create(groupId);
	}

	
	public void setItemGroup(OMMItemGroup group) {
		if(group != null) {
			_hintFlags |= 0x20;
		} else {
			_hintFlags &= 0x7fffffdf;
		}
		_group = group;
	}

	/**
	 * QOS_UNSPECIFIED is rejected by reference comparison. Any other value has its raw _qosValue
	 * copied into this message's own holder, not the caller's object.
	 */
	public void setQos(OMMQos Qos)
	{
		if(Qos != null )
		{
			if( Qos == OMMQos.QOS_UNSPECIFIED )
			{
				String description = String.format("Qos Rate & Timeliness = 0");
				throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(description));
			}
			_hintFlags |= 8;
			_qos._qosValue = ((RwfQos)Qos)._qosValue;
		}
		else
		{
			_hintFlags &= 0x7ffffff7;
		}
	}
	
	/**
	 * No unspecified check here. Rate and timeliness are packed by
	 * RwfQos.convertRfaValuesToLongValue.
	 */
	public void setQos( long rate, long timeliness )
	{
		_qos._qosValue = RwfQos.convertRfaValuesToLongValue(rate, timeliness, false);
		_hintFlags |= 8;
	}

	/**
	 * Null clears bit 0x40 and empties the held state. A stream state of 0 is refused except on
	 * ACK_RESP; a data state of 0 is refused except on ACK_RESP and STATUS_RESP.
	 */
	public void setState(OMMState state)
	{ 
		if (state == null)
		{
			_hintFlags &= 0x7fffffbf;
			_state.clear();
		}
		else
		{
			// Ensure StreamState isn't UNSPECIFIED, otherwise throw an exception.
			if (state.getStreamState() == 0 && _msgType != OMMMsg.MsgType.ACK_RESP)
			{
				String description = String.format("Stream State = OMMState.Stream.UNSPECIFIED");
				throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(description));
			}
			// Ensure DataState isn't UNSPECIFIED, otherwise throw an exception.
			if (state.getDataState() == 0 
				&& _msgType != OMMMsg.MsgType.ACK_RESP && _msgType != OMMMsg.MsgType.STATUS_RESP)
			{
				String description = String.format("Stream State = OMMState.Stream.UNSPECIFIED");
				throw new OMMException(OMMKeys.INVALID_INPUT_STR.format(description));
			}
			_hintFlags |= 0x40;
			_state.initFrom(state);
		}
	}

	/**
	 * Sets bit 0x10 and passes all five values to setInternal with no checks here.
	 */
	public void setQosReq(boolean dynamic, long bestRate, long bestTimeliness , long worstRate, long worstTimeliness)
	{
		_hintFlags |= 0x10;
		_qosr.setInternal(dynamic, bestRate, bestTimeliness, worstRate, worstTimeliness);	
		return;
	}

	public void setQosReq(OMMQosReq qosr)
	{
		if(qosr != null)
		{
			_hintFlags |= 0x10;
			_qosr.initFrom((RwfQosReq)qosr);
		}
		else
		{
			_hintFlags &= 0x7fffffef;
		}
	}
	
	public void setQosReq(boolean dynamic, OMMQos bestQos, OMMQos worstQos)
	{
		if(bestQos == null)
		{
			_hintFlags &= 0x7fffffef;				
			return; 	// worst qos can not be provided without best qos
		}
		
		_hintFlags |= 0x10;
		_qosr._dynamic = dynamic;
		_qosr._bestQosValue = ((RwfQos)bestQos)._qosValue; 

		// set worst to best qos if worst qos is not provided
		if(worstQos != null)
			_qosr._worstQosValue = ((RwfQos)worstQos)._qosValue; 
		else
			_qosr._worstQosValue = _qosr._bestQosValue;
	}

    public void setIndicationFlags(int indFlags)
    {
    	_indicationFlags = indFlags;
    }

	/**
	 * Reuses the current array when the new one has the same length; otherwise it clones.
	 * getPermissionData returns this stored array itself.
	 */
	public void setPermissionData(byte[] byteArray)
	{
		if (byteArray != null)
		{
			_hintFlags |= 0x80;
			if (_permExp != null && byteArray.length == _permExp.length)
				System.arraycopy(byteArray, 0, _permExp, 0, byteArray.length);
			else
				_permExp = ByteRoutines.clone(byteArray, byteArray.length);
		}
		else
		{
			_hintFlags &= 0x7fffff7f;
			_permExp = null;
		}
	}

	public void setId(long id) {
		if ( id != 0L ) {
			_hintFlags |= 0x1000;
		} else {
			_hintFlags &= 0x7fffefff;
		}
		_id = id;
	}

	public long getId() {
		return _id;
	}
	
	public DataReader getItemGroupReader() {
		throw new UnsupportedOperationException();
	}

	public void write(OMMEncoder encoder, DataWriter writer) {
		((OMMEncoderInt)encoder).initialize(OMMTypes.MSG, writer);
		encoder.encodeMsg(this);
	}

	public byte getMajorVersion() {
		return _majorVersion;
	}

	public byte getMinorVersion() {
		return _minorVersion;
	}
	
	/**
	 * A null handle leaves the current versions unchanged. clear() restores the defaults.
	 */
	public void setAssociatedMetaInfo(Handle itemHandle)
	{
		if(itemHandle != null)
		{
			_majorVersion = ((HandleInt)itemHandle).getMajorVersion();
			_minorVersion = ((HandleInt)itemHandle).getMinorVersion();
		}
	}
	
	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion) {
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;
	}

	public int getAttribInfoFlags() {
		return ((OMMAttribInfoInt)_attribInfo).getFlags();
	}

	@Override
	public void incrementReferenceCount() {
		// NOOP
		
	}

	/**
	 * initializeReferenceCount sets this to 1 and incrementReferenceCount does nothing. So the
	 * first decrementReferenceCount after initialization releases the message.
	 */
	volatile int _referenceCount;
	
	/**
	 * Returns true only when this call drops the count to 0 and hands the message to its pool's
	 * releaseMsgImpl.
	 */
	@Override
	public synchronized boolean decrementReferenceCount() {
		_referenceCount--;
		if(_referenceCount == 0){
			((OMMPoolInt)this.getPool()).releaseMsgImpl(this);
			return true;
		}	
		return false;
	}


	@Override
	public synchronized void initializeReferenceCount() {
		_referenceCount = 1;		
	}

	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder dec, RwfTypedBuffer buff) throws OutOfBoundsException
	{
		return null;
	}

	/**
	 * Ignores this instance's contents. It takes a fresh message from the given pool, sets its
	 * count to 1 and runs initFrom(msg), so request types are folded into REQUEST.
	 */
	public OMMMsg duplicatePost(OMMPool pool, OMMMsg msg)
	{
		final OMMMsgInt msgInt = (OMMMsgInt)pool.acquireMsg();
		msgInt.initializeReferenceCount();
		msgInt.initFrom(msg);

		return msgInt;
	}

	@Override
	public PrincipalIdentity getPrincipalIdentity() {
		return _publisherPI;
	}

	/**
	 * Creates _publisherPI if absent, even when clearing. Address and id must each fit
	 * 0..4294967295. Their values are copied into the held identity, not the given object.
	 */
	@Override
	public void setPrincipalIdentity(PrincipalIdentity principalIdentity) {
		if( null == this._publisherPI ){
			this._publisherPI = new PublisherPrincipalIdentity();
		}

		if(principalIdentity == null)
		{
			_hintFlags &= 0x7fffdfff;

			if( this._publisherPI != null ){
				this._publisherPI.clear();
			}

		}
		else
		{
			long pa = ((PublisherPrincipalIdentity)principalIdentity).getPublisherAddress();
			long pi = ((PublisherPrincipalIdentity)principalIdentity).getPublisherId();

			if(pa < 0 || pa > 0xFFFFFFFFL )
			{
				Object[] args = {new String("Publisher Address"), 
						0, 
						new String("4294967295")};
				throw new OMMException(OMMKeys.INVALID_ITEM_WITHIN_RANGE.format(args));
			}

			if(pi < 0 || pi > 0xFFFFFFFFL )
			{
				Object[] args = {new String("Publisher Id"), 
						0, 
						new String("4294967295")};
				throw new OMMException(OMMKeys.INVALID_ITEM_WITHIN_RANGE.format(args));
			}

			_hintFlags |= 0x2000;
			_publisherPI.setPublisherAddress( ((PublisherPrincipalIdentity)principalIdentity).getPublisherAddress());
			_publisherPI.setPublisherId( ((PublisherPrincipalIdentity)principalIdentity).getPublisherId());

		}
	}

	@Override
	public boolean getOptimizedPAR() {
		return _optimizedPAR;
	}

	@Override
	public void setOptimizedPAR() {
		_optimizedPAR = true;
	}

	@Override
	public void clearOptimizedPAR() {
		_optimizedPAR = false;
	}

	/**
	 * Marks the state code as a nack code only for ACK_RESP; other message types are unchanged.
	 */
	@Override
	public void setNackCodeForOMMAckMsg() {
		if(_msgType == OMMMsg.MsgType.ACK_RESP)
			_state._bCodeIsNackCode = true;
	}

	@Override
	public OMMMsg createBatchRequestedItemReq(OMMPool pool, OMMMsg aOMMMsg,
			String requestedItemName, RwfElementList elementList, int srcClientStreamID) 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns 128 when bit 0x4 is clear; otherwise returns the attribute info's type.
	 */
	@Override
	public short getAttribDataType()
	{
		final OMMAttribInfo aa = getAttribInfo();
		if(null == aa) return 128;
		return aa.getAttribType();
	}

	@Override
	public void setAttribDataType(short attribDataType) {
		throw new UnsupportedOperationException("PwfMsgImpl setAttribDataType(short attribDataType) is not yet impl'd");
	}

	@Override
	public String getServiceName()
	{
		return _attribInfo.getServiceName();
	}

	/**
	 * Tests the attribute info's own HAS_SERVICE_ID flag, not bit 0x4 of this message.
	 */
	@Override
	public int getServiceID() 
	{
		if ( _attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID) ) 
			return _attribInfo.getServiceID();
		return -588230; // placeholder value when no service id is set
	}
	
	public PublisherPrincipalIdentity createPublisherPrincipalIdentity() {
		if(this._publisherPI == null)
			this._publisherPI = new PublisherPrincipalIdentity();
		
		return this._publisherPI;
	}

	@Override
	public void setServiceName(String serviceName) {
		_attribInfo.setServiceName(serviceName);
	}

	@Override
	public short getUserRightsMask() {
		return _userRights;
	}

	/**
	 * ORs the mask into the current rights, so bits accumulate across calls until clear() or
	 * initFrom replaces them.
	 */
	@Override
	public void setUserRightsMask(short userRightsMask) {
		_userRights = (short) (_userRights | userRightsMask);
		_hintFlags |= 0x4000;
	}
	
	/**
	 * Sets bit 0x8000. getPartNum returns the number without any flag check.
	 */
	public void setPartNum(int partNum)
	{
		_partNumber = partNum;
		_hintFlags |= 0x8000;
	}
	public int getPartNum() {
		return _partNumber;
	}

	@Override
	public OMMAttribInfo internalGetAttribInfoQuick() {
		return _attribInfo;
	}
    
	/**
	 * Encodes into msgParsed with an internal encoder taken from the RwfPool, then returns the
	 * encoder to that pool.
	 */
	public void copy2RWFMsgForUseByProviderAPI(RwfPool pool, RwfMsgParsed msgParsed) 
	{
		final OMMEncoderInt enc = 
		pool.iAcquireOMMMsgEncoder(); 

		enc.encode2RwfMsgParsed(this, msgParsed);

		pool.iReleaseInternalOMMMsgEncoder(enc);
	}

	@Override
	public ReadArgs getReadArgs() {
		return _readArgs;
	}

	/**
	 * clear() leaves this in place.
	 */
	ReadArgs _readArgs = null;
	public void setReadArgs(ReadArgs readArgs) {
		_readArgs = readArgs;
	}

	@Override
	public byte[] getReferenceToByteArrayData() {
		return null;
	}

	@Override
	public int getBestServiceID(OMMAttribInfo aa) {
		return 0;
	}
	
}
