package com.selnono.sass3j;

/**
 * A connection to a service table: the sessions it uses, its state and the requests
 * it carries. The implementation (JniTibServiceTable) sends the requests to the sass3j adapter.
 */
public abstract class ServiceTable {

	/** subscribe session */
	protected String _rvService;
	protected String _rvNetwork;
	protected String _rvDaemon;

	/** update session, used only when set */
	protected boolean _useSeparateUpdateSession = false;
	protected String _rvUpdateService;
	protected String _rvUpdateNetwork;
	protected String _rvUpdateDaemon;

	/** publish session, used only when set */
	protected boolean _useSeparatePublishSession = false;
	protected String _rvPublishService;
	protected String _rvPublishNetwork;
	protected String _rvPublishDaemon;

	/** connection state and the text of its last change */
	protected volatile boolean _connected = false;
	protected String _text = "";

	public void setSubscribeSession(String service, String network, String daemon) {
		_rvService = service;
		_rvNetwork = network;
		_rvDaemon = daemon;
	}

	public void setUpdateSession(String service, String network, String daemon) {
		_useSeparateUpdateSession = true;
		_rvUpdateService = service;
		_rvUpdateNetwork = network;
		_rvUpdateDaemon = daemon;
	}

	public void setPublishSession(String service, String network, String daemon) {
		_useSeparatePublishSession = true;
		_rvPublishService = service;
		_rvPublishNetwork = network;
		_rvPublishDaemon = daemon;
	}

	public boolean connected() {
		return _connected;
	}

	public String text() {
		return _text;
	}

	public abstract void connect();

	public abstract void destroy();

	public abstract Object subscribe(String name, boolean snapshot, int timeout, SubscriptionClient subscriptionClient, Object closure);

	public abstract void close(Object subHandle);

	public abstract void setContributionClient(ContributionClient contributionClient);

	public abstract void Contribute(String subject, byte[] data, int dataLen, Object userContributionClosure);

	public abstract void setPublicationClient(PublicationClient publicationClient);

	public abstract void Publish(int msgType, int recStatus, String subject, String dataStatusString, int groupId, int publisherId, byte[] data, int dataLen, byte[] entitlementData, int entitlementDataLen);

	public abstract void requestDictionary(DictionaryType dictionaryType, DictionaryClient dictionaryClient);
}
