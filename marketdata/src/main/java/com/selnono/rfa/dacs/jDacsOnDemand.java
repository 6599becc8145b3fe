package com.selnono.rfa.dacs;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to hold on-demand events and related methods
 */
public class jDacsOnDemand
{ 
    /**
     * Bucket count for all three tables; every hash key indexes an array of this size.
     */
    static int ON_DEMAND_HASH = 773;
    
    /* Default delay for forced usage collection */
    static long OD_FORCE_USAGE_COLLECT = (60L*15L*1000L);

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour; it is the age at which an entry counts
     * again or is timed out.
     */
    static long OD_DEMAND_AGE_RESET = (60L*60L*1000L);

    /* The purge delay is set to be 24 times this time */
    static long OD_DEMAND_PURGE = OD_DEMAND_AGE_RESET*24;

    /**
     * Each array holds ON_DEMAND_HASH Vectors, one per bucket; entries with the same hash key
     * share a Vector and are told apart by a linear scan.
     */
    Vector		m_DacsOnDemandEvent[] = null;
    Vector		m_DacsOnDemandLoginEvent[] = null;
    Vector		m_DacsOnDemandVsEvent[] = null;

    /**
     * Kept in seconds, unlike m_lastOdEventsSent, which is in milliseconds.
     */
    long		m_lastOdTimeoutsCheck;		/* Time OD timeouts were last checked */
    /**
     * 0 means not sent since creation or the last reset.
     */
    long		m_lastOdEventsSent;	 	/* Time OD event usage was last sent off */
    long		m_odForceUsageCollectDelay;

    int			m_totalNodes;			/* Current list total */
    int			m_totalLoginNodes;		/* Current list total */
    int			m_totalVsNodes;			/* Current list total */

    public jDacsOnDemand()
	{
	m_DacsOnDemandEvent   	    = new Vector[ON_DEMAND_HASH];
	for (int i=0; i<ON_DEMAND_HASH; i++)
	    m_DacsOnDemandEvent[i]  = new Vector();

	m_DacsOnDemandLoginEvent    = new Vector[ON_DEMAND_HASH];
	for (int i=0; i<ON_DEMAND_HASH; i++)
	    m_DacsOnDemandLoginEvent[i]  = new Vector();

	m_DacsOnDemandVsEvent	    = new Vector[ON_DEMAND_HASH];
	for (int i=0; i<ON_DEMAND_HASH; i++)
	    m_DacsOnDemandVsEvent[i]  = new Vector();

	m_lastOdTimeoutsCheck   = System.currentTimeMillis()/1000L;
	m_lastOdEventsSent	= 0L;
	m_odForceUsageCollectDelay = OD_FORCE_USAGE_COLLECT;

	m_totalNodes = 0;
	m_totalLoginNodes = 0;
    }

    public long getLastOdTimeoutsCheck()	{ return m_lastOdTimeoutsCheck;   }
    public void setLastOdTimeoutsCheck()	{ m_lastOdTimeoutsCheck = System.currentTimeMillis()/1000L; }

    /**
     * Converted to seconds: 86,400,000 / 1000 = 86,400.
     */
    public long getPurgeDelay()		{ return (OD_DEMAND_PURGE/1000L); }

    public void setLastOdEventsSent()	  { m_lastOdEventsSent = System.currentTimeMillis();  }
    public void resetLastOdEventsSent()  { m_lastOdEventsSent = 0L;	  }
    public long getLastOdEventsSent()	  { return m_lastOdEventsSent;  }

    public long getOdForceUsageCollectDelay() { return m_odForceUsageCollectDelay; }
    public void setForceUsageCollectDelay(long delay) { m_odForceUsageCollectDelay = delay; }


    public void onDemandRecentEventDel()   /* Delete all on-demand events */
	{
	for (int i = 0; i < ON_DEMAND_HASH; i++)
	    {
	    m_totalNodes -= m_DacsOnDemandEvent[i].size();
	    m_DacsOnDemandEvent[i].removeAllElements();
	    }
	// Set to zero after clearing, whatever the subtraction left.
	m_totalNodes = 0;

	for (int i=0; i<ON_DEMAND_HASH; i++)
	    {
	    m_totalLoginNodes -= m_DacsOnDemandLoginEvent[i].size();
	    m_DacsOnDemandLoginEvent[i].removeAllElements();
	    }
	m_totalLoginNodes = 0;

	for (int i=0; i<ON_DEMAND_HASH; i++)
	    {
	    m_totalVsNodes -= m_DacsOnDemandVsEvent[i].size();
	    m_DacsOnDemandVsEvent[i].removeAllElements();
	    }
	m_totalVsNodes = 0;
	}

