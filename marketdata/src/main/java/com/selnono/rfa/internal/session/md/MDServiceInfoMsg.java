/*
 * Service-information message that pairs the connection a service was reported on with that
 * service's ServiceInfo. The name and up/down state are read live from the ServiceInfo, and the
 * service ID is a fixed -1 rather than a looked-up value.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;

public class MDServiceInfoMsg extends ServiceInfoMsg
{
	protected ServiceInfo _serviceInfo;
	protected ConnectionImpl _connection;
	
	public MDServiceInfoMsg(int msgType, ConnectionStatusOpenReqMsg reqMsg, ConnectionImpl conn, ServiceInfo serviceInfo)
	{
		super(msgType, reqMsg);
		_serviceInfo = serviceInfo;
		_connection = conn;
	}	
	
	public String getName()
	{
		return _serviceInfo.name();
	}
	
	public ServiceInfo getServiceInfo()
	{
		return _serviceInfo;
	}
	
	public ConnectionImpl getConnection()
	{
		return _connection;
	}
	
	public String toString()
	{
		   // Starts from the generic message description and appends the ServiceInfo text after a
		   // comma.
		   StringBuilder buf = new StringBuilder(EnumToString.toString((Message)this));
		   buf.append(", ");
		   buf.append(_serviceInfo.toString());
		   return buf.toString();
	}
	
	public boolean isServiceUp()
	{
		return _serviceInfo.isServiceUp();
	}	
	
	public int getServiceID()
	{
		return -1;
	}
}
