package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.PublishHandler;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.event.MarketDataItemStatus;

/**
 * One publication of an unmanaged publisher on a Sass 3 connection: the MarketDataUnmanagedItemPub
 * is published on its subject through the connection's service table, with the connection's group
 * id. Message types and reason codes are numbered as in TibConversions; permission data is sent
 * as the entitlement data of the publication.
 */
class Sass3Publication implements PubItem
{
	protected Sass3PubHandler _handler;
	protected PubSubmitMsg _requestMsg;

	public Sass3Publication(Sass3PubHandler handler, PubSubmitMsg requestMsg)
	{
		_handler = handler;
		_requestMsg = requestMsg;
	}

	public PublishHandler handler()
	{
		return _handler;
	}

	public PubRequestMessage requestMessage()
	{
		return _requestMsg;
	}

	public String getServiceName()
	{
		return NPartSubjectHandler.getServiceFromSubject(publication().getSubject());
	}

	public String getItemName()
	{
		return NPartSubjectHandler.getRicName(publication().getSubject(), false);
	}

	public void sendEntitledRequest()
	{
		Sass3Connection connection = (Sass3Connection)_handler.connection();
		MarketDataUnmanagedItemPub pub = publication();
		MarketDataItemStatus status = pub.getMarketDataItemStatus();
		boolean permissionData = (pub.getMarketDataMsgType() == MarketDataUnmanagedItemPub.PERMISSION_DATA);
		byte[] data = permissionData ? null : pub.getBuffer();
		byte[] lock = permissionData ? pub.getBuffer() : null;

		// reason code 6 (bad access) for a status without permission, else 0
		connection._tibServiceTable.Publish(tibMsgType(pub.getMarketDataMsgType()),
				(status != null && status.getStatusCode() == MarketDataItemStatus.NO_PERMISSION) ? 6 : 0,
				connection.makeSubject(pub.getSubject()),
				(status == null) ? "" : status.getStatusText(),
				connection.getGroupId(), 0,
				data, (data == null) ? 0 : data.length,
				lock, (lock == null) ? 0 : lock.length);
	}

	/**
	 * 0 data, 1 initial, 3 correction, 4 status, 5 rename, 6 closing; updates and permission data
	 * go as data.
	 */
	static int tibMsgType(MarketDataUnmanagedItemPub.MarketDataMsgType msgType)
	{
		if (msgType == MarketDataUnmanagedItemPub.IMAGE || msgType == MarketDataUnmanagedItemPub.UNSOLICITED_IMAGE)
			return 1;
		if (msgType == MarketDataUnmanagedItemPub.CORRECTION)
			return 3;
		if (msgType == MarketDataUnmanagedItemPub.STATUS)
			return 4;
		if (msgType == MarketDataUnmanagedItemPub.RENAME)
			return 5;
		if (msgType == MarketDataUnmanagedItemPub.CLOSING_RUN)
			return 6;
		return 0;
	}

	private MarketDataUnmanagedItemPub publication()
	{
		return (MarketDataUnmanagedItemPub)_requestMsg.getPublication();
	}
}