    public int onDemandRecentEventTimeouts()
    /*  Call onDemandRecentEventTimeouts(int) repeatedly to time out the on-demand events
    */
	{
	int c = 0;
	int total = 0;

	for(int i = 0; i < ON_DEMAND_HASH; i++)
	    {
	    c = onDemandRecentEventTimeouts(i);
	    total += c;
	    }
	return total;
	}

    public int onDemandLoginRecentEventTimeouts()
    /* Call onDemandLoginRecentEventTimeouts(int) repeatedly to time out the on-demand events
    */
	{
	int c = 0;
	int total = 0;

	for(int i=0; i<ON_DEMAND_HASH; i++)
	    {
	    c = onDemandLoginRecentEventTimeouts(i);
	    total += c;
	    }
	return total;
	}

    public int onDemandVsRecentEventTimeouts()
    /* Call onDemandVsRecentEventTimeouts(int) repeatedly to time out the on-demand events
    */
	{
	int c = 0;
	int total = 0;

	for (int i=0; i<ON_DEMAND_HASH; i++)
	    {
	    c = onDemandVsRecentEventTimeouts(i);
	    total += c;
	    }
	return total;
	}

    /**
     * Drops every entry in one bucket whose m_lastEvent is more than OD_DEMAND_AGE_RESET older
     * than the current time in milliseconds, so m_lastEvent must be in milliseconds. An
     * out-of-range hash does nothing and returns 0.
     */
    public int onDemandRecentEventTimeouts(int hash)
    /* Timeout events older than OD_DEMAND_AGE_RESET
    */
	{
	long now = System.currentTimeMillis();
	int total = 0;
	
	if(hash < 0 || hash >= ON_DEMAND_HASH)
	    return 0;

	Vector dod = m_DacsOnDemandEvent[hash];
	int i=0;
	// The index only advances when nothing is removed, because removeElementAt shifts the later
	// entries down into slot i.
	while (i<dod.size())
	    {
	    DACS_ONDEMAND_EVENT dodn = (DACS_ONDEMAND_EVENT)dod.elementAt(i);
	    if (now > (dodn.m_lastEvent + OD_DEMAND_AGE_RESET))
		{
		total += 1;
		dod.removeElementAt(i);
		}
	    else
		i=i+1;
	    }
	m_totalNodes -= total;
	// Clamped so the running count never reports below zero.
	if (m_totalNodes < 0)  m_totalNodes = 0;
	return total;
	}

    public int onDemandLoginRecentEventTimeouts(int hash)
    /* Timeout events older than OD_DEMAND_AGE_RESET
    */
	{
	long now = System.currentTimeMillis();
	int total = 0;
	
	if(hash < 0 || hash >= ON_DEMAND_HASH)
	    return 0;

	Vector dod = m_DacsOnDemandLoginEvent[hash];
	int i=0;
	while (i<dod.size())
	    {
	    DACS_ONDEMAND_LOGIN_EVENT dodn = (DACS_ONDEMAND_LOGIN_EVENT)dod.elementAt(i);
	    if (now > (dodn.m_lastEvent + OD_DEMAND_AGE_RESET))
		{
		total += 1;
		dod.removeElementAt(i);
		}
	    else
		i=i+1;
	    }
	m_totalLoginNodes -= total;
	if (m_totalLoginNodes < 0) m_totalLoginNodes = 0;
	return total;
	}

