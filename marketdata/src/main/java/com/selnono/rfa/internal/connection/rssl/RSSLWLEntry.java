/*
 * Holds one caller's request on an RSSL watchlist, linking its request message to an
 * RSSLSubscription and tracking its refresh state. A constructor that takes a handler derives
 * streaming mode and indication flags from the request. It then finds or creates the subscription
 * through RSSLWList using the service's feed name, joins it, and registers the entry by handle.
 * Refresh progress moves through setReissue, processInitialRefresh and processRefreshComplete, and
 * isPending reads those flags together with the subscription's state. Item name, model type and
 * attribute info come from the subscription key once one exists, and from the request otherwise.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.connection.rssl.mcast.MCastSubscription;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMPriority;

public class RSSLWLEntry extends WatchlistEntry
{
    public OMMSubReqMsg _requestMsg;								// OMMSubReqMsg
    protected RSSLSubscription _subscription;
    // Controls for session
    protected boolean	_pendingRefreshCompleteForAnotherEntry;
    protected          boolean _needsSolicitedInitialRefresh;
    protected          boolean _needsSolicitedRefreshComplete;
    protected          boolean _hasReceivedInitialRefresh;
    protected          boolean _hasReceivedRefreshComplete;
    protected          boolean _streaming;
    
    boolean _markedClosed = false;
    
    // When set, the 0x400 indication flag is kept even if the request clears it.
    boolean _aggregateRefresh;

    public                 static final byte NOT_REISSUE = (byte) 0;

    // Controls for session
    protected          boolean _needsToPause;
    protected          boolean _paused;
    
    OMMPriority _priority;
    /**
     * Flags carried by this entry, built from the request by the constructors and by
     * setIndicationFlags.
     */
    public int _indicationFlags;
    
    boolean _viewChanged = false;
	boolean _viewReqHalted = false;
	boolean _needsVCUnSolRefresh = false;

    public RSSLWLEntry()
    {
    }

    // Entry without a request message.
    protected RSSLWLEntry(SubHandler subHandler)
    {
        super(subHandler);
    }

    /**
     * Passes the stream id on to RSSLWList.find, so the new subscription uses that id; unlike the
     * other constructor, it does not add to the multicast entry count.
     */
    protected RSSLWLEntry(SubHandler subHandler, OMMSubReqMsg requestMsg, int streamId) {
        super(subHandler);
        _pendingRefreshCompleteForAnotherEntry = false;
        _needsSolicitedInitialRefresh = true;
        _needsSolicitedRefreshComplete = true;
        _hasReceivedInitialRefresh = false;
        _hasReceivedRefreshComplete = false;
        _paused = false;
        _needsToPause = false;
        _requestMsg = requestMsg;

        //  Figure out if it is streaming or snapshot
        _streaming = ((_requestMsg.getIndicationFlags() & 0x200) == 0);
        
        // Ensure that the refresh flag is set. 
        _indicationFlags = requestMsg.getIndicationFlags() | 0x400;
        // Example: request flags 0x280 become 0x680 after the OR. setIndicationFlags then keeps
        // 0x400 (it is in the argument), clears 0x800 and 0x100, keeps 0x200 and leaves 0x80
        // untouched, so the result stays 0x680.
        setIndicationFlags(_indicationFlags);
        
        // Locate the feed name associated with the service. If it is not found, default
        //  to using the user supplied service.
        String serviceName = ServiceInfo.getFeedNameForService(_requestMsg.getServiceName());
        if( serviceName == null )
            serviceName = _requestMsg.getServiceName();
        this.findAndAddRSSLSubscription(serviceName, streamId);
        // Append to end
        _handler.watchlist().add(this);
    }
    
    /**
     * Same setup as the stream-id constructor, except that the subscription may be an existing one
     * reused for the same key.
     */
    protected RSSLWLEntry(SubHandler subHandler, OMMSubReqMsg requestMsg) {
        super(subHandler);
        _pendingRefreshCompleteForAnotherEntry = false;
        _needsSolicitedInitialRefresh = true;
        _needsSolicitedRefreshComplete = true;
        _hasReceivedInitialRefresh = false;
        _hasReceivedRefreshComplete = false;
        _paused = false;
        _needsToPause = false;
        _requestMsg = requestMsg;

        //  Figure out if it is streaming or snapshot
        _streaming = ((_requestMsg.getIndicationFlags() & 0x200) == 0);
        
        // Ensure that the refresh flag is set. 
        _indicationFlags = requestMsg.getIndicationFlags() | 0x400;
        setIndicationFlags(_indicationFlags);
        
        // Locate the feed name associated with the service. If it is not found, default
        //  to using the user supplied service.
        String serviceName = ServiceInfo.getFeedNameForService(_requestMsg.getServiceName());
        if( serviceName == null )
            serviceName = _requestMsg.getServiceName();
        this.findAndAddRSSLSubscription(serviceName);
        // Append to end
        _handler.watchlist().add(this);
    }

    /**
     * Finds or creates the subscription for this service and item, then joins it. When the
     * connection's class name is the multicast one, it also bumps that subscription's entry count.
     */
    protected void findAndAddRSSLSubscription(String serviceName){
    	_subscription = ((RSSLWList)_handler.watchlist()).find((RSSLConnection)_handler.connection(), serviceName, this);
    	_subscription.add(this, serviceName);        

        // MCast subscriptions also count their entries.
        if(_subscription._connection.getClass().getName().equals("com.selnono.rfa.internal.connection.rssl.mcast.MCastConnection")) 
        	((MCastSubscription)_subscription).addEntry();        
    }
    
    protected void findAndAddRSSLSubscription(String serviceName, int streamId)
    {
    	_subscription = ((RSSLWList)_handler.watchlist()).find((RSSLConnection)_handler.connection(), serviceName, this, streamId);
    	_subscription.add(this, serviceName);        
    }
    
    /**
     * Bare entry with no handler, subscription or flags set; accessors fall back to the request
     * message while _subscription is null.
     */
    protected RSSLWLEntry(OMMSubReqMsg requestMsg) {
        super(null);
        _requestMsg = requestMsg;
    }

    /**
     * Only bits 0x400, 0x800, 0x100 and 0x200 are rewritten from the argument, and any other bits
     * keep their current value. Bit 0x400 survives if either the argument has it or
     * _aggregateRefresh is set.
     */
    protected void setIndicationFlags(int indicationFlags) {
    	
    	if (((indicationFlags & 0x400) == 0) && !_aggregateRefresh)
     		_indicationFlags &= ~0x400;
    	else 
    		_indicationFlags |= 0x400;

    	if (hasView(indicationFlags))
    		_indicationFlags |= 0x800;
    	else 
    		_indicationFlags &= ~0x800; 
    	
  	    if ((indicationFlags & 0x100) != 0)
  	    	_indicationFlags |= 0x100;
  	    else 
  	    	_indicationFlags &= ~0x100;

        if ((indicationFlags & 0x200) != 0)
        	_indicationFlags |= 0x200;
        else 
    	    _indicationFlags &= ~0x200;
    }

    private static boolean hasView(int indicationFlags)
    {
    	if ((indicationFlags & 0x800) != 0) 	
    		return true;
    	else 
    		return false;
    }

    public int getIndicationFlags() {
        return _indicationFlags;
    }
    
    /**
     * userClose runs in every case, but the subscription is left only when sendClose is true.
     */
    @Override
    public void close(boolean sendClose)
    {
        userClose();
        if( sendClose ) {
            closeImpl();
        }
    }
    
    @Override
    public void closeImpl() {
        _subscription.remove(this, true, true);
    }
    
    /**
     * Returns true when no entries remain on the subscription after this one leaves, so the caller
     * can tell the subscription is now empty.
     */
    @Override
    public boolean closeForBatch() {
    	_subscription.remove(this, true, false);
		if (_subscription._watchlistEntries.size() == 0)
			return true;
		else
			return false;
	}

    @Override
    protected void makeRequest()
    {
        // Intentionally empty.
    }

    @Override
    public OpenReqMsg requestMsg() { 
        return _requestMsg;
    }

    @Override
    public void userClose(){}

    /**
     * Restarts the refresh cycle by making both needs flags true again, so isPending can report
     * the entry once more.
     */
    public void setReissue() {
        if( ! _needsSolicitedInitialRefresh && _needsSolicitedRefreshComplete )
            _pendingRefreshCompleteForAnotherEntry = true;
        _needsSolicitedInitialRefresh = true;
        _needsSolicitedRefreshComplete = true;
    }

    public void processInitialRefresh() {
        _needsSolicitedInitialRefresh = false;
        _hasReceivedInitialRefresh = true;
    }

    /**
     * An entry that is not streaming is finished after its refresh complete: it leaves its
     * subscription and is removed from the connection's sub handler by handle.
     */
    public void processRefreshComplete() {
        _needsSolicitedRefreshComplete = false;
        _hasReceivedRefreshComplete = true;

        if (! isStreaming() ) {
            _subscription.remove(this, false, false);
            _subscription._connection._subHandler.remove(_requestMsg.getHandle());
        }
    }

    public boolean isStreaming() {
        return _streaming;
    }
    
    public OMMPriority getPriority() {
        return ((_priority == null) ? OMMPriority.DEFAULT : _priority);
    }

    /**
     * Prefers the subscription key's model type once that key exists, so entries sharing a
     * subscription report the same value.
     */
    public short getMMT() {
        if( _subscription == null || _subscription._key == null )
            return _requestMsg.getMsgModelType();
        else
            return _subscription._key._mmt;
    }

    public OMMAttribInfo getAttribInfo() {
        if( _subscription == null || _subscription._key == null )
            return _requestMsg.getAttribInfo();
        return _subscription._key;
    }

    @Override
    public String getItemName() {
        if( _subscription == null || _subscription._key == null )
            return _requestMsg.getItemName();
        return _subscription._key.getName();
    }
    
    @Override
    public String getServiceName() {
        return _requestMsg.getServiceName();
    }
    
    /**
     * True only when the entry still needs its initial refresh, is not waiting on another refresh
     * complete, and its subscription is open and not throttled; a non-null subscription is
     * required.
     */
    @Override
    public boolean isPending() {
        if( ! _pendingRefreshCompleteForAnotherEntry
                && ! _subscription.isThrottled() 
                && _needsSolicitedInitialRefresh && _subscription.isOpen() ) 
            return true;
        else
            return false;
    }
    
    public void setSubscription(RSSLSubscription subscription) {
    	_subscription = subscription;
    }

    public RSSLSubscription getSubscription() {
    	return _subscription;
    }
    
    @Override
    public Handle getHandle() { 
        return _requestMsg.getHandle(); 
    }

    CallStack getCallStack() {
        return _requestMsg.getCallStack(); 
    }
    
    public int isBatch() {
		return 0;
	}

    public boolean hasReceivedInitialRefresh() {
        return _hasReceivedInitialRefresh;
    }

}
