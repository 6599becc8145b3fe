package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.session.msg.PubRequestMessage;

/**
 * One publication or contribution on its way to the network. It is sent by
 * sendEntitledRequest once any entitlement check has passed.
 */
public interface PubItem
{
    public PublishHandler handler();

    public PubRequestMessage requestMessage();

    public void sendEntitledRequest();

    public String getServiceName();

    public String getItemName();
}
