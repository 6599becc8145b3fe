package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.res.SessionKeys;

/**
 * Applications specify an interest in connection statistics for a
 * specific connectionName using OMMConnectionStatsIntSpec class.
 *
 * @see com.selnono.rfa.session.omm.OMMConnectionStatsEvent
 */
public class OMMConnectionStatsIntSpec implements  InterestSpec
{
	/**
     * Returns the type of this interest specification.
	 * @see com.selnono.rfa.session.omm.OMMConnectionStatsEvent
	 */
    public int getInterestSpecType()
    {
        return 131;
    }

	/**
     * Assigns the connection for which the statistics are requested.
     * @param connectionName Name of the connection which the stats are being registered for.
     */
    public void setConnectionName(String connectionName)
    {
        // Not validated, so null is stored as given.
        _connectionName = connectionName;
    }
    
    /**
     * Set the interval at which the statistics are delivered.
     * If the interval is 0 or negative, IllegalArgumentException
     * is thrown.
     * @param statsInterval Interval at which the statistics are delivered.
     */
    public void setStatsInterval(long statsInterval)
    {
        // Checked before assignment. A rejected value, such as 0 or -5, throws and leaves the
        // previous interval in place.
        if (statsInterval <= 0)
            throw new IllegalArgumentException(SessionKeys.INVALID_CONN_STATS_INTERVAL.format());

        _statsInterval = statsInterval;
    }

    /**
     * Retrieve the name of the connection for which the statistics
     * is being requested.
     * @return Name of the connection for which the statistics
     * is being requested.
     */
    public String getConnectionName()
    {
        return _connectionName;
    }
     
    /**
     * Retrieve current interval period for which the statistics
     * is sent.
     * @return _statsInterval value the interval period for which the
     * connection statistics will be sent.
     */
    public long getStatsInterval()
    {
        return _statsInterval;
    }

    /**
	 * Creates and returns a complete copy of this object.
	 * @return A complete copy of this object.
	 */
	public Object clone()
	{
        OMMConnectionStatsIntSpec my = new OMMConnectionStatsIntSpec();
        // Strings are immutable, so copying the reference is a complete copy of the name.
        my._connectionName = _connectionName;
        my._statsInterval = _statsInterval;
		return my;
	}

    private String _connectionName;
    /**
     * Stays 0 until set. The setter never accepts 0, so 0 means no interval has been assigned.
     */
    private long _statsInterval;
}
