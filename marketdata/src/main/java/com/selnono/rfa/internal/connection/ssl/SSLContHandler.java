/*
 * Sends market data contributions and unmanaged publications over an SSL connection and matches
 * the replies that come back. createPubItem and processPublishMsg queue a new item on
 * _pendingContributions. sendContribution or sendPublishContribution then posts an SSL message
 * tagged with the item's publication ID and starts that item's timeout timer. processDataReceived
 * finds the pending item whose publication ID, item name and network service name all match the
 * reply, removes it and hands it the status. Timeouts, permanent failures, post failures and
 * cleanup also remove items from the same list, so an item has to be queued before its send call
 * for those paths to find it.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.md.MDContHandler;
import com.selnono.rfa.internal.connection.md.MDContribItem;
import com.selnono.rfa.internal.session.md.ContReplyEventMsg;
import com.selnono.rfa.internal.session.md.ContSubmitMsg;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.MarketDataItemCont;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;
import com.selnono.rfa.session.event.PubErrorStatus;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
 * Handles Market Data Item Cont SSL request messages.
 */
public class SSLContHandler extends MDContHandler
{
    /**
     * Contributions awaiting a reply, in the order they were queued; the first entry is treated as
     * the oldest outstanding request when replies are screened in processDataReceived.
     */
    List<MDContribItem> _pendingContributions = new LinkedList<MDContribItem>();
    
	public SSLContHandler(ComponentName cName, SSLConnection c)
	{
		super(cName, c);
	}
	
	public void cleanup()
	{
		super.cleanup();
		_pendingContributions.clear();
	}
	
	/**
	 * Wraps the submit message in an MDContribItem and queues it as pending, marking the handler
	 * initialized on first use; the request must be a ContSubmitMsg or the cast throws
	 * ClassCastException.
	 */
	public PubItem createPubItem(RequestMessage rm)
	{
		if (!_initialized)
			 _initialized = true;
		
		MDContribItem mdci = new MDContribItem(this, (ContSubmitMsg)rm);
		_pendingContributions.add(mdci);
		return mdci;
	}

	/** 
	 * Processes a MarketDataItemCont SSL reply and hands it to the
	 * matching pending contribution.
	 */
	protected void processDataReceived(SSLMsg msg)
	{			
		MDContribItem mdci;
		
		// check if a request response has timed out. If it has, do not attempt
		// to process it any further.
		if (_pendingContributions.size() > 0)
		{
			// A reply whose request ID is lower than the oldest pending publication ID belongs to
			// an item that is no longer queued. For example, if the head ID is 10, a reply with ID
			// 7 is dropped here.
			mdci = _pendingContributions.get(0);
			int rid = msg.requestId;;			
			if (rid < mdci.requestMessage().getPubID())
				return;
		}
			
		Iterator iter = _pendingContributions.iterator();
		while (iter.hasNext())
		{
			mdci = (MDContribItem)iter.next();					

			// The item's service name is mapped to its network name before comparing, because
			// outgoing messages carry the network name (see sendContribution).
			String svcName = _connection.getNetworkServiceName(mdci.getServiceName());
			if (mdci.requestMessage().getPubID() == msg.requestId &&
					mdci.getItemName().equals(msg.itemName) && 
					svcName.equals(msg.serviceName))
			{	
				// Removing through the list rather than the iterator works only because the loop
				// breaks right after this. Continuing to iterate would throw
				// ConcurrentModificationException.
				_pendingContributions.remove(mdci);
				
				// buf stays null when the reply carries no text, and the item then receives null
				// as its text.
				byte[] buf = null;
				if (msg.text != null)
					try
	        {
						// ISO-8859-1 maps each char to one byte; the platform default charset is
						// used only if that encoding is unavailable.
						buf = msg.text.getBytes("ISO-8859-1");
					}
	        catch (UnsupportedEncodingException e)
	        {
	        	buf = msg.text.getBytes();
	        }
				
				// 13: insert ack
				if (msg.eventType == 13)
					mdci.processContributionResponse(0, buf);
				else
					mdci.processContributionResponse(msg.statusCode, buf);					
				
				break;
			}			
		}
	}
	
	/**
	 * Drops the item after a permanent failure so that later replies with its ID find no match; an
	 * item that is not in the list is simply not removed.
	 */
	public void handlePermFailureMessage(PubItem item)
	{
		_pendingContributions.remove(item);
	}
	
	/**
	 * Called by the item's timer callback when no reply arrived within _timeout ms (see
	 * SSLPublishContributeItem.run).
	 */
	public void processContTimeout(MDContribItem mdci)
	{		
		_pendingContributions.remove(mdci);
	}
	
