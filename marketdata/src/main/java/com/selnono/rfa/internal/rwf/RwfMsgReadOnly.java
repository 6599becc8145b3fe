/*
 * Base for message views that can be read but not changed. Each mutator shown throws
 * UnsupportedOperationException, and a few optional hooks are no-ops or return null. Most of the
 * plain setters are final, so subclasses cannot turn them back on. The non-final ones can be
 * overridden, as RwfMsgOverride does to forward setPartNum to its wrapped message.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMState;

abstract class RwfMsgReadOnly implements OMMMsgInt {
    RwfMsgReadOnly() {
    }

	/**
	 * These final setters throw, so any attempt to change header fields, attribute info, QoS,
	 * state or payload through this view fails at once instead of being silently ignored.
	 */
	public final void initFrom(OMMMsg m) {throw new UnsupportedOperationException();}
	public void setStreamId(int i) {throw new UnsupportedOperationException();}
	public final void setAttribInfo(OMMAttribInfo a) {throw new UnsupportedOperationException();}
	public final void setEmptyAttribInfo(OMMAttribInfo a) {throw new UnsupportedOperationException();}
	public final void setAttribInfo(String name, String serviceId, short dictionaryId) {throw new UnsupportedOperationException();}
	public final void setConflationInfo(short num, int time) {throw new UnsupportedOperationException();}
    public final void setEncodedDataFrom(OMMEncoder enc) {throw new UnsupportedOperationException();}
	public final void setIndicationFlags(int i) {throw new UnsupportedOperationException();}
	public final void setItemGroup(int i) {throw new UnsupportedOperationException();}
	public final void setItemGroup(OMMItemGroup g) {throw new UnsupportedOperationException();}
	public final void setMsgModelType(short t) {throw new UnsupportedOperationException();}
	public final void setMsgType(byte t) {throw new UnsupportedOperationException();}
	public final void setPermissionData(byte[] d) {throw new UnsupportedOperationException();}
	public final void setPriority(OMMPriority p) {throw new UnsupportedOperationException();}
	public final void setPriority(byte p1, int p2) {throw new UnsupportedOperationException();}
	public final void setQos(OMMQos q) {throw new UnsupportedOperationException();}
	public final void setQos(long l, long l2) {throw new UnsupportedOperationException();}
	public final void setQosReq(boolean b, long l, long l2, long l3, long l4) {throw new UnsupportedOperationException();}
	public final void setQosReq(OMMQosReq q) {throw new UnsupportedOperationException();}
    public final void setQosReq(boolean flag, OMMQos qos1, OMMQos qos2) {throw new UnsupportedOperationException();}
	public final void setRespTypeNum(short s) {throw new UnsupportedOperationException();}
	public final void setSeqNum(long l) {throw new UnsupportedOperationException();}
	public final void setSecondarySeqNum (long l) {throw new UnsupportedOperationException();}
	public final void setState(OMMState s) {throw new UnsupportedOperationException();}
	public final void setState(byte b1, byte b2, short s, String t) {throw new UnsupportedOperationException();}
	public final void setId(long i) {throw new UnsupportedOperationException();}
	/**
	 * Not final, but it throws, so resetting a read-only view through clear is refused.
	 * RwfMsgOverride resets its own fields with privateClear.
	 */
	public void clear() {throw new UnsupportedOperationException();}
	/**
	 * The type tag is fixed and final, the same for every read-only view whatever message it
	 * wraps.
	 */
	public final short getType() {return 270;}
	public final void setPayLoad(short s, OMMData d) {throw new UnsupportedOperationException();}
	public void setPrincipalIdentity(PrincipalIdentity identity) {throw new UnsupportedOperationException();}

	/**
	 * A no-op, because this view keeps no reference count of its own.
	 */
	public void initializeReferenceCount(){};

	/**
	 * Returns null, so this class provides no decoded form for a typed buffer.
	 */
	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
            RwfTypedBuffer tBuffer) throws OutOfBoundsException
    {
        return null;
    }
	
    /**
     * Silently ignores the value, unlike the setters above, which throw.
     */
    public void setAttribDataType(short s)
    {
    }
    
    /**
     * Service name and principal identity both return null unless a subclass overrides them, as
     * RwfMsgOverride does for the identity.
     */
    public String getServiceName()
    {
    	return null;
    }
    
    /**
     * The writer-related and message-building operations below all throw, so a read-only view
     * cannot write its fields to a writer or build new messages from itself.
     */
    public void writeBytes2Writer(OMMEncoder encoder, DataWriter writer)
    {
    	throw new UnsupportedOperationException();        
    }
    
    public void writeServiceId(DataWriter writer, int serviceId, int offset)
    {
    	throw new UnsupportedOperationException();        
    }

    public void writePublisherInfo(DataWriter writer, int userAddress,byte[] userIdentity)
    {
    	throw new UnsupportedOperationException();        
    }
    
    public PrincipalIdentity getPrincipalIdentity()
    {
    	return null;
    }
    
    public void setNackCodeForOMMAckMsg()
    {
    	throw new UnsupportedOperationException();
    }
    
    public OMMMsg createBatchRequestedItemReq(OMMPool pool, OMMMsg sourceMsg, String itemName, int msgBaseIndex)
    {
    	throw new UnsupportedOperationException();
    }
    
    public OMMMsg duplicatePost(OMMPool pool, OMMMsg srcPost)
    {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Not final, so a subclass may forward part numbers; here it throws like the other mutators.
     */
    public void setPartNum(int partNum) {
       throw new UnsupportedOperationException(); 
    }
}
