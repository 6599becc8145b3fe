/*
 * Carrier that wraps a parsed RWF message for publishing, together with the session token, event
 * queue and client it belongs to. Carriers live in the carrier pool of an RwfPool. createBulk
 * fills that pool up front, create and createItemPubMsgOnly take from it or build new carriers,
 * and release clears the wrapped message and returns the carrier while the pool holds at most
 * 20000. In place of a call stack it keeps a single queue and client, set through
 * setSimpleCallStack and copied by clone.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Token;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestQueue;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rsslp.RSSLClientSessionToken;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.session.ClientSessionHandle;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.util.Pool;

public class OMMItemPubSubmitMsg
    extends PubRequestMessage
{
    RwfPool _parentPool;
    /**
     * Captured from the parent's carrier pool at construction; release puts the carrier back here.
     */
    Pool _childPool;
    /**
     * Same object as _ommMsg; both are assigned together in setMsg.
     */
    RwfMsgParsed _rwfMsg;
    RSSLClientSessionToken _reqToken;
    EventQueue _queue;
    Client _client;

    private OMMItemPubSubmitMsg(RwfPool parentPool)
    {
        super(Message.OMM_ITEM_PUB_SUBMIT_MSG, null);
        _parentPool = parentPool;
        _childPool = _parentPool.getCarrierPool();
    }

    /*
     * No call stack is kept for these messages.
     */
    protected void createCallStackIfNecessary()
    {
        _callStack = null;
    }
    
    /**
     * Requires a token set through setToken whose client session handle is a ClientSessionHandle.
     */
    public ConnectionImpl getConnection()
    {
        return ((ClientSessionHandle) _reqToken.getClientSessionHandle()).getConnection();
    }
    
    public RwfPool getParentPool()
    {
    	return _parentPool;
    }

    public void setSimpleCallStack(EventQueue queue, Client client)
    {
        _queue = queue;
        _client = client;
    }

    public EventQueue getEventQueue()
    {
        return _queue;
    }

    public Client getClient()
    {
        return _client;
    }

    public RwfMsgParsed getRWFMsg()
    {
        return _rwfMsg;
    }

    public void setMsg(OMMMsg ommMsg)
    {
        _ommMsg = ommMsg;
        // ommMsg must be a RwfMsgParsed, because the same object is cast and stored as _rwfMsg.
        _rwfMsg = (RwfMsgParsed) ommMsg;
    }

    public void setToken(Token token)
    {
        _reqToken = (RSSLClientSessionToken) token;
    }

    public Token getToken()
    {
        return _reqToken;
    }

    /**
     * Casts the stored token, so it holds only when setToken received an RSSLRequestToken.
     */
    public RSSLRequestToken getRequestToken()
    {
        return (RSSLRequestToken) _reqToken;
    }

    public synchronized void pushCallStack(EventQueueImpl eventQueue,
            Client client,
            Object closure)
    {

    }

    int _id;
    static int idgen = 0;
    /**
     * dumpNames prints only while this is true.
     */
    boolean _bdump = false;

    /**
     * Prints the names of the pools behind this carrier and its RWF message, the message's
     * decoders, and its attrib-info and payload pools.
     */
    public void dumpNames(String s)
    {
        if(!_bdump) return;
        System.out
                .println(":................................:");
        System.out.format(": %d - %s\n", _id, s);
        System.out.format(": sub Msg pool        : %s\n", _parentPool.name());
        System.out.println(":  rwfMsg             : "
                + ((RwfPool) _rwfMsg.getParentPool()).name());
        System.out.format(":  rwfMsg-dec name    : %s \n",
                          _rwfMsg.decoderName());
        System.out.format(":  rwfMsg-dec pool    : %s \n",
                          _rwfMsg.decoderPoolName());

        System.out.format(":  rwfMsg-rwfdec name : %s \n",
                          _rwfMsg.rwfDecoderName());
        System.out.format(":  rwfMsg-rwfdec pool : %s \n",
                          _rwfMsg.rwfDecoderPoolName());

        {
            System.out.println(":     ai-dec pool     :    "
                    + _rwfMsg.getAIDecPoolName());
            System.out.println(":     ai-data         :    "
                    + _rwfMsg.getAIDataPoolName());
        }

        {
            System.out.println(":    pay-dec pool     :    "
                    + _rwfMsg.getPayloadDecPoolName());
            System.out.println(":    pay-data         :    "
                    + _rwfMsg.getPayloadDataPoolName());
        }

        System.out
                .println(":................................:");
    }

    /**
     * Enqueues without the repeat-send check used elsewhere and without touching the call stack.
     */
    public void sendNOSync(RequestQueue queue, EventQueueImpl eventQueue)
    {
        _queueClient = queue.queueClient();

        queue.enqueue(this);
    }

    /**
     * If the carrier pool is empty, create builds a carrier with its own RWF message, so outRwfMsg
     * is set on that path too.
     */
    public Object clone()
    {
        OMMItemPubSubmitMsg out = OMMItemPubSubmitMsg.create(_parentPool);
        RwfMsgParsed outRwfMsg = out.getRWFMsg();

        // The queue, client and token are shared by reference with the original.
        out._queue = _queue;
        out._client = _client;

        out._reqToken = _reqToken;

        // copy the message contents into the clone's rwf message
        _rwfMsg.copy2RWFMsgForUseByProviderAPI(_parentPool, outRwfMsg);
        return out;
    }

    /**
     * The carrier pool named childPoolName is created before any carrier is built, because each
     * constructor captures the parent's carrier pool; a size of 0 leaves that pool empty.
     */
    public static void createBulk(RwfPool parentPool,
            int size,
            String childPoolName)
    {
        OMMItemPubSubmitMsg wrapperMsg;
        RwfMsgParsed rwfMsg;

        parentPool.createCarrierMsgPool(size, childPoolName);

        for (int i = 0; i < size; ++i)
        {
            wrapperMsg = new OMMItemPubSubmitMsg(parentPool);

            rwfMsg = new RwfMsgParsed(parentPool, false);
            rwfMsg.initializeForEncodingByAPI();
            wrapperMsg.setMsg((OMMMsg) rwfMsg);

            parentPool.addCarrierMessage(wrapperMsg);
        }
    }

    public static OMMItemPubSubmitMsg create(RwfPool parent)
    {
        OMMItemPubSubmitMsg wrapperMsg =
                (OMMItemPubSubmitMsg) parent.getCarrierMessage();
        if (wrapperMsg == null)
        {
            wrapperMsg = new OMMItemPubSubmitMsg(parent);

            RwfMsgParsed rwfMsg = new RwfMsgParsed(parent, false);
            rwfMsg.initializeForEncodingByAPI();
            wrapperMsg.setMsg((OMMMsg) rwfMsg);

            return wrapperMsg;
        }
        else
        {
            return wrapperMsg;
        }
    }

    /**
     * A newly built carrier has no RWF message attached, while a pooled one keeps the message it
     * already had.
     */
    public static OMMItemPubSubmitMsg createItemPubMsgOnly(RwfPool parent)
    {
        OMMItemPubSubmitMsg wrapperMsg =
                (OMMItemPubSubmitMsg) parent.getCarrierMessage();
        if (wrapperMsg == null)
        {
            wrapperMsg = new OMMItemPubSubmitMsg(parent);
        }
        return wrapperMsg;
    }

    /**
     * Always builds a new carrier without consulting the pool; setMsg must attach a message before
     * release, since release clears _rwfMsg.
     */
    public static OMMItemPubSubmitMsg createNewItemPubMsgWithoutRwfMsg(RwfPool parent) {
        OMMItemPubSubmitMsg wrapperMsg;
        wrapperMsg = new OMMItemPubSubmitMsg(parent);
        return wrapperMsg;
    }
    
    /*
     * The rwf message is cleared internally before this carrier is recycled.
     */
    public void release()
    {
        _rwfMsg.internalClear();
        ((RwfMsgParsed) _ommMsg).setInternalDecoded(false);
        if (_childPool.recycleSize() <= 20000)
            _childPool.put(this);
    }
}
