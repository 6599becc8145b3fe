/*
 * Subscription handler for the Sass3 connection. It builds the request throttle queue from this
 * connection's throttle keys and loads per-connection settings into protected fields. Each
 * watchlist entry reads those fields directly while subscribing and handling responses. The fields
 * are the subscribe timeout, the news prefix, the sector-retry flag and the stale-update flag.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.connection.md.MDSubHandler;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;

/**
 * Subscription handler implementation for Sass 3 connection.
 * Subscription handler creates new Sass3WatchlistEntry objects.
 */
public class Sass3SubHandler extends MDSubHandler
{
    /**
     * Timeout in whole seconds, passed to every subscribe call.
     */
    protected int      _secondsTimeout;
    /**
     * When true, a response with reason code 17 is logged as a failed subscription, and entries
     * that guess sectors retry with another sector.
     */
    protected boolean  _sectorRetryForNotFound;
    /**
     * Entries whose item name begins with this prefix are flagged as legacy news.
     */
    protected String   _newsPrefix;
    /**
     * Passed into every item event message the entries build.
     */
    protected boolean  _updatesChangeStaleState;

	public Sass3SubHandler(ComponentName ncn, Sass3Connection c)
	{
		super(ncn, c);

		initThrottleQueue(Sass3ConnectionConfigKeys.throttleType,
				  Sass3ConnectionConfigKeys.throttleTimerInterval,
				  Sass3ConnectionConfigKeys.throttleRequestsPerInterval,
				  Sass3ConnectionConfigKeys.throttleMaxCount,
				  Sass3ConnectionConfigKeys.throttleBatchCount);

		// Settings are loaded in the constructor so they are in place before any entry is created.
		readConfiguration();
	}

	//
	// implementation of MDSubHandler
	//
	protected WatchlistEntry createWatchlistEntryImpl(OpenReqMsg requestMsg)
	{
		return new Sass3WatchlistEntry(this,
                                       (SubOpenReqMsg)requestMsg);
	}

	protected void readConfiguration()
	{
		// convert to seconds.
		_secondsTimeout = ContextImpl.configDb().variable
            (_componentName, ComponentPath.CONNECTIONS,
			 Sass3ConnectionConfigKeys.marketDataItemSubTimeout) / 1000;

		_newsPrefix = ContextImpl.configDb().variable
            (_componentName, ComponentPath.CONNECTIONS,
			 Sass3ConnectionConfigKeys.newsPrefix);

        _sectorRetryForNotFound = ContextImpl.configDb().variable
            (_componentName, ComponentPath.CONNECTIONS,
			 Sass3ConnectionConfigKeys.sectorRetryForNotFound);

        _updatesChangeStaleState = ContextImpl.configDb().variable
            (_componentName, ComponentPath.CONNECTIONS,
			 Sass3ConnectionConfigKeys.allowUpdatesToChangeStaleToOk);
    }

}
