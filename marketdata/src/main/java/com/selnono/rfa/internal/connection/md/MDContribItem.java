package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.PublishHandler;
import com.selnono.rfa.internal.session.md.ContReplyEventMsg;
import com.selnono.rfa.internal.session.md.ContSubmitMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.MarketDataItemCont;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;

import java.util.TimerTask;

/**
 * One contribution waiting for its reply. The reply, a failure or the timeout (run(), scheduled
 * by the handler when the contribution is sent) is turned into a contribution reply event for the
 * client; whichever comes first wins.
 */
public class MDContribItem implements PubItem, Runnable
{
    protected MDContHandler _handler;
    protected ContSubmitMsg _requestMsg;
    protected TimerTask _timerTask;
    protected boolean _receivedResponse = false;

    protected MDContribItem()
    {
    }

    public MDContribItem(MDContHandler handler, ContSubmitMsg requestMsg)
    {
        _handler = handler;
        _requestMsg = requestMsg;
    }

    public PublishHandler handler()
    {
        return _handler;
    }

    public PubRequestMessage requestMessage()
    {
        return _requestMsg;
    }

    public void sendEntitledRequest()
    {
        _handler.sendContribution(this);
    }

    public String getServiceName()
    {
        return _requestMsg.getContribution().getServiceName();
    }

    public String getItemName()
    {
        return _requestMsg.getContribution().getItemName();
    }

    public void setTimerTask(TimerTask timerTask)
    {
        _timerTask = timerTask;
    }

    /**
     * A status code of 0 is an ACK, any other a NAK.
     * @param text reply text, one char per byte; may be null
     */
    synchronized public void processContributionResponse(int statusCode, byte[] text)
    {
        if (_receivedResponse)
            return;
        _receivedResponse = true;
        if (_timerTask != null)
            _timerTask.cancel();

        String statusText = (text == null) ? "" : new String(text, 0, 0, text.length);
        MarketDataItemContReplyStatus status;
        if (statusCode == 0)
            status = new MarketDataItemContReplyStatus(MarketDataItemContReplyStatus.ACK,
                    MarketDataItemContReplyStatus.NONE, statusText);
        else
            status = new MarketDataItemContReplyStatus(MarketDataItemContReplyStatus.NAK,
                    nakCode(statusCode), statusText);
        dispatchReply(status);
    }

    /**
     * The contribution could not be carried out; the client gets a NAK with the error text.
     */
    synchronized public void processContributionFailure(String error)
    {
        if (_receivedResponse)
            return;
        _receivedResponse = true;
        if (_timerTask != null)
            _timerTask.cancel();
        dispatchReply(new MarketDataItemContReplyStatus(MarketDataItemContReplyStatus.NAK,
                MarketDataItemContReplyStatus.NONE, error));
    }

    /**
     * Timer callback: no reply arrived in time. The handler drops the item and the client gets a
     * NAK.
     */
    synchronized public void run()
    {
        if (_receivedResponse)
            return;
        _receivedResponse = true;
        _handler.processContTimeout(this);
        dispatchReply(new MarketDataItemContReplyStatus(MarketDataItemContReplyStatus.NAK,
                MarketDataItemContReplyStatus.NONE, ConnectionKeys.TIMEOUT_NAK.format()));
    }

    /**
     * Insert NAK codes: 3 source down, 4 source unknown, 5 no resources; the others have no
     * status code of their own.
     */
    protected static MarketDataItemContReplyStatus.StatusCode nakCode(int statusCode)
    {
        switch (statusCode)
        {
        case 3:
            return MarketDataItemContReplyStatus.SOURCE_DOWN;
        case 4:
            return MarketDataItemContReplyStatus.SOURCE_UNKNOWN;
        case 5:
            return MarketDataItemContReplyStatus.NO_RESOURCES;
        default:
            return MarketDataItemContReplyStatus.NONE;
        }
    }

    private void dispatchReply(MarketDataItemContReplyStatus status)
    {
        _handler.connection().dispatch(new ContReplyEventMsg(_requestMsg, _requestMsg.getPubID(), status));
    }
}
