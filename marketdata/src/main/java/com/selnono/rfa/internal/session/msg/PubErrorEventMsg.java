package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.session.Publication;
import com.selnono.rfa.session.event.PubErrorEvent;
import com.selnono.rfa.session.event.PubErrorStatus;

/**
 * Reports a problem with an outgoing publication. It is built either from the register request or
 * from a single submit request.
 */
public class PubErrorEventMsg extends ResponseMessage implements PubErrorEvent {

    protected long _pubId;
    protected PubErrorStatus _status;
    protected Publication _publication;

    /**
     *
     * Create the PubErrorEventMsg
     *
     * @param registerRequestMsg
     *            original request that triggered the Event.
     * @param pubId
     *            The ID of the outgoing publication that encountered a problem.
     * @param publication
     *            Publication that encountered the error.
     * @param status
     *            A <code>PubErrorStatus</code> code indicating the nature of
     *            the problem
     */
    public PubErrorEventMsg(InterestSpecOpenReqMsg registerRequestMsg,
            long pubId, Publication publication, PubErrorStatus status) {
        super(Event.PUB_ERROR_EVENT, Message.PUB_ERROR_EVENT_MSG, registerRequestMsg);

        _pubId = pubId;
        _publication = publication;
        _status = status;
        // Only this constructor sets _handleInt. The cast requires the register request's handle
        // to be a HandleInt.
        _handleInt = registerRequestMsg.getHandle();
    }

    /**
     *
     * Create the PubErrorEventMsg
     *
     * @param submitRequestMsg
     *            submit request that initiated the Event
     * @param pubId
     *            The ID of the outgoing publication that encountered a problem.
     * @param status
     *            A <code>PubErrorStatus</code> code indicating the nature of
     *            the problem
     */
    public PubErrorEventMsg(PubSubmitMsg submitRequestMsg, long pubId,
            PubErrorStatus status) {
        // The publication comes from the submit message itself. This constructor does not assign
        // _handleInt.
        super(Event.PUB_ERROR_EVENT, Message.PUB_ERROR_EVENT_MSG, submitRequestMsg);

        _pubId = pubId;
        _status = status;
        _publication = submitRequestMsg.getPublication();
    }

    /**
     *
     * Method to get the ID of the outgoing publication that encountered a
     * problem.
     *
     * @return long
     *
     */
    @Override
    public long getPubID() {
        return _pubId;
    }

    /**
     *
     * Method to get the Publication that encountered a problem.
     *
     * @return Publication
     *
     */
    @Override
    public Publication getPublication() {
        return _publication;
    }

    /**
     *
     * Method to get the status describing the problem.
     *
     * @return PubErrorStatus
     *
     */
    @Override
    public PubErrorStatus getStatus() {
        return _status;
    }

    /**
     * always returns 0
     */
    @Override
    public long getClientSessionID() {
        return 0;
    }
 
    /**
     *
     * String representation of this <code>PubErrorEvent</code> for debugging.
     *
     * @return The String representation of this <code>PubErrorEvent</code>.
     *
     */
    @Override
    public String toString() {
        String msg = EnumToString.toString((Event) this);
        msg += ", pubId = " + _pubId;
        // A null status makes toString throw. The publication is not included in the output.
        msg += ", PubErrorStatus = " + _status.toString();
        return msg;
    }

}
