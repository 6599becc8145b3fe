/*
 * Tracks one unmanaged publication sent as an SSL contribution, splitting its subject into the
 * service and item names that SSLContHandler uses both to post it and to match replies.
 * sendEntitledRequest triggers the post. processContributionResponse and the timer callback run
 * share the _receivedResponse flag under the object's lock, so only whichever arrives first acts.
 * Only status codes 1 and 2 produce a publication error event for the client.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.rfa.internal.connection.md.MDContribItem;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.event.PubErrorStatus;

/**
 * Publish item contributed through the SSLContHandler class.
 */
class SSLPublishContributeItem extends MDContribItem
{
  protected PubSubmitMsg _requestMsg;
  protected SSLContHandler _contHandler;
  protected String _NPart_svcName;
  protected String _NPart_itemName;
  
  public SSLPublishContributeItem(SSLContHandler handler, PubSubmitMsg requestMsg)
  {
    _requestMsg = requestMsg;
    _handler = handler;
    _contHandler = handler;
    
    MarketDataUnmanagedItemPub pub = (MarketDataUnmanagedItemPub)_requestMsg.getPublication();
    // The names are parsed once here, and getServiceName and getItemName return them for both
    // sending and reply matching.
    _NPart_svcName = NPartSubjectHandler.getServiceFromSubject(pub.getSubject());
    _NPart_itemName = NPartSubjectHandler.getRicName(pub.getSubject(), false);
  }

  public PubRequestMessage requestMessage()
  {
    return _requestMsg;
  }

  public String getServiceName()
  {    
    return _NPart_svcName;
  }

  public String getItemName()
  {
    return _NPart_itemName;
  }
  
  public void sendEntitledRequest()
  {
    _contHandler.sendPublishContribution(this);
  }

  synchronized public void processContributionResponse(int statusCode, byte[] text)
  {
    // A duplicate reply, or one that arrives after the timeout, is ignored.
    if (_receivedResponse)
      return;
    
    _receivedResponse = true;
    // The timer is cancelled so that run cannot also act on this item.
    _timerTask.cancel();

    if (statusCode == 0) // no error
    {
      return;
    }

    // otherwise, send an error to the client
    String errorInfo; 
    
    switch(statusCode)
    {
      case 1:
        errorInfo = "ACCESS_DENIED";
        break;

      case 2: 
      	errorInfo = "DENIED_BY_SOURCE";
        break;
        
      default:
        return;  // other status codes are not reported to the client
    }

    // Reply text, when present, is put before the reason. For example, text "no access" with code
    // 1 gives "no access; ACCESS_DENIED".
    if (text == null)
      errorInfo = errorInfo;
    else
      errorInfo = new String(text, 0, 0, text.length) + "; " + errorInfo;
        
    // send an error to the client
    
    PubErrorEventMsg pubErrorEvent = new PubErrorEventMsg(_requestMsg, 
        _requestMsg.getPubID(), 
        new PubErrorStatus(PubErrorStatus.FAILURE, PubErrorStatus.NO_PERMISSION, errorInfo));
    // Both reported codes are sent as FAILURE with NO_PERMISSION as the detail status.
    _handler.connection().dispatch(pubErrorEvent);
  }
  
  /**
   * Timer callback: marks the item answered so a late reply is dropped, then has the handler
   * remove it from the pending list. No event is sent to the client here.
   */
  synchronized public void run()
  {
    if (_receivedResponse)
      return; // response already received, drop out here
    
    _receivedResponse = true;
    _handler.processContTimeout(this);
  }

}
