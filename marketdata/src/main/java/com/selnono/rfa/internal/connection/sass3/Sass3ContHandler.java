/*
 * Routes contribution requests to the service table held by the Sass3Connection. createPubItem
 * wraps each request in an MDContribItem and, on first use, registers this handler as the table's
 * contribution callback. sendContribution then takes one of two paths. For TIC services it
 * publishes and dispatches an ACK at once. For other services it contributes with the item as
 * client data and schedules a timeout task. Replies and failures come back through the callback
 * methods, which cast that client data back to the item and hand the result to it.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDContHandler;
import com.selnono.rfa.internal.connection.md.MDContribItem;
import com.selnono.rfa.internal.connection.md.MDServiceInfo;
import com.selnono.rfa.internal.session.md.ContReplyEventMsg;
import com.selnono.rfa.internal.session.md.ContSubmitMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.MarketDataItemCont;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;
import com.selnono.sass3j.ContributionClient;

public class Sass3ContHandler extends MDContHandler implements ContributionClient
{
	public Sass3ContHandler(ComponentName ncn,
	                       Sass3Connection c)
	{
		super(ncn, c);
	}

	public PubItem createPubItem(RequestMessage requestMsg)
	{
        // Registration is lazy: it happens when the first item is created, and _initialized keeps
        // it to one registration per handler.
        if (!_initialized)
        {
            ((Sass3Connection)_connection)._tibServiceTable.setContributionClient(this);
            _initialized = true;
        }
        
        return new MDContribItem(this, (ContSubmitMsg) requestMsg);
    }

	/**
	 * Implementation of ContributionClient.
	 **/
	public void processContributionFailure(String error,
                                           Object clientData)
	{
        ((MDContribItem)clientData).processContributionFailure(error);
    }

	/**
	 * Implementation of ContributionClient.
	 **/
   	public void processContributionResponse(int state,
                                            byte[] msg,
                                            Object clientData)
	{
        ((MDContribItem)clientData).processContributionResponse(state, msg);
    }

	/**
	 * From <i>class MDContHandler</i>.
	 **/
	public void sendContribution(MDContribItem item)
	{
		ContSubmitMsg reqMsg = (ContSubmitMsg)item.requestMessage();
		MarketDataItemCont cntItem = reqMsg.getContribution();

		MDServiceInfo.InfrastructureType infraType =
            ((MDConnectionImpl)this.connection()).getInfrastructureType(cntItem.getServiceName());

		// The same converted subject name is used by both the publish path and the contribute
		// path.
		String itemName = ((MDConnectionImpl)_connection).makeSubject(cntItem.getSubject());
		if (infraType == MDServiceInfo.TIC)
		{
			// TIC contributions are published and acknowledged immediately.
 			((Sass3Connection)this.connection())._tibServiceTable.Publish(0,0,
                    itemName, "",0, 0,
                    cntItem.getBuffer(), (cntItem.getBuffer() == null) ? 0 : cntItem.getBuffer().length,
                    null, 0);

			// AUTO_ACK is formatted with no arguments. The ACK does not wait for a reply, because
			// Publish is given no item to call back.
			Object args[] = new Object[0];
			String auxStr = ConnectionKeys.AUTO_ACK.format(args);
			ContReplyEventMsg msgForUser = new ContReplyEventMsg
                (reqMsg, reqMsg.getPubID(),
                 new MarketDataItemContReplyStatus
                     (MarketDataItemContReplyStatus.ACK,
                      MarketDataItemContReplyStatus.NONE,
                      auxStr));

			this.connection().dispatch(msgForUser);
		}
		else
		{
			((Sass3Connection)this.connection())._tibServiceTable.Contribute
                (itemName, cntItem.getBuffer(), (cntItem.getBuffer() == null)? 0 :cntItem.getBuffer().length,
                 item);

			// Only the contribute path schedules a timeout, with the item itself as the scheduled
			// task; the item keeps the returned task handle.
			item.setTimerTask(_timerQueue.schedule(item, _timeout));
		}
	}

	/**
	 * From <i>class MDContHandler</i>.
	 **/
	protected void readConfiguration()
	{
		_timeout = ContextImpl.configDb().variable
            (_componentName, ComponentPath.CONNECTIONS,
			 Sass3ConnectionConfigKeys.marketDataItemContTimeout);

		// Configured values below 1000 are raised to 1000, so a setting of 250 gives a timeout of
		// 1000 and a setting of 5000 is kept as is.
		if (_timeout < 1000)  {
			_timeout = 1000;
		}
	}
}