	/**
	 * Builds one SSL message from the contribution's network service name, item name, publication
	 * ID and buffer, posts it, and only then schedules the item on the timer queue for _timeout
	 * ms. The publication ID is narrowed to int, and replies are matched against that value. If
	 * posting fails, the item is dequeued and a NAK reply event with the exception text is
	 * dispatched instead, and no timer is started.
	 */
	public void sendContribution(MDContribItem mdci)
	{
		ContSubmitMsg csm = (ContSubmitMsg)mdci.requestMessage();
		MarketDataItemCont mdic = csm.getContribution();
		SSLConnection conn = (SSLConnection)connection();
		try 
		{
			SSLMsg contMsg = conn._sapi.getSSLMsg();
			contMsg.serviceName = _connection.getNetworkServiceName(mdic.getServiceName());
			contMsg.itemName = mdic.getItemName();
			contMsg.requestId = (int)csm.getPubID();
			contMsg.eventType = 36;
			contMsg.setData(mdic.getBuffer());
			
			conn._sapi.postMsg(contMsg);
			
			mdci.setTimerTask(_timerQueue.schedule(mdci, _timeout));
		} catch (SapiException e) {
			_pendingContributions.remove(mdci);
			conn.dispatch(new ContReplyEventMsg(csm, csm.getPubID(), 
					new MarketDataItemContReplyStatus(MarketDataItemContReplyStatus.NAK, 
							MarketDataItemContReplyStatus.NONE, e.toString() + ": " + e.getMessage())));
	  }
	}
	
	/**
	 * Queues the publication as pending before anything is sent. It is then either routed through
	 * the connection's entitlement check or sent at once through sendEntitledRequest.
	 */
	public void processPublishMsg(PubRequestMessage pubReq, boolean subSessionContBehavior)
  {
    if (!_initialized)
      _initialized = true;
      
    SSLPublishContributeItem pci = new SSLPublishContributeItem(this, (PubSubmitMsg)pubReq); 
    _pendingContributions.add(pci);
    
    if (_connection.isPubSubjectEntitled())
    {
      // check the entitlement before sending
      _connection.entitlePubMessage(this, pubReq, pci, subSessionContBehavior);
    }
    else
    {
      // no entitlement check - send it directly
      pci.sendEntitledRequest();
    }
  }	    
	  
  /**
   * Works like sendContribution for unmanaged publications, except that the service and item names
   * come from the item's parsed subject. A post failure produces a FAILURE publication error event
   * rather than a NAK.
   */
  public void sendPublishContribution(SSLPublishContributeItem pci)
  {
    PubSubmitMsg psm = (PubSubmitMsg)pci.requestMessage(); 
    MarketDataUnmanagedItemPub unmanagedPub = (MarketDataUnmanagedItemPub)psm.getPublication();
    SSLConnection conn = (SSLConnection)connection();
    try 
    {
      SSLMsg contMsg = conn._sapi.getSSLMsg();
      contMsg.serviceName = _connection.getNetworkServiceName(pci.getServiceName());
      contMsg.itemName = pci.getItemName();
      contMsg.requestId = (int)psm.getPubID();
      contMsg.eventType = 36;
      contMsg.setData(unmanagedPub.getBuffer());
      
      conn._sapi.postMsg(contMsg);
      
      pci.setTimerTask(_timerQueue.schedule(pci, _timeout));
    } 
    catch (SapiException e) 
    {
      _pendingContributions.remove(pci);
      conn.dispatch(new PubErrorEventMsg(psm, psm.getPubID(),
          new PubErrorStatus(PubErrorStatus.FAILURE, PubErrorStatus.NONE, e.toString() + ": " + e.getMessage())));
    }
  }

	protected void readConfiguration()
	{
		// Reads the reply timeout in milliseconds from the connection configuration. For example,
		// a configured value of 250, zero or a negative value becomes 1000.
		_timeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, SSLConnectionConfigKeys.marketDataItemContTimeout);
		// minimum is 1 second
		if (_timeout < 1000)
			_timeout = 1000;
	}
	
	/** 
	 * Prints out detail about a received contribution status message.
	 */
	protected void dumpReply(SSLMsg msg)
	{
		// Insert acks are printed without reading the text. Every other reply is reported as a NAK
		// by its status code.
		if (msg.eventType == 13)
		{
			System.out.println("SSL.ET_INSERT_ACK");
			return;
		}
		
		byte[] buf = null;
		if (msg.text != null)
			try
      {
				buf = msg.text.getBytes("ISO-8859-1");
			}
      catch (UnsupportedEncodingException e)
      {
      	buf = msg.text.getBytes();
      }
		
		String text = null;
		if (buf != null)
			text = new String(buf, 0, 0, buf.length);;
				
		// Status codes 1 to 7 print a named reason; any other code prints the raw number.
		switch (msg.statusCode)
		{
		case 1:
			System.out.println("SSL.ET_INSERT_NACK ( NO_PERMISSION )");
			break;
		case 2:
			System.out.println("SSL.ET_INSERT_NACK ( DENIED_BY_SOURCE )");
			break;
		case 3:
			System.out.println("SSL.ET_INSERT_NACK ( SOURCE_DOWN )");
			break;
		case 4:
			System.out.println("SSL.ET_INSERT_NACK ( SOURCE_UNKNOWN )");
			break;
		case 5:
			System.out.println("SSL.ET_INSERT_NACK ( NO_RESOURCES )");
			break;
		case 6:
			System.out.println("SSL.ET_INSERT_NACK ( NO_RESPONSE )");
			break;
		case 7:
			System.out.println("SSL.ET_INSERT_NACK ( GATEWAY_DOWN )");
			break;
		default:
			System.out.println("SSL.ET_INSERT_NACK; Status Code = " + msg.statusCode);		
		}		
	}	
}
