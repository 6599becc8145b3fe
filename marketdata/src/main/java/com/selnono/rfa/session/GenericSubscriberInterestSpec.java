package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * A GenericSubscriberInterestSpec represents a request to receive generic subscriber specific events
 * regarding the status of a subscriber application.
 */

public class GenericSubscriberInterestSpec implements InterestSpec
{
    /**
     * All three interests start false, so a new spec asks for no events until a setter enables
     * one.
     */
    protected boolean _licenseInterest;
    protected boolean _entlInterest;
    protected boolean _connInterest;

    /**
     * Returns the generic subscriber InterestSpec type.
     * @return the InterestSpecType
     */
    public int getInterestSpecType()
    {
        // The type is fixed for the class, so every instance and clone reports it whatever the
        // interest flags are set to.
        return 110;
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
}
