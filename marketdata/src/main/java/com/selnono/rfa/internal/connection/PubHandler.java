/*
 * Base for publish handlers: it turns a failed publish submit into a PubErrorEventMsg carrying a
 * FAILURE status with the given text, and passes accepted client sessions on to the connection.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.event.PubErrorStatus;

public abstract class PubHandler extends PublishHandler {

    public PubHandler( ComponentName componentName, ConnectionImpl connection ) {
        super( componentName, connection );
    }

    @Override
    public ResponseMessage createPermFailureMessage(RequestMessage request, String text) {
        // The request must be a PubSubmitMsg or the casts throw ClassCastException; its pub ID is
        // copied into the error event.
        return new PubErrorEventMsg((PubSubmitMsg)request,
        		 ((PubSubmitMsg)request).getPubID(),
        		new PubErrorStatus(PubErrorStatus.FAILURE, PubErrorStatus.NONE, text));
    }

    public void processMarketDataManagedClientSessionPubSubmitMsg( RequestMessage requestMessage ) {
        // Nothing to do at this level
    }

    /**
     * Requires _connection to be a SessionPubConnection.
     */
    public void processActiveClientSessionMsg(ActiveClientSessionReqMsg msg) {
        ((SessionPubConnection)_connection).processSessionAccepted(msg);
    }
}
