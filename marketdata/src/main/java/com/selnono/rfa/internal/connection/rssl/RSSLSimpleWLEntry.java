package com.selnono.rfa.internal.connection.rssl;

import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;

/**
 * An open request of a simple handler (dictionary, directory): the request, its stream and its
 * domain, and the request timer with the time the request was made.
 */
public class RSSLSimpleWLEntry
{
    OMMSubReqMsg _requestMsg;
    int _streamId;
    short _mmt;
    TimerCmd _timer;
    long _timestamp;

    RSSLSimpleWLEntry(OMMSubReqMsg requestMsg, int streamId)
    {
        _requestMsg = requestMsg;
        _streamId = streamId;
        _mmt = requestMsg.getMsgModelType();
    }

    OMMSubReqMsg getOMMReqMsg()
    {
        return _requestMsg;
    }

    /**
     * A reissue replaces the stored request; the stream stays the same.
     */
    void applyReissueMsg(OMMSubReqMsg reissueMsg)
    {
        _requestMsg = reissueMsg;
    }

    /**
     * Stops the request timer, so no timeout is reported for a closed request.
     */
    void close()
    {
        if (_timer != null && _timer.isActive())
            _timer.cancel();
    }
}
