/*
 * Abstract base that answers reads by forwarding them to a wrapped message, on top of a read-only
 * base whose setters throw. Pooling is off here: getPool returns null and setPool throws, so a
 * subclass that needs a pool overrides both.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMState;

abstract class RwfMsgProxy extends RwfMsgReadOnly
{
	/**
	 * The wrapped message that every forwarding method reads from. None of the forwards check it
	 * for null.
	 */
	OMMMsgInt _ommmsg;

	RwfMsgProxy (OMMMsgInt msg)
    {
        _ommmsg = msg;
    }

	public OMMPool getPool() {
		return null;
	}

	public void setPool (OMMPoolInt pool) {
		throw new OMMException(OMMKeys.POOLING_NOT_SUPPORTED.format());
	}
	
	/**
	 * Unlike the setters inherited as unsupported, this one writes through to the wrapped message.
	 */
	public void setServiceId(int serviceId)
	{
		_ommmsg.setServiceId(serviceId);
	}
	
	public int getStreamId()
	{
		return _ommmsg.getStreamId();
	}

	public int indicationFlags() {
		return _ommmsg.indicationFlags();
	}

	public int hintFlags() {
		return _ommmsg.hintFlags();
	}

	public OMMAttribInfo getAttribInfo() {
		return _ommmsg.getAttribInfo();
	}
	
	/**
	 * Returns whatever array the wrapped message returns; getEncodedLength gives the valid span of
	 * it that copy2Writer uses.
	 */
	public byte[] getBytes() {
		return _ommmsg.getBytes();
	}

	public void copy2Writer (DataWriter writer, OMMEncoder encoder) {
		// Copies the wrapped message's encoded bytes from offset 0 for its encoded length. The
		// encoder argument is unused, so values a subclass overrides through getters do not appear
		// in this output.
		writer.write (_ommmsg.getBytes(), 0, _ommmsg.getEncodedLength());
	}
	
	public int getBytes(byte[] bytes, int offset) {
		return _ommmsg.getBytes(bytes, offset);
	}
	
	public int getEncodedLength() {
		return _ommmsg.getEncodedLength();
	}
	
	public short getConflationCount() {
		return _ommmsg.getConflationCount();
	}
	
	public int getConflationTime() {
		return _ommmsg.getConflationTime();
	}
	
	public short getDataType() {
		return _ommmsg.getDataType();
	}
	
	public byte[] getExtendedHeader() {
		return _ommmsg.getExtendedHeader();
	}
	
	public OMMItemGroup getItemGroup() {
		return _ommmsg.getItemGroup();
	}

	public short getMsgModelType() {
		return _ommmsg.getMsgModelType();
	}
	
	public byte getMsgType() {
		return _ommmsg.getMsgType();
	}
	
	public OMMData getPayload() {
		return _ommmsg.getPayload();
	}
	
	public byte[] getPermissionData() {
		return _ommmsg.getPermissionData();
	}
	
	public OMMPriority getPriority() {
		return _ommmsg.getPriority();
	}
	
	public OMMQos getQos() {
		return _ommmsg.getQos();
	}
	
	public OMMQosReq getQosReq() {
		return _ommmsg.getQosReq();
	}

	public short getRespTypeNum() {
		return _ommmsg.getRespTypeNum();
	}
	
	public long getSeqNum() {
		return _ommmsg.getSeqNum();
	}
	
	public long getSecondarySeqNum() {
		return _ommmsg.getSecondarySeqNum();
	}

	public OMMState getState() {
		return _ommmsg.getState();
	}
	
	public long getId() {
		return _ommmsg.getId();
	}
	
	/**
	 * Both has and isSet answer from the wrapped message's flags, not from any value a subclass
	 * overrides.
	 */
	public boolean has(int flag) {
		return _ommmsg.has(flag);
	}
	
	public boolean isFinal() {
		return _ommmsg.isFinal();
	}
	
	public boolean isSet(int flag) {
		return _ommmsg.isSet(flag);
	}
	
	public boolean isValid() {
		return _ommmsg.isValid();
	}
	
	public DataReader getItemGroupReader()
	{
		return _ommmsg.getItemGroupReader();
	}
	
    public boolean getOptimizedPAR() {
    	return _ommmsg.getOptimizedPAR();
    }
    
    public void setOptimizedPAR() {
    	_ommmsg.setOptimizedPAR();
    }
    
    public void clearOptimizedPAR() {
    	_ommmsg.clearOptimizedPAR();
    }
}
