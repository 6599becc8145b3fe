/*
 * An event queue that counts every enqueued message and, every traceMessageRate seconds, logs the
 * running total and the enqueue rate through the given logger and message key.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.internal.logging.Logger;

public class RateEventQueue extends EventQueueImpl
{
	protected Logger.MessageKey _messageKey;
	protected Logger.LoggerInstance _loggerInstance;
    protected MessageStatHandler _messageStatHandler;
	
    public RateEventQueue(String name, int traceMessageRate, Logger.LoggerInstance loggerInstance, Logger.MessageKey messageKey)
    {
        super(name);
        _messageKey = messageKey;
        _loggerInstance = loggerInstance;

        String[] types = { "enqueued messages" };
        _messageStatHandler = new MessageStatHandler(types, true, traceMessageRate, new MessageStatHandlerClient());
    }

	public void enqueue( Message msg )
	{
	    // Counting happens before the message is queued, under index 0, which matches the single
	    // name in the types array.
	    _messageStatHandler.processMessage(0);
	    super.enqueue(msg);
	}

    protected class MessageStatHandlerClient
        implements
            MessageStatHandler.Client
    {
        public void processRateMessage(String msg)
        {
            // The queue name comes first, so lines from several queues can be told apart.
            Logger.log(_loggerInstance, _messageKey, "Statistics for " + _name + ": " + msg);
        }
    }
}
