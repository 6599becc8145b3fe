/*
 * Wraps one OMM subscription request as a session message, keeping its header, attrib info,
 * payload and view state in an OMMSubReqMsgData taken from a static pool shared by all instances.
 * Most getters and setters read or write that data object directly. The clone builders derive
 * follow-on messages from the stored request: a deep copy, prime register requests whose
 * element-list payload loses its batch item list, and reissues built from the deep copy.
 * updateView hands view merging to the data object and mirrors its result in the indication flags.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.util.CASPool;

public class OMMSubReqMsg extends OpenReqMsg {

    String _serviceName;
    /**
     * Encoded length of the source message, recorded once at construction.
     */
    int _newMessageLength = 0;
    protected int _indicationFlags;
    
    OMMSubReqMsgData _reqMsgData;
    /**
     * One pool for every instance; data objects come back through returnReqMsgDataToPool and are
     * reused by later constructors.
     */
    static CASPool _reqDataPool = new CASPool();
    
    /**
     * Reuses a pooled data object refilled from msg, or builds a new one; msg must carry attrib
     * info, since the service name is read from it here.
     */
    public OMMSubReqMsg(int type, OMMSubHandleImpl handle, OMMMsgInt msg, OMMPool pool) {
        super(type, handle);
        _reqMsgData = (OMMSubReqMsgData)_reqDataPool.get();
        if (_reqMsgData == null) _reqMsgData = new OMMSubReqMsgData(msg, pool);
        else _reqMsgData.setReqMsgData(msg, pool);
        _indicationFlags = msg.indicationFlags();
        _serviceName = msg.getAttribInfo().getServiceName();
        _newMessageLength = msg.getEncodedLength();
    }
    
    /**
     * Once returned, the pool may hand the same object to another message, so this message must
     * stop using its _reqMsgData.
     */
    public void returnReqMsgDataToPool(){
        _reqDataPool.put(_reqMsgData);
    }

    OMMSubReqMsg(int type) {
        super(type, null);
    }
    
    /**
     * A pooled object is taken as it is, without refilling, and a new one starts empty, so callers
     * must fill in every field they need.
     */
    OMMSubReqMsg(int type, OMMSubHandleImpl handle, OMMPool pool) {
        super(type, handle);
        _reqMsgData = (OMMSubReqMsgData)_reqDataPool.get();
        if (_reqMsgData == null) _reqMsgData = new OMMSubReqMsgData();
    }

    /**
     * Leaves _reqMsgData null; createPrimeReqMsg assigns it right after using this constructor.
     */
    OMMSubReqMsg(int type, OMMSubHandleImpl handle) {
        super(type, handle);
    }
    
	public void setPayload(OMMData payload, short dataType){
		_reqMsgData._payload = payload;
		_reqMsgData._dataType = dataType;
	}
	
	/**
	 * The data object returns true while a view is in effect; the 0x800 bit of the indication
	 * flags is set or cleared to match that result.
	 */
	public void updateView(OMMSubReqMsg update, boolean initial, boolean refresh, OMMPool pool){
		if (!_reqMsgData.updateView(update, initial, refresh, pool))
			_indicationFlags &= ~0x800;
        else _indicationFlags |= 0x800;
	}

    public int getIndicationFlags(){
        return _indicationFlags;
    }

    public void setIndicationFlags(int indicationFlags) {
        _indicationFlags = indicationFlags;
    }

    /**
     * Reads the interest spec from _handle, so this needs a non-null handle.
     */
    public String toString() {
        return new StringBuilder().append(EnumToString.toString(this)).append("/")
                .append(EnumToString.toString(_handle.getInterestSpec())).append("/")
                .append(RDMMsgTypes.toString(getMsgModelType())).append(" (")
                .append(_handle).append(")").toString();
    }

	public short getMsgModelType(){
		return _reqMsgData._mmt;
	}

	public String getItemName(){
		return _reqMsgData._attribInfo == null ? null : _reqMsgData._attribInfo.getName();
	}

	public String getServiceName(){
		return _serviceName;
	}

	/**
	 * With no data object or no payload the copy shares this _reqMsgData, so a setter on either
	 * message changes both. Otherwise the copy gets its own data object, with header fields read
	 * through this message's getters, a copy of the attrib info, the same watchlist entry and,
	 * unless the data type is NO_DATA, a copy of the payload.
	 */
	public Object clone() {
		OMMSubReqMsg clone = (OMMSubReqMsg)super.clone();

		clone._indicationFlags = this._indicationFlags;
		clone._reqMsgData = this._reqMsgData;
        clone._serviceName = this._serviceName;

		if (_reqMsgData == null || this._reqMsgData._payload == null) {
			return clone;
		}

		// Make a cloned copy of the RequestMsg.
		OMMPool pool = ((OMMAttribInfoInt)_reqMsgData._attribInfo).getPool();
		if (pool == null)
		    pool = OMMPool.create(OMMPool.THREAD_SAFE);
		
		clone._reqMsgData = this._reqMsgData.clone();
        clone._reqMsgData._ommMsgType = this.getMsgType();
        clone._reqMsgData._mmt = this.getMsgModelType();
        clone._reqMsgData._priority = this.getPriority();
        // A missing QoS request falls back to QOSR_ANY_DYNAMIC, the same default the data object
        // uses.
        clone._reqMsgData._qosr = this.getQualityOfServiceRequest() != null ? this.getQualityOfServiceRequest() : QualityOfServiceRequest.QOSR_ANY_DYNAMIC;
        clone._reqMsgData._attribInfo = pool.acquireCopy(this.getAttribInfo(), true);
        clone._reqMsgData._sessionWLEntry = this._reqMsgData._sessionWLEntry;
		clone._reqMsgData._dataType = this.getDataType();
				
		// If we need to encode the DataBody;
		if ( clone._reqMsgData._dataType != OMMTypes.NO_DATA && _reqMsgData._payload != null) {
			clone._reqMsgData._payload = pool.acquireCopy(this._reqMsgData._payload);
		}

		return clone;
	}
	
    /**
     * Starts from super.clone, so inherited message fields carry over, then gives the copy its own
     * data object and attrib info copy. An element-list payload is re-encoded without its batch
     * item list, and other payloads are copied as they are. The attrib info must be set, because
     * its pool is read here.
     */
    public OMMSubReqMsg cloneForPrimedRequest(){
    	OMMSubReqMsg clonePrimeReq = (OMMSubReqMsg) super.clone();

    	clonePrimeReq._reqMsgData = _reqMsgData.clone();
        clonePrimeReq._serviceName = _serviceName;
        clonePrimeReq._indicationFlags = _indicationFlags;

		OMMPool pool = ((OMMAttribInfoInt) _reqMsgData._attribInfo).getPool();
		if (pool == null) {
			pool = OMMPool.create(OMMPool.THREAD_SAFE);
		}
		
		clonePrimeReq._reqMsgData._attribInfo = pool
				.acquireCopy(_reqMsgData._attribInfo, true);

		if (_reqMsgData._dataType != OMMTypes.NO_DATA
				&& _reqMsgData._payload != null) {
			// If we need to encode the DataBody;
			if (_reqMsgData._payload.getType() == OMMTypes.ELEMENT_LIST) {
				// remove the BatchList part of the DataBody
				OMMEncoder msgEncoder = pool.acquireEncoder();
				// Sizes the encoder at the payload's encoded length plus 100, so a 400-byte
				// payload starts with a 500-byte buffer.
				msgEncoder.initialize((short) 270, _reqMsgData._payload
						.getEncodedLength()+100);
				clonePrimeReq._reqMsgData._payload = OMMMsgReEncoder
				.reEncodeReqPayloadWithoutBatchItemList(
							(OMMElementList) _reqMsgData._payload,
						msgEncoder);
				// !!! release OMMEncoder !!!
				pool.releaseEncoder(msgEncoder);
			} else {
				clonePrimeReq._reqMsgData._payload = pool.acquireCopy(_reqMsgData._payload);
			}
			pool.destroy();
		}
		// Once extracted the BatchList from the Payload, we have to
		// properly differentiate the 2 cases
		if (clonePrimeReq._reqMsgData._payload != null)
			clonePrimeReq._reqMsgData._dataType = _reqMsgData._dataType;
		else
			clonePrimeReq._reqMsgData._dataType = OMMTypes.NO_DATA;

		// The copy is always marked as a register request, whatever this message's own type is.
		clonePrimeReq._msgType = Message.OMM_SUB_REGISTER_REQ_MSG;

		return clonePrimeReq;
    }

	/**
	 * Unlike cloneForPrimedRequest, builds a fresh instance, so only the fields set below carry
	 * over: the queue client is left null and the call stack is cloned rather than shared. The
	 * payload is handled the same way, with the batch item list stripped from an element list.
	 */
	public OMMSubReqMsg createPrimeReqMsg(){
	    
		OMMSubReqMsg clonePrimeReq = new OMMSubReqMsg(
				Message.OMM_SUB_REGISTER_REQ_MSG, (OMMSubHandleImpl) _handle);
	
		// acquire callback and closure, CallStack

		// the following is done for the Open Handle, now we need to do it for the req msg
		clonePrimeReq._queueClient = null;
		
		if(_callStack != null)
		{
			clonePrimeReq._callStack = (CallStack)_callStack.clone();
		}
		
		clonePrimeReq._indicationFlags = _indicationFlags;
        
		clonePrimeReq._reqMsgData = _reqMsgData.clone();

		// !!! need pool for a couple of operations below !!!
		// get pool from attribInfo
		OMMPool pool = ((OMMAttribInfoInt) _reqMsgData._attribInfo).getPool();
		if (pool == null) {
			pool = OMMPool.create(OMMPool.THREAD_SAFE);
		}
		
		// The attrib info is copied from its own pool, or from a new thread-safe pool when it has
		// none.
		clonePrimeReq._reqMsgData._attribInfo = pool
				.acquireCopy(_reqMsgData._attribInfo, true);

		if (_reqMsgData._dataType != OMMTypes.NO_DATA
				&& _reqMsgData._payload != null) {
			// If we need to encode the DataBody;
			if (_reqMsgData._payload.getType() == OMMTypes.ELEMENT_LIST) {
				// remove the BatchList part of the DataBody
				OMMEncoder msgEncoder = pool.acquireEncoder();
				msgEncoder.initialize((short) 270, _reqMsgData._payload
						.getEncodedLength()+100);
				clonePrimeReq._reqMsgData._payload = OMMMsgReEncoder
						.reEncodeReqPayloadWithoutBatchItemList(
								(OMMElementList) _reqMsgData._payload,
								msgEncoder);
				// !!! release OMMEncoder !!!
				pool.releaseEncoder(msgEncoder);
			} else {
				clonePrimeReq._reqMsgData._payload = pool.acquireCopy(_reqMsgData._payload);
			}
			pool.destroy();
		}
		// Once extracted the BatchList from the Payload, we have to
		// properly differentiate the 2 cases
		if (clonePrimeReq._reqMsgData._payload != null)
			clonePrimeReq._reqMsgData._dataType = _reqMsgData._dataType;
		else
			clonePrimeReq._reqMsgData._dataType = OMMTypes.NO_DATA;

		clonePrimeReq._serviceName = _serviceName;

		return clonePrimeReq;
	}

	public void setServiceName(String serviceName){
		_serviceName = serviceName;
	}
	
	public void setNewRequestParams(ItemEventMsg closedMsg) {
		return;
	}

    public byte getMsgType() {
        return _reqMsgData._ommMsgType;
    }

    public OMMPriority getPriority() {
        return _reqMsgData._priority;
    }

    public void setPriority(OMMPriority priority) {
    	_reqMsgData._priority = priority;
    }

    public QualityOfServiceRequest getQualityOfServiceRequest() {
        return _reqMsgData._qosr;
    }

    public OMMAttribInfo getAttribInfo() {
        return _reqMsgData._attribInfo;
    }

    public void setAttribInfo(OMMAttribInfo newAttribInfo){
    	_reqMsgData._attribInfo = newAttribInfo;
    }
   
	/**
	 * Builds on clone, so the payload is deep-copied whenever one exists; clearing the queue
	 * client and setting the reissue type make it a reissue.
	 */
	public OMMSubReqMsg createReissueClone()
	{	
		OMMSubReqMsg reissueClone = (OMMSubReqMsg)this.clone();

		reissueClone._queueClient = null;

		// the unique characteristic of ReIssue
		reissueClone._msgType = Message.OMM_SUB_REISSUE_REQ_MSG;	

		return reissueClone;
	}

	/**
	 * Same as the other reissue builder, but the given indication flags replace the copied ones.
	 */
	public OMMSubReqMsg createReissueClone(int indicationFlags) {
        OMMSubReqMsg reissueClone = (OMMSubReqMsg)this.clone();
        
        reissueClone._indicationFlags = indicationFlags;
        reissueClone._queueClient = null;
        reissueClone._msgType = Message.OMM_SUB_REISSUE_REQ_MSG;
        return reissueClone;
    }
	
	public OMMData getData() {
		return _reqMsgData._payload;
	}

	public short getDataType() {
		return _reqMsgData._dataType;
	}

	/**
	 * Pushes every frame of callStack onto this message's own stack in order; only the first frame
	 * keeps its closure, and later frames are pushed with a null closure.
	 */
	public void copyCallStack(CallStack callStack, int offset) {
		
		for(int i = 0; i < callStack.count(); i++){
			
			CallStack.StackFrame sf = callStack.getStackFrame(i);
			
			if( i == 0 ) {
				getCallStack().push(sf._queue, sf._callback, sf._closure);
			}else{
				getCallStack().push(sf._queue, sf._callback, null);
			}
				
		}
		
	}

	public void setSessionWLEntry(RouteableWatchlistEntry entry) {
		_reqMsgData._sessionWLEntry = entry;
	}

	public RouteableWatchlistEntry getSessionWLEntry() {
		return _reqMsgData._sessionWLEntry;
	}
	
	/**
	 * Needs attrib info to be set, because the call goes straight to it.
	 */
	public int getServiceID(){
		return _reqMsgData._attribInfo.getServiceID();
	}
	
	/**
	 * Any exception from the attrib info is swallowed, so a failed update leaves the old service
	 * ID without notice.
	 */
	public void setServiceID(int newServiceID){
		try {
            _reqMsgData._attribInfo.setServiceID(newServiceID);
        }
        catch (Exception ex) { }
	}

	/**
	 * Changes the session-level message type, while ovverrideOMMMsgType below changes the OMM
	 * message type held in the data object.
	 */
	public void overrideMessageType(int msgType){
		this._msgType = msgType;
	}
	
	public void ovverrideOMMMsgType(byte type) {
		this._reqMsgData._ommMsgType = type;
		
	}

	/**
	 * Destroys the static pool that every instance shares.
	 */
	public static void destroyOmmSubReqMsgDataPool(){
		if(_reqDataPool != null){
			_reqDataPool.destroy();
		}
	}
}
