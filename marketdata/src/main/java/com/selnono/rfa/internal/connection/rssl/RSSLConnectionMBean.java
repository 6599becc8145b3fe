/*
 * Read-only getters for managing an RSSL connection, adding to the general connection view its
 * server list and host, login state and credential status, watchlist item counts, login request
 * fields and a service name-to-id listing.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.internal.connection.ConnectionImplMBean;

public interface RSSLConnectionMBean extends ConnectionImplMBean 
{
	String getServerList();
	String getHostName();
	String getLoginState();
	int getItemPendingCount();
	int getItemWaitingCount();
	int getItemOpenCount();
	int getItemHandleCount();
	boolean getIsEmptyWatchlist();
	int getBatchReqCount();
	String getUserName();
	String getAppId();
	String getPosition();
	int getNameType();
	int getSingleOpen();
	int getAllowSuspect();	
	String[] getServiceNameIDMap();

	boolean getIsLoginCredentialsUpdated();
	boolean getIsMainLoginCredentialsValid();
	String getUpdatedUserName();

	int getRSSLConnectionDump();
}
