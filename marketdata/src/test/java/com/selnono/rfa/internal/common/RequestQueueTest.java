/*
 * Checks how a request message reaches a RequestQueueClient. Through RequestEventQueueImpl, the
 * request waits until the queue is dispatched. Through RequestProcessor, it is handed over during
 * send. A message still sitting in a queue refuses a second send, while a processed one can be
 * sent again.
 */
package com.selnono.rfa.internal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;

public class RequestQueueTest
{
    private final List<RequestMessage> _processed = new ArrayList<RequestMessage>();

    private final RequestQueueClient _queueClient = new RequestQueueClient()
    {
        public void processRequestMessage(RequestMessage msg)
        {
            _processed.add(msg);
        }
    };

    private final Client _replyClient = new Client()
    {
        public void processEvent(Event event)
        {
        }
    };

    private static RequestMessage request()
    {
        // An empty anonymous subclass, so each call gives a new connect request with no extra
        // behaviour.
        return new RequestMessage(Message.CONNECT_REQ_MSG) { };
    }

    @Test
    public void requestReachesTheClientWhenTheQueueIsDispatched() throws Exception
    {
        RequestEventQueueImpl queue = new RequestEventQueueImpl("requests", _queueClient);
        RequestMessage msg = request();
        // Arguments after the queue: null, then the client that receives replies, then the
        // closure.
        msg.send(queue, null, _replyClient, "closure");
        // Sending only enqueues; the client sees nothing before dispatch.
        assertTrue(_processed.isEmpty());

        // A wait of 0 processes what is already queued, here the single request.
        queue.dispatch(0);
        assertEquals(1, _processed.size());
        assertSame(msg, _processed.get(0));
        // the events of the request go back to the sender
        assertSame(_replyClient, msg.client());
        queue.destroy();
    }

    @Test
    public void requestProcessorHandsTheRequestOnAtOnce()
    {
        RequestMessage msg = request();
        // No queue and no dispatch: the processor calls the client during send, so the count is 1
        // right after.
        msg.send(new RequestProcessor(_queueClient), null, null, null);
        assertEquals(1, _processed.size());
        // once processed, the same message may be sent again
        msg.send(new RequestProcessor(_queueClient), null, null, null);
        assertEquals(2, _processed.size());
    }

    @Test
    public void aQueuedRequestCannotBeSentAgain()
    {
        RequestEventQueueImpl queue = new RequestEventQueueImpl("requests", _queueClient);
        RequestMessage msg = request();
        msg.send(queue, null, null, null);
        try {
            // The first send left the message queued and undispatched, so the second must throw a
            // RuntimeException.
            msg.send(queue, null, null, null);
            fail("second send of a queued message");
        } catch (RuntimeException expected) {
        }
        queue.destroy();
    }
}
