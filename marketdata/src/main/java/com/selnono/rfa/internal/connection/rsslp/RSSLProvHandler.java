/*
 * Extends PubHandler for a provider channel session server and keeps its own references to the
 * component name and server. createPubItem always returns null, so this handler never yields a
 * publish item.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.PubItem;

public class RSSLProvHandler extends PubHandler
{
	protected ComponentName _componentName;
	protected RSSLChannelSessionServer _channelSessionServer;
	
	public RSSLProvHandler(ComponentName componentName, RSSLChannelSessionServer channelSessionServer) {
		super(componentName, channelSessionServer);
		_componentName = componentName;
		_channelSessionServer = channelSessionServer;
	}
	
	@Override
	public PubItem createPubItem(RequestMessage requestMsg) {
		return null;
	}
}
