/*
 * Holds the fields of a connection request, which JMessageConverter writes after the common
 * header: the subscribe session strings, a flag and strings for the update session, a flag and
 * strings for the publish session, then the instance. The setters only store values. Strings left
 * unset stay null and are written as empty strings, and flags left unset are written as 0.
 */
package com.selnono.sass3j.jni.message;

/**
 * Opens a connection with its subscribe session and, when used, its separate update and
 * publish sessions.
 */
public class JConnectionRequestMessage extends JMessage {

	protected String _service;
	protected String _network;
	protected String _daemon;
	/**
	 * Written as the int 1 or 0 just before the update strings, which are written whatever this
	 * flag holds.
	 */
	protected boolean _useSeparateUpdateSession;
	protected String _updateService;
	protected String _updateNetwork;
	protected String _updateDaemon;
	protected boolean _useSeparatePublishSession;
	protected String _publishService;
	protected String _publishNetwork;
	protected String _publishDaemon;
	protected String _instance;

	public JConnectionRequestMessage() {
		// Type 0, which is also the code of the NAK that answers this request.
		super(CONNECTION_REQUEST);
	}

	public void setService(String service) {
		_service = service;
	}

	public void setNetwork(String network) {
		_network = network;
	}

	public void setDaemon(String daemon) {
		_daemon = daemon;
	}

	public void setUseSeparateUpdateSession(boolean useSeparateUpdateSession) {
		_useSeparateUpdateSession = useSeparateUpdateSession;
	}

	public void setUpdateService(String updateService) {
		_updateService = updateService;
	}

	public void setUpdateNetwork(String updateNetwork) {
		_updateNetwork = updateNetwork;
	}

	public void setUpdateDaemon(String updateDaemon) {
		_updateDaemon = updateDaemon;
	}

	public void setUseSeparatePublishSession(boolean useSeparatePublishSession) {
		_useSeparatePublishSession = useSeparatePublishSession;
	}

	public void setPublishService(String publishService) {
		_publishService = publishService;
	}

	public void setPublishNetwork(String publishNetwork) {
		_publishNetwork = publishNetwork;
	}

	public void setPublishDaemon(String publishDaemon) {
		_publishDaemon = publishDaemon;
	}

	/** The component name of the connection. */
	public void setInstance(String instance) {
		_instance = instance;
	}
}
