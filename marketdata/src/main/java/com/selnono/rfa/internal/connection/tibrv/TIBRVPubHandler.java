/*
 * Supplies the publish handler for TIBRVConnection by turning each request into a
 * TIBRVPublication. The request is cast to PubSubmitMsg, so any other message type fails with
 * ClassCastException.
 */
package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;

public class TIBRVPubHandler extends PubHandler {

	public TIBRVPubHandler(ComponentName componentName, TIBRVConnection connection) {
		super(componentName, connection);
	}
	
	@Override
	public PubItem createPubItem(RequestMessage requestMsg) {
		return new TIBRVPublication(this, (PubSubmitMsg)requestMsg);
	}
}
