package com.selnono.ssl.java;

import com.selnono.ssl.SSLMsg;

/**
 * One service of a ServiceTable, made from the first service message naming it.
 */
final class ServiceTableEntry
{
	String _serviceName;

	short _id;

	/**
	 * Any status state other than 1 (up) marks the service stale.
	 */
	boolean _stale;

	String _text;

	short _dataFormat;

	ServiceTableEntry(SSLMsg msg)
	{
		_serviceName = msg.serviceName;
		_id = msg.serviceId;
		_stale = (msg.statusState != 1);
		_text = msg.text;
		_dataFormat = msg.dataTypeFormat;
	}
}
