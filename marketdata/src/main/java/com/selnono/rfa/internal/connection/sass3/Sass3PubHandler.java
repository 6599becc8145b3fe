/*
 * Creates Sass3Publication items for publish requests. It also turns publication failures reported
 * by the service table into a permission-failure response dispatched on the connection.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.sass3j.PublicationClient;

public class Sass3PubHandler extends PubHandler implements PublicationClient
{

    public Sass3PubHandler(ComponentName ncn, Sass3Connection c)
    {
        super(ncn, c);
    }

	public PubItem createPubItem(RequestMessage requestMsg)
	{
		return new Sass3Publication(this, (PubSubmitMsg)requestMsg);
	}
	
    public void processPublicationFailure(String error)
    {
        // The callback carries only error text and no request or item, so null is passed as the
        // first argument.
        ResponseMessage msg = createPermFailureMessage(null, error);
        _connection.dispatch(msg);
    }
}
