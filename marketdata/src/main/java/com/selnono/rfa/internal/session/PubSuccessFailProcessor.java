package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;

/** 
 * PubSuccessFailProcessor supplies interface methods to handle
 * Success and Failure Responses.
 */
public interface PubSuccessFailProcessor
{
    /** Tells whether the handle's client wants publisher response messages.*/
    public boolean wantsPubRespMsgs(HandleInt handle);
    
    /** Process the response messages to publisher client during error.
    @param reqMsg
    @param status
    @param statusText
    @param openReq
    @param wantsCmdErrorEvent */
    public void sendPubRespMsg(PubRequestMessage reqMsg, Status.StatusCode status, 
                               String statusText, InterestSpecOpenReqMsg openReq, boolean wantsCmdErrorEvent);
    
    /** Process the response messages to publisher client.
     @param responseMsg
     @param openReq */
     public void sendPubRespMsg(ResponseMessage responseMsg, InterestSpecOpenReqMsg openReq);
}
