package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;

/**
 * Tells a client of the entitlement system that the permissions of a principal changed and its
 * items must be checked again.
 */
public class RepermissionMsg extends ResponseMessage {

    public RepermissionMsg(StandardPrincipalIdentity principal, InterestSpecOpenReqMsg client) {
        super(0, Message.REPERMISSION_MSG, client);
        _handleInt = client.getHandle();
    }
}
