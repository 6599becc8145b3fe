/*
 * Builds the event that reports a principal's entitlement login state to a client, sent back
 * through the registering InterestSpecOpenReqMsg and tagged with that request's handle.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.session.event.EntitlementsAuthenticationEvent;
import com.selnono.rfa.session.event.EntitlementsAuthenticationStatus;

/**
 * Entitlement login state of a principal, sent to a client registered with the entitlement
 * system.
 */
public class EntitlementsAuthenticationEventMsg extends ResponseMessage
    implements EntitlementsAuthenticationEvent {

    protected EntitlementsAuthenticationStatus _status;

    public EntitlementsAuthenticationEventMsg(StandardPrincipalIdentity principal,
            EntitlementsAuthenticationStatus status, InterestSpecOpenReqMsg client) {
        // The registering request is passed as the event's request, so the event travels back
        // along that request's call stack to its client.
        super(112, Message.ENTITLEMENTS_AUTHENTICATION_EVENT_MSG, client);
        // Copying the request's handle ties the event to the registration it answers.
        _handleInt = client.getHandle();
        _status = status;
    }

    public EntitlementsAuthenticationStatus getStatus() {
        return _status;
    }
}
