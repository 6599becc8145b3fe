package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;

/**
 * Receiver of the publish requests a PubESHWaiter held back: they are sent once their stream is
 * ready, or failed when the wait times out.
 */
public interface PubESHWaiterClient
{
    public void send(PubRequestMessage msg);

    public void sendErrorMsg(PubRequestMessage msg, Status.StatusCode statusCode, String text);
}
