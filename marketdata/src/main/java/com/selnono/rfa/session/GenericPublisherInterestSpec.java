package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * A GenericPublisherInterestSpec represents a request to receive generic publisher specific events
 * regarding the status of a publisher application.
 */

public class GenericPublisherInterestSpec implements InterestSpec
{
    /**
     * All four interests start false, so a new spec asks for no events until a setter enables one.
     */
    protected boolean _licenseInterest;
    protected boolean _entlInterest;
    protected boolean _connInterest;
    /**
     * This is the one interest that the subscriber spec does not have.
     */
    protected boolean _pubErrorInterest;

    /**
     * Returns the generic publisher InterestSpec type.
     * @return the InterestSpecType
     */
    public int getInterestSpecType()
    {
        // The type is fixed for the class, so every instance and clone reports it whatever the
        // interest flags are set to.
        return 113;
    }

    /**
     * Returns a shallow clone
     * @return shallow clone
     */
    public Object clone()
    {
        try
        {
            // All state is primitive booleans, so the shallow copy is fully independent of the
            // original.
            return super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            // When cloning is refused, null is returned instead of an exception, so callers must
            // check for null.
            return null;
        } 
    }
    
    /**
     * Set the interest in License Status Events.
     * @param licenseInterest true if the application is interested in receiving License Status Events
     */
    public void setLicensingInterest(boolean licenseInterest)
    {
        _licenseInterest = licenseInterest;
    }
    
    /**
     * Gets the interest in License Status Events
     * @return the interest in licensing related status events
     */
    public boolean getLicensingInterest()
    {
        return _licenseInterest;
    }
    
    /**
     * Set the interest in Entitlemnets Status Events.
     * @param entlInterest true if the application is interested in receiving Entitlements Status Events
     */
    public void setEntitlementsInterest(boolean entlInterest)
    {
        _entlInterest = entlInterest;
    }
    
    /**
     * Gets the interest in Entitlemnets Status Events.
     * @return true if the application is interested in receiving Entitlements Status Events
     */
    public boolean getEntitlementsInterest()
    {
        return _entlInterest;
    }
    
    /**
     * Set the interest in Connection Status Events.
     * @param connInterest true if the application is interested in receiving Connection Status Events
     */
    public void setConnectionInterest(boolean connInterest)
    {
        _connInterest = connInterest;
    }
    
    /**
     * Gets the interest in Connection Status Events.
     * @return true if the application is interested in receiving Connection Status Events
     */
    public boolean getConnectionInterest()
    {
        return _connInterest;
    }
    
    /**
     * Set the interest in PublishErrorEvents
     * @param pubErrorInterest true if the application is interested in receiving PublishErrorEvents
     */
    public void setPubErrorInterest(boolean pubErrorInterest)
    {
        _pubErrorInterest = pubErrorInterest;
    }
    
    /**
     * Gets the interest in PublishErrorEvents
     * @return true if the application is interested in receiving PublishErrorEvents
     */
    public boolean getPubErrorInterest()
    {
        return _pubErrorInterest;
    }
}
