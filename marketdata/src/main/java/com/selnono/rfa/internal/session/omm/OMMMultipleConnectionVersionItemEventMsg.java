package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.omm.OMMMsg;

/**
 * Item event message when multiple connection version error is encountered
 */
public class OMMMultipleConnectionVersionItemEventMsg extends OMMItemEventMsg{
    ConnectionImpl _connection;
    String _reason;
    
    public OMMMultipleConnectionVersionItemEventMsg(OMMSubReqMsg subReqMsg, ConnectionImpl conn, boolean needSolicitedCount, OMMMsg msg, String reason){
        // The connection and reason are kept only here; the superclass gets the fixed code 6104
        // with the request and message.
        super( Message.OMM_MULTIPLE_CONNECTION_VERSION_RESP_MSG, subReqMsg, needSolicitedCount, msg, true );
        this._connection = conn;
        this._reason = reason;
    }
    
    /**
     * Returns the reason string of the event
     */
    public String getReason()
    { return _reason; }
}
