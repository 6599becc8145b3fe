/*
 * Moves SapiClient callbacks onto a queue, so the wrapped client receives them on whichever thread
 * calls localDispatch. Data messages are enqueued as they arrive, while connect and disconnect
 * notices are built into SSLMsg objects with event class 5 and event types 17 and 18.
 * localDispatch dequeues one message and routes types 17 and 20 to processConnected, 18 and 21 to
 * processDisconnected, and all others to processDataReceived.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.internal.common.EventQueueExt;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;

public class SapiClientProxyQueue extends EventQueueExt implements SapiClient
{
  protected SapiClient _client;
  
  private static int QueueId=0;

  public SapiClientProxyQueue(SapiClient ssClient)
  {
    super("RFA Sapi Queue " + QueueId);
    _client = ssClient;
    ++QueueId;
  }


  protected int localDispatch(double timeout) throws DeactivatedException
  {
    // A missing queue, or an empty queue that is no longer active, is treated as shut down.
    if(_queue == null || (_queue.count() == 0 && !_active))
    {
      throw new DeactivatedException();
    }

    SSLMsg myEvent = (SSLMsg) dequeue(timeout);
    if (null != myEvent)
    {
      switch (myEvent.eventType)
      {
        // connected events
        case 17 :
        case 20 :
          _client.processConnected();
          break;
          
        // disconnected events
        case 18 :
        case 21 :
          _client.processDisconnected(myEvent.text);
          break;

        default :
         _client.processDataReceived(myEvent);
      }
    }

    if (myEvent != null)
      return _queue.count();
    else
      return -1;
  }


  public synchronized void processDataReceived(SSLMsg ssMessage)
  {
    enqueue(ssMessage);
  }

  public void processDisconnected(String text)
  {
    SSLMsg ssMessage = getSSLMsg();
    ssMessage.eventClass = 5;
    ssMessage.eventType = 18;
    ssMessage.text = text;
    enqueue(ssMessage);
  }

  public void processConnected()
  {
    SSLMsg ssMessage = getSSLMsg();
    ssMessage.eventClass = 5;
    ssMessage.eventType = 17;
    enqueue(ssMessage);
  }

  public SSLMsg getSSLMsg()
  {
    return SSLMsg.getSSLMsg(); 
  }
}
