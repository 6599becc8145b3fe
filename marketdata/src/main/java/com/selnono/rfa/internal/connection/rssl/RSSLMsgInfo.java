/*
 * Holds the fields of one RSSL message as a mutable value object: stream id, message type, model
 * type, service name, indication flags, attribute info, priority and payload. Callers fill it
 * through the full constructor or the setters and read it through the getters. clear() resets one
 * instance so it can be reused. No method here checks or interprets the stored values.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMPriority;

public class RSSLMsgInfo
{        
    int 			_streamId;        
	int 			_msgType;	
	int 			_mmt;
	String 			_serviceName;
	/**
	 * Kept as a raw int; nothing in this class tests individual bits.
	 */
	int				_indicationFlags;	
	OMMAttribInfo 	_attribInfo;
	OMMPriority		_priority;
	int 			_payloadDataType;
	/**
	 * Stored by reference, with its type code kept separately in _payloadDataType; the two are
	 * never checked against each other.
	 */
	OMMData 		_payloadData;
	/**
	 * Not a constructor parameter, so it stays false unless setOptimizedPAR is called.
	 */
	boolean         _optimizedPAR;	

    //
    // Creates the object.
    //
	public RSSLMsgInfo(int streamId, int msgType, int mmt, String serviceName, int indicationFlags, OMMAttribInfo attribInfo, OMMPriority priority, int payloadDataType, OMMData payloadData)
	{
		_streamId = streamId;
		_msgType = msgType;
		_mmt = mmt;
		_serviceName = serviceName;
		_indicationFlags = indicationFlags;
		_attribInfo = attribInfo;
		_priority = priority;
		_payloadDataType = payloadDataType;
		_payloadData = payloadData;
	}

    //
    // Default constructor.
    //
	public RSSLMsgInfo()
	{
	}
	
    //
    // Clears the object to a default state.
    //
	public void clear()
	{
		// Returns every field, including _optimizedPAR, to the same zero, null and false state the
		// default constructor leaves.
		_streamId = 0;
		_msgType = 0;	
		_mmt = 0;
		_serviceName = null;
		_indicationFlags = 0;	
		_attribInfo = null;
		_priority = null;
		_payloadDataType = 0;
		_payloadData = null;
		_optimizedPAR = false;
	}
	
	public int getStreamId() {
		return _streamId;
	}

	public void setStreamId(int streamId) {
		_streamId = streamId;
	}

	public int getMsgType() {
		return _msgType;
	}

	public void setMsgType(int msgType) {
		_msgType = msgType;
	}

	public int getMsgModelType() {
		return _mmt;
	}

	public void setMsgModelType(int mmt) {
		_mmt = mmt;
	}

	public String getServiceName() {
		return _serviceName;
	}

	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}

	public int getIndicationFlags() {
		return _indicationFlags;
	}

	public void setIndicationFlags(int indicationFlags) {
		_indicationFlags = indicationFlags;
	}

	public OMMAttribInfo getAttribInfo() {
		return _attribInfo;
	}

	public void setAttribInfo(OMMAttribInfo attribInfo) {
		_attribInfo = attribInfo;
	}
	
	public OMMPriority getPriority() {
		return _priority;
	}

	public void setPriority(OMMPriority priority) {
		_priority = priority;
	}

	public int getPayloadDataType() {
		return _payloadDataType;
	}

	public void setPayloadDataType(int payloadDataType) {
		_payloadDataType = payloadDataType;
	}

	public OMMData getPayloadData() {
		return _payloadData;
	}

	public void setPayloadData(OMMData payloadData) {
		_payloadData = payloadData;
	}

	public boolean getOptimizedPAR() {
		return _optimizedPAR;
	}

	public void setOptimizedPAR(boolean optimizedPAR) {
		_optimizedPAR = optimizedPAR;
	}
}
