/*
 * Holds the per-request state of one provider request stream: stream id, item name and name type,
 * service id, domain type, item group and several flags. Most fields are package-visible, so code
 * in this package can read them directly as well as through the accessors.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.rfa.omm.OMMItemGroup;

public class RSSLRequestToken extends RSSLClientSessionToken {
	/**
	 * The id is stored as a long, but getStreamId narrows it to int, so a value above
	 * Integer.MAX_VALUE comes back changed; for example, 2147483648 reads as -2147483648.
	 */
	long 					_streamId;
	OMMItemGroup			_itemGroup;
	/**
	 * Starts false, so isActive reports false until setActive is called.
	 */
	boolean					_active;
	boolean 				_isInstantiated;
	boolean					_isStreaming;
	boolean					_isOpen;
	boolean					_attribInfoInUpdates;
	private int				_serviceId;
	String					_itemName;
	short					_nameType;
	short					_domainType;
	
	public RSSLRequestToken() {	
	}
	
	public boolean is_isInstantiated() {
		return _isInstantiated;
	}

	public void setIsInstantiated(boolean instantiated) {
		_isInstantiated = instantiated;
	}

	public void setStreaming(boolean streaming) {
		_isStreaming = streaming;
	}
	
	public void setIsOpen(boolean open) {
		_isOpen = open;
	}
	
	public boolean isOpen() {
		return _isOpen;
	}

	public boolean isStreaming() {
		return _isStreaming;
	}
	
	public void setStreamId(long streamId) {
		_streamId = streamId;
	}

	public int getStreamId() {
		return (int)_streamId;
	}

	public void setItemName(String itemName) {
		_itemName = itemName;
	}
	
	public String getItemName() {
		return _itemName;
	}
	
	public void setNameType(short nameType) {
		_nameType = nameType;
	}
	
	public short getNameType() {
		return _nameType;
	}
	
	public void setAttribInfoInUpdates(boolean attribInfoInUpdates) {
		_attribInfoInUpdates = attribInfoInUpdates;
	}

	public boolean getAttribInfoInUpdates() {
		return _attribInfoInUpdates;
	}
	
	public void setServiceId(int serviceId) {
		_serviceId = serviceId;
	}

	public int getServiceId() {
		return _serviceId;
	}
	
	public void setItemGroup(OMMItemGroup group) {
		_itemGroup = group;
	}

	public OMMItemGroup getItemGroup() {
		return _itemGroup;
	}
	
	@Override
	public boolean isActive()
	{
		return _active;
	}
	public void setInactive()
	{
		_active = false;
	}
	public void setActive()
	{
		_active = true;
	}

	public void setDomainType(short domainType) {
		_domainType = domainType;
	}

	public short getDomainType() {
		return _domainType;
	}
}
