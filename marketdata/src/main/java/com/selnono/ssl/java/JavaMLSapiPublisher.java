package com.selnono.ssl.java;

import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiPublisher;

/**
 * Wraps a JavaSapiPublisher of a JavaMLSapiPublishServer: messages posted from any thread are
 * queued on the server and sent by the publisher on the server's main loop thread.
 */
public class JavaMLSapiPublisher implements SapiPublisher
{
	JavaMLSapiPublishServer _server;

	JavaSapiPublisher _publisher;

	JavaMLSapiPublisher(JavaMLSapiPublishServer server, JavaSapiPublisher publisher)
	{
		_server = server;
		_publisher = publisher;
	}

	public void setClient(SapiClient client)
	{
		_publisher.setClient(client);
	}

	public SSLMsg getSSLMsg()
	{
		return _publisher.getSSLMsg();
	}

	/**
	 * Queues the message; it is sent by dispatchMsg on the main loop thread.
	 */
	public void postMsg(SSLMsg msg) throws SapiException
	{
		msg.closure = this;
		_server.postMsg(msg);
	}

	/**
	 * Sends a queued message. A failed send cleans up the wrapped publisher.
	 */
	boolean dispatchMsg(SSLMsg msg)
	{
		try
		{
			_publisher.postMsg(msg);
		}
		catch (SapiException ex)
		{
			_publisher.cleanup(ex.getMessage());
			return false;
		}
		return true;
	}
}
