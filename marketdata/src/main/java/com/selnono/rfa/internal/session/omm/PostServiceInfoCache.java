package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.connection.ConnectionImpl;

/*
 * Caches a connection and whether the posting feature is available on it.
 */
public class PostServiceInfoCache 
{
	public ConnectionImpl _connection;
	boolean        _bPostFeatureAvailable;

	/**
	 * Posting availability starts false until setPostingFeatureAvailability is called.
	 */
	public PostServiceInfoCache(ConnectionImpl conn, String svcName)
	{
	      _connection            = conn;
	}

	public void setPostingFeatureAvailability(boolean bAvailable)
	{
		_bPostFeatureAvailable = bAvailable;
	}
	
	public boolean isPostingAvailable()
	{
		return _bPostFeatureAvailable;
	}
}