    public int onDemandVsRecentEventTimeouts(int hash)
    /* Timeout events older than OD_DEMAND_AGE_RESET
    */
	{
	long now = System.currentTimeMillis();
	int total = 0;
	
	if (hash < 0 || hash >= ON_DEMAND_HASH)
	    return 0;

	Vector dod = m_DacsOnDemandVsEvent[hash];
	int i = 0;
	while (i < dod.size())
	    {
	    DACS_ONDEMAND_VS_EVENT dodn = (DACS_ONDEMAND_VS_EVENT)dod.elementAt(i);
	    if (now > (dodn.m_lastEvent + OD_DEMAND_AGE_RESET))
		{
		total += 1;
		dod.removeElementAt(i);
		}
	    else
		i=i+1;
	    }
	m_totalVsNodes -= total;
	if (m_totalVsNodes < 0)  m_totalVsNodes = 0;
	return total;
	}


    /**
     * Stops at the first match in each bucket, so at most one entry per bucket is removed.
     */
    public int onDeamandLoginEventDelUser(String dacs_user)
    // Delete user from list of ondemand events
    // occurs on receiving of logout
	{
	int total = 0;
	for (int i=0;i<ON_DEMAND_HASH;i++)
	    {
	    Vector il = m_DacsOnDemandLoginEvent[i];

	    int j=0;
	    while (j<il.size())
		{
		if (((DACS_ONDEMAND_LOGIN_EVENT)il.elementAt(j)).m_dacsUser.compareTo(dacs_user) == 0)
		    {
		    total++;
		    il.removeElementAt(j);
		    break;
		    }
		else
		    j++;
		}
	    }
	m_totalLoginNodes -= total;
	if (m_totalLoginNodes < 0)  m_totalLoginNodes = 0;
	return total;
	}

    /**
     * Unlike the login version, this removes every matching entry in each bucket.
     */
    public int onDeamandVsEventDelUser(String dacs_user)
    /* Delete user from list of ondemand events
       occurs on receiving of logout
    */
	{
	int total = 0;
	for (int i=0;i<ON_DEMAND_HASH;i++)
	    {
	    Vector il = m_DacsOnDemandVsEvent[i];

	    int j=0;
	    while (j<il.size())
		{
		if (((DACS_ONDEMAND_VS_EVENT)il.elementAt(j)).m_dacsUser.compareTo(dacs_user) == 0)
		    {
		    total++;
		    il.removeElementAt(j);
		    }
		else
		    j++;
		}
	    }
	m_totalVsNodes -= total;
	if (m_totalVsNodes < 0)  m_totalVsNodes = 0;
	return total;
	}

    /**
     * Returns true when the event should be counted, that is when the user/ai pair is new or was
     * last seen an hour or more before lastEventTime; the stored time is then updated. An empty
     * user is never recorded and returns false, and a null user throws.
     */
    public boolean onDemandRecentEvent(String _dacs_user,int _ai,long lastEventTime)
    /*  Determine if a particular user/aid combination has been seen in the last OD_DEMAND_AGE_RESET
     */
	{
	if (_dacs_user.length() == 0)
	    return false;
	int hashkey = od_hash_key(_dacs_user,_ai,ON_DEMAND_HASH);
	Vector il =	m_DacsOnDemandEvent[hashkey];
	//scan through list to see if the user/ai pair exists
	Enumeration e = il.elements();
	while (e.hasMoreElements())
	    {
	    DACS_ONDEMAND_EVENT qn = (DACS_ONDEMAND_EVENT)e.nextElement();
	    if ( (qn.m_ais == _ai) && (qn.m_dacsUser.compareTo(_dacs_user) == 0) )
		{
		// Strict less-than, so an event exactly OD_DEMAND_AGE_RESET after the last one counts as
		// new.
		if (lastEventTime < (qn.m_lastEvent + OD_DEMAND_AGE_RESET)) // not timed out
		    return false;
		qn.m_lastEvent = lastEventTime; // update the time
		return true;
		}
	    }
    	// else create new ondemand list for this user/aid pair
	il.add(new DACS_ONDEMAND_EVENT(_dacs_user,_ai,lastEventTime));
	m_totalNodes++;
	return true;
	}

