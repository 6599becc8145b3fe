package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;

/**
 * Base for the handlers of outgoing publications and contributions of a connection. Each
 * submitted message becomes a PubItem, which is entitled by the connection when it checks
 * publication subjects, and sent directly otherwise.
 */
public abstract class PublishHandler
{
    protected ComponentName _componentName;
    protected ConnectionImpl _connection;

    public PublishHandler(ComponentName componentName, ConnectionImpl connection)
    {
        _componentName = componentName;
        _connection = connection;
    }

    public ConnectionImpl connection()
    {
        return _connection;
    }

    /**
     * Creates the item of the request and sends it, through the connection's entitlement check
     * when the connection entitles publication subjects. The flag is handed on to that check.
     */
    public void processSubmitMsg(PubRequestMessage requestMsg, boolean isUpdating)
    {
        PubItem item = createPubItem(requestMsg);
        if (_connection.isPubSubjectEntitled())
            _connection.entitlePubMessage(this, requestMsg, item, isUpdating);
        else
            item.sendEntitledRequest();
    }

    /**
     * Called when the item failed its entitlement check, before the failure message is sent.
     * Handlers that keep items waiting for a reply drop the item here; the base keeps nothing.
     */
    public void handlePermFailureMessage(PubItem item)
    {
    }

    public abstract PubItem createPubItem(RequestMessage requestMsg);

    public abstract ResponseMessage createPermFailureMessage(RequestMessage request, String text);
}
