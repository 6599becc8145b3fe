/*
 * Carries the result of a DynamicViewHandler call: the payload to send and its type, whether the
 * view was removed, and an error code. Fields start at defaults (null payload, type 0, not
 * removed, shared no-error code), and each handler path sets only the fields it needs. Error
 * results carry only the code.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.omm.OMMData;

public class DynamicViewRequestData {

	private OMMData _payload;
	private short _payloadType;
	private boolean _isViewRemoved;
	
	DynamicViewRequestData() {
		
	}
	
	/**
	 * Results that never get setErrorCode report NO_ERROR_VALID_VIEW through this shared instance.
	 */
	private DynamicViewErrorCode errorCode = validViewCode;
	private final static DynamicViewErrorCode validViewCode = new DynamicViewErrorCode();
	
    public enum DynamicViewEnum {
    	NO_ERROR_VALID_VIEW,
    	INVALID_VIEW_TYPE,
    	VIEW_TYPE_MISMATCH,
    	OUT_OF_RANGE_VIEW,
    	VIEW_NOT_ADDED,
    	VIEW_ADDED,
    }
    
    public static class DynamicViewErrorCode 
	{
    	DynamicViewEnum code;
    	long viewType;
    	/**
    	 * Set only by the three-argument constructor, which the handler uses for
    	 * VIEW_TYPE_MISMATCH to hold the cached type; otherwise it stays 0.
    	 */
    	long lastViewType;
    	DynamicViewErrorCode() 
    	{
    		code = DynamicViewEnum.NO_ERROR_VALID_VIEW; //default constructor assumes no error and creates a validViewCode object
    	}

    	/**
    	 * For INVALID_VIEW_TYPE, viewType holds the rejected value.
    	 */
    	DynamicViewErrorCode(DynamicViewEnum code, long viewType) 
    	{
    		this.code = code;
    		this.viewType = viewType;
    	}
    	
    	DynamicViewErrorCode(DynamicViewEnum code, long viewType, long lastViewType) 
    	{
    		this.code = code;
    		this.viewType = viewType;
    		this.lastViewType = lastViewType;
    	}
    	
    	// returns the error of the view request, DynamicViewEnum.NO_ERROR_VALID_VIEW by default
    	DynamicViewEnum getCode() 
    	{
    		return code; 
    	}
    	
    	long getViewType() 
    	{
    		return viewType;
    	}
    	
    	long getLastViewType() 
    	{
    		return lastViewType;
    	}
    }
	
	OMMData getPayLoad() {
		return _payload;
	}
	
	short getPayLoadType() {
		return _payloadType;
	}
	
	boolean isViewRemoved() {
		return _isViewRemoved;
	}
	
	void setPayload(OMMData payload)
	{
		_payload = payload;
	}
	
	void setPayLoadType(short payloadType)
	{
		_payloadType = payloadType;
	}
	
	void setViewRemoved(boolean isViewRemoved)
	{
		_isViewRemoved = isViewRemoved;
	}
	
	/**
	 * Shortcut to the code, so callers can branch on the enum without reading the type values.
	 */
	public DynamicViewEnum getViewValidityEnum()
	{
		return errorCode.getCode();
	}
	
	public DynamicViewErrorCode getErrorCode()
	{
		return errorCode;
	}
	
	public void setErrorCode(DynamicViewErrorCode code)
	{
		errorCode = code;
	}	
}