    /**
     * Returns true for a new user, for a user last seen an hour or more ago, or when _maxLogin
     * rises above the stored maximum within the hour. A new entry stores 0 rather than _maxLogin,
     * so the next call within the hour with any _maxLogin above 0 also returns true.
     */
    public boolean onDemandLoginRecentEvent(String _dacs_user,int _maxLogin,long lastEventTime)
    /*  Determine if the user has been seen in the last OD_DEMAND_AGE_RESET
	(the structure indexed by user name only)
     */
	{
	if (_dacs_user.length() == 0)
	    return false;
	// Hashed on the user name alone, with ai fixed at 0, so there is one entry per user.
	int hashkey = od_hash_key(_dacs_user,0,ON_DEMAND_HASH);
	Vector il =	m_DacsOnDemandLoginEvent[hashkey];
	//scan through list to see if the user exists
	Enumeration e = il.elements();
	while (e.hasMoreElements())
	    {
	    DACS_ONDEMAND_LOGIN_EVENT qn = (DACS_ONDEMAND_LOGIN_EVENT)e.nextElement();
	    if (qn.m_dacsUser.compareTo(_dacs_user) == 0)
		{
		//user is already in the collection list.
		if (lastEventTime < (qn.m_lastEvent + OD_DEMAND_AGE_RESET)) // not timed out
		    {
		    if (_maxLogin > qn.m_maxOdLogins)
			{ // maxOdLogins has gone up
			qn.m_maxOdLogins = _maxLogin;
			qn.m_lastEvent = lastEventTime; // update the time
			return true;
			}
		    return false;
		    }
		else
		    {
		    qn.m_lastEvent = lastEventTime; // update the time
		    return true;
		    }
		}
	    }
	// else create new ondemand list for this user, since one not found
	il.add(new DACS_ONDEMAND_LOGIN_EVENT(_dacs_user,0,lastEventTime));
	m_totalLoginNodes++;
	return true;
	}

    public boolean onDemandVsRecentEvent(String _dacs_user,String _odvsendpoint,long lastEventTime)
    /* Determine if the user/odvs pair has been seen in the last OD_DEMAND_AGE_RESET
    */
	{
	if(_dacs_user.length() == 0)
	    return false;
	//hash on user then vsendpoint
	int hashkey = od_hashs_key(_dacs_user,_odvsendpoint,ON_DEMAND_HASH);
	Vector il = m_DacsOnDemandVsEvent[hashkey];
	//scan through list to see if the user/odvs pair exists
	Enumeration e = il.elements();
	while(e.hasMoreElements())
	    {
	    DACS_ONDEMAND_VS_EVENT qn = (DACS_ONDEMAND_VS_EVENT)e.nextElement();
	    // Both the user and the endpoint name must match exactly.
	    if ((qn.m_dacsUser.compareTo(_dacs_user) == 0) && (qn.m_odvsName.compareTo(_odvsendpoint) == 0))
		{
		//user/odvs pair is already in the collection list.
		if(lastEventTime < (qn.m_lastEvent + OD_DEMAND_AGE_RESET)) // not timed out
		    return false;
		else
		    {
		    qn.m_lastEvent = lastEventTime; // update the time
		    return true;
		    }
		}
	    }
	// else create new ondemand list for this user/odvs pair
	il.add(new DACS_ONDEMAND_VS_EVENT (_dacs_user,_odvsendpoint,lastEventTime)); // new user/odvs endpoint pair
	m_totalVsNodes++;
	return true;
	}

    private int od_hash_key(String dacs_user,int ai,int hsize)
	{
	int tmp,total = 0;
	for(int i=0;i < dacs_user.length();i++) 
	    {
	    tmp = (total<<4)+dacs_user.charAt(i);
	    total = tmp ^ (tmp>>12);
	    }
	tmp = (total<<4)+(ai & 0x0000FF);
	total = tmp ^ (tmp>>12);
	tmp = (total<<4)+((ai<<8) & 0x0000FF);
	total = tmp ^ (tmp>>12);
	total = total % hsize;
	return (total & 0x7FFFFFFF);
	}

    private int od_hashs_key(String dacs_user,String endpoint,int hsize)
	{
	int tmp,total = 0;
	for(int i=0;i < dacs_user.length();i++) 
	    {
	    tmp = (total<<4)+dacs_user.charAt(i);
	    total = tmp ^ (tmp>>12);
	    }
	for (int i=0;i < endpoint.length();i++) 
	    {
	    tmp = (total<<4)+endpoint.charAt(i);
	    total = tmp ^ (tmp>>12);
	    }
	total = total % hsize;
	return (total & 0x7FFFFFFF);
	}
}
