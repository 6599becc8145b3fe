package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.util.Pool;
import com.selnono.util.SinglePool;

/**
 * Source Mirroring Status Msg
 * <br>Container Msg that wraps an OMMMsg. 
 */
public class OMMSourceMirroringStatusMsg extends PubRequestMessage{

    /**
     * A single static pool is shared by every instance of this class.
     */
    static Pool _pool           = new SinglePool();
    OMMMsg _msg;
    Handle _handle;

    private OMMSourceMirroringStatusMsg( OMMMsg msg, Handle handle )
    {
        super( Message.OMM_DIRECTORY_STREAM_GENERIC_MSG, null );
        _handle = handle;
        _msg = msg;
    }

    /**
     * Creates an SourceMirroring Status message with the msg and handle supplied
     * @param msg
     * @param handle
     * @return
     */
    public static OMMSourceMirroringStatusMsg createMsg( OMMMsg msg, Handle handle)
    {       
        // Reused instances get their queue client, handle and message reset here; release already
        // cleared the call stack.
        OMMSourceMirroringStatusMsg statusMsg = (OMMSourceMirroringStatusMsg) _pool.get();
        if ( statusMsg == null ) {
            statusMsg = new OMMSourceMirroringStatusMsg( msg, handle  );
        }
        else {
            statusMsg._queueClient = null;
            statusMsg._handle = handle;
            statusMsg._msg = msg;
        }
        
        return statusMsg;
    }

    /**
     * Returns the specified statusMsg to the pool
     * @param statusMsg
     */
    private static void releaseMsg( OMMSourceMirroringStatusMsg statusMsg )
    {
        // Once more than 20000 messages are recycled, released ones are no longer pooled.
        if( _pool.recycleSize() <= 20000 ) {
              _pool.put( statusMsg );
        }
    }

    /**
     * Releases the wrapped msg and returns this message to the pool
     */
    public void release( )
    {
        ((OMMMsgInt)_msg).getPool().releaseMsg(_msg);
        // The wrapped message goes back to its own pool first, so neither it nor this object may
        // be used after release.
        _msg = null;
        _handle = null;
        this._callStack.clear();

        releaseMsg( this );
    }

    public OMMMsg getMsg()
    {
        return _msg;
    }

    public void setMsg(OMMMsg msg)
    {
        _msg = msg;
    }

    /**
     * Gets the request msg handle
     */
    public Handle getHandle()
    {
        return _handle;
    }

    /**
     * Sets the request msg handle
     */
    public void setHandle(Handle handle)
    {
        _handle = handle;
    }

    /**
     * Return the pool that this msg was created on
     */
    public Pool getPool()
    { return _pool; }
    
    public synchronized void pushCallStack(EventQueueImpl eventQueue, Client client, Object closure)
    {
        // Null clients are not pushed. The method is synchronized on this message instance.
        if ( client != null) {
            this._callStack.push( eventQueue, client, closure );
        }
    }
}
