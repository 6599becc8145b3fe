package com.selnono.ssl;

/**
 * Sink side of an SSL mount: mounts to a server, posts requests and hands received messages to
 * its SapiClient.
 */
public interface SapiSubscriber
{
	public void setSapiSubscriberClient(SapiClient client);

	public SinkMountOptions getSinkMountOptions();

	public void sinkMount(SinkMountOptions options) throws SapiException;

	public SSLMsg getSSLMsg();

	/**
	 * Sends a request. The message belongs to the subscriber afterwards.
	 */
	public void postMsg(SSLMsg msg) throws SapiException;

	public String getHostName();

	public boolean isDictionaryDownloadSupported();

	public void cleanup(String reason);
}
