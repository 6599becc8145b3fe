package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.omm.OMMItemGroup;

/**
 * Tells the client of a connection's status that a service on the connection uses an item group,
 * or that an item group was merged into another one.
 */
public class OMMItemGroupDiscoveryMsg extends ResponseMessage
{
	public ConnectionImpl _connection;
	public String _serviceName;
	public OMMItemGroup _itemGroup;
	/** The group that _itemGroup was merged into, or null when _itemGroup is new. */
	public OMMItemGroup _mergedToGroup;

	public OMMItemGroupDiscoveryMsg(ConnectionStatusOpenReqMsg reqMsg, ConnectionImpl connection,
			String serviceName, OMMItemGroup itemGroup, OMMItemGroup mergedToGroup)
	{
		super(0, Message.OMM_ITEM_GROUP_DISCOVERY_MSG, reqMsg);
		_connection = connection;
		_serviceName = serviceName;
		_itemGroup = itemGroup;
		_mergedToGroup = mergedToGroup;
	}

	public String toString()
	{
		return super.toString() + "/" + _serviceName;
	}
}
