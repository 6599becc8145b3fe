/*
 * Holds the per-item state of a market data subscription: its open request, its owning user
 * profile, and flags that steer how the subject is built and how entitlement locks arise.
 * makeSubject builds the network subject from the request's sector, from a connection customizer,
 * or, when subject guessing is on, by trying the default sectors one at a time and recording the
 * tried ones in a bitmask. generateLockIfNecessary turns incoming message data into entitlement
 * data and tracks whether a lock is still pending. Subclasses supply the rest of the
 * WatchlistEntry behaviour.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.session.event.MarketDataItemEvent;

public abstract class MDWatchlistEntry extends WatchlistEntry
{
    protected SubOpenReqMsg _requestMsg;
    public UserProfile _userProfile;
    protected boolean _subjectGuessingEnabled = false;
    /**
     * Starts true and is cleared by the first message that yields or maps a lock.
     */
    protected boolean _pendingLock = true;
    protected boolean _isHeadline = false;
    protected boolean _isRenameItem = false;
    /**
     * Bitmask of default-sector indexes already tried by guessSubject; as a byte it holds eight
     * bits.
     */
    protected byte _triedSectors = (byte) 0;
    protected boolean _isLegacyTIBNews; 
    protected boolean _headlineUpdateEntitled = false;

    protected MDWatchlistEntry(SubHandler sh, SubOpenReqMsg reqMsg)
    {
        super (sh);
        _requestMsg = reqMsg;
        _isHeadline = false;
    }

    @Override
    public boolean isHeadline() {
        return _isHeadline;
    }

    /**
     * Initializes flag indicating entry is a headline item.
     */
    public void initIsHeadline() {
        // The service must be known to the connection, or mdsi is null and this throws
        // NullPointerException; the entry counts as a headline only when its item name equals the
        // service's newsRic().
        MDServiceInfo mdsi = (MDServiceInfo)mdconnection().getService(_requestMsg.getServiceName());
        _isHeadline = _requestMsg.getItemName().equals(mdsi.newsRic());
    }
    
    protected boolean subjectGuessingEnabled()
    {
        return _subjectGuessingEnabled;
    }
    
    protected String makeSubject()
    {
        // While guessing is on, every subject comes from guessSubject, which can return null.
        if (subjectGuessingEnabled())
            return guessSubject();
        
        String sectorName = _requestMsg.getSectorName();
        String networkServiceName = mdconnection().getNetworkServiceName(_requestMsg.getServiceName());

        // With an explicit sector, the literal exchange argument "NaE" is passed in place of the
        // connection's default exchange.
        if (sectorName != null)
        {
            return NPartSubjectHandler.makeSubject(
                    networkServiceName, 
                    _requestMsg.getItemName(),
                    _requestMsg.getSectorName(), 
                    "NaE", 
                    mdconnection().doDot2CaretConversion());
        }
        else
        {
            // Without a sector, the request is rewritten to sector ANY before building, so later
            // reads of the sector see ANY; a customizer subject takes priority over the
            // default-exchange one.
            _requestMsg.setSectorName("ANY");

            String subject = getCustomizedSubject(networkServiceName, _requestMsg.getItemName());
            if (subject != null)
            	return subject;
            
            return NPartSubjectHandler.makeSubject(
                    networkServiceName, 
                    _requestMsg.getItemName(),
                    _requestMsg.getSectorName(), 
                    mdconnection().getDefaultExchange(),
                    mdconnection().doDot2CaretConversion());
        }
    }

    public MDConnectionImpl mdconnection()
    {
        return (MDConnectionImpl)_handler.connection();
    }
    
    protected String getCustomizedSubject(String serviceName, String itemName)
    {
        // Returns the customizer's subject only when a customizer is installed and claims this
        // service and the request's item; null tells the caller to build the subject itself.
        if (mdconnection()._customizer != null && 
        	mdconnection()._customizer.makesSubjectFor(serviceName, _requestMsg.getItemName()))
        {
        	return mdconnection()._customizer.makeSubject(serviceName, _requestMsg.getItemName());
        }
        return null;
    }
    
    protected String guessSubject()
    {
        String networkServiceName = mdconnection().getNetworkServiceName(_requestMsg.getServiceName());
        
        String subject = getCustomizedSubject(networkServiceName, _requestMsg.getItemName());
        if (subject != null)
        {
            // A customizer subject also turns guessing off, so later makeSubject calls skip
            // guessSubject.
            _subjectGuessingEnabled = false;
            return subject;
        }
        
        // Picks an untried sector using the bitmask; -1 means no candidate is left, and the null
        // return tells the caller no subject can be made.
        int sectorIndex = NPartSubjectHandler.getSectorIndex(_requestMsg.getItemName(), 
                                                             _triedSectors, 
                                                             mdconnection().getDefaultSectorList());
    
        if( sectorIndex == -1 )
        {
            return null;
        }
        
        String newSector = mdconnection().getDefaultSectorList().elementAt( sectorIndex );
        
        if( newSector == null )
        {
            return null;
        }
        
        // take note of the fact that we tried this sector.
        _triedSectors = NPartSubjectHandler.setBit( _triedSectors, sectorIndex );
        // The chosen sector is written into the request so the subject and later reads of the
        // sector agree.
        _requestMsg.setSectorName( newSector );

        // This overload is called without the dot-to-caret argument that makeSubject passes.
        return NPartSubjectHandler.makeSubject(
                networkServiceName, 
                _requestMsg.getItemName(),
                _requestMsg.getSectorName(), 
                mdconnection().getDefaultExchange());
    }
    
    protected boolean hasTriedAllSectors()
    {
        // True when the number of set bits equals the size of the default sector list; for
        // example, with three sectors and a mask of 0b0111, 3 equals 3.
        return NPartSubjectHandler.bitcount(_triedSectors) == 
                mdconnection().getDefaultSectorList().size();
    }

	/**
	 * Processes a pause request.
	 */
    public void makePauseRequest()
    {
    }
    
	/**
	 * Processes a resume request.
	 */
    public void makeResumeRequest()
    {
    }
    
	/**
	 * Processes a pause all request.
	 */
    public void makePauseAllReqest()
    {
    }
    
	/**
	 * Processes a resume all request.
	 */
    public void makeResumeAllReqest()
    {
    }
    
    @Override
    public void userClose()
    {
        // Closing goes through the user profile, and only when one is attached.
        if (_userProfile != null)
        	_userProfile.close(this);
    }
    
    /**
     * Returns whether the entitlement data changed, through three exclusive branches: NTM data is
     * mapped to a lock, else an image or initial message yields a generated lock, else an RTIC
     * headline with news CBE enabled yields a headline lock.
     */
    protected boolean generateLockIfNecessary(String serviceName, int actionType, byte[] msgArray, byte[] ntmArray)
    {
        MDConnectionImpl con = mdconnection();
        boolean isEntitlementChange = false;
        
    	// NTM data always clears the pending flag, but entitlement data is replaced only when it
    	// is empty or differs from the mapped lock.
    	if ((ntmArray != null) && (ntmArray.length > 0)) {
            _pendingLock = false;
            byte [] lockData = LockUtility.mapLock(_requestMsg.getServiceName(), ntmArray, mdconnection().getServiceMap());
    	    byte[] entitlementData = getEntitlementData();
    	    if ((entitlementData == null) || (entitlementData.length == 0) || (!ByteRoutines.equals(entitlementData, 0, lockData)))
    	    {
    	        isEntitlementChange = true;
    	        setEntitlementData(lockData);
    	    }
    	}
        else if (((TibConversions.getMarketDataMsgType(actionType) == MarketDataItemEvent.IMAGE) ||
                 (actionType == 0) ||
                  (_pendingLock && actionType != 4)) &&
                  (msgArray != null) && (msgArray.length > 0))
        {      
    	    // The first qualifying message while a lock is still pending counts as a change even
    	    // when no lock is then generated.
    	    if( _pendingLock )
    	    {
    	        isEntitlementChange = true;
    	    }

            _pendingLock = false;

            // Create a lock if we are allowed to and
            // we're talking to a non-TIBNews server.
            if (con.shouldGenerateLocks() && !_isLegacyTIBNews)
            {
                // A null lock leaves the entitlement data as it is.
                byte [] tmp = LockUtility.generateLock(_requestMsg.getServiceName(), 
                                                       _requestMsg.getItemName(), 
                                                       con.getPermFieldName(), 
                                                       msgArray, 
                                                       mdconnection().getServiceMap());
                if (tmp != null)
                {
                    isEntitlementChange = true;
                    setEntitlementData(tmp);
                }
            }
        }
        else if (_isHeadline && (con.getInfrastructureType(_requestMsg.getServiceName()) == MDServiceInfo.RTIC) && con.isNewsCbeEnabled())
        {
            // Headline message from an RTIC feed with news CBE enabled.
            
            _headlineUpdateEntitled = true;
	        // The headline-update flag is set before the lock is tried, so it stays true even when
	        // no lock is made.
	        byte[] myLock = LockUtility.generateHeadlineLock(_requestMsg.getServiceName(), _requestMsg.getItemName(), msgArray);
	        if (myLock != null)
	        {
	            isEntitlementChange = true;
	            setEntitlementData(myLock);
	        }
        }
        return isEntitlementChange;
    }

    /*
     * Replaces the user profile this item is associated with; subscription
     * entitlement checks for this item use the new profile.
     */
    public void setUserProfile(UserProfile up)
    {
        _userProfile = up;
    }
    
    @Override
    public OpenReqMsg requestMsg()
    {
        return _requestMsg;
    }
    
    public boolean isLegacyTIBNews()
    {
        return _isLegacyTIBNews;
    }

    public boolean isHeadlineUpdateEntitled()
    {
        return _headlineUpdateEntitled;
    }
    
    public boolean isPendingLock()
    {
        return _pendingLock;
    }
}
