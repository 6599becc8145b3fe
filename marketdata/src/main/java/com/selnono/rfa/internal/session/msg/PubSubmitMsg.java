/*
 * Carries a Publication alongside the message type and submitting principal, which
 * PubRequestMessage's constructor stores; getPublication returns the same reference that was
 * passed in.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.session.Publication;

/**
 * Submits a publication to the connections that publish it.
 */
public class PubSubmitMsg extends PubRequestMessage {

    protected Publication _publication;

    /**
     * msgType is passed through unchanged, so the caller picks which submit message type this is.
     */
    public PubSubmitMsg(int msgType, Publication publication, StandardPrincipalIdentity principal) {
        super(msgType, principal);
        _publication = publication;
    }

    public Publication getPublication() {
        return _publication;
    }
}
