/*
 * Listens for publisher sessions through a transport Server. sourceMount validates and stores the
 * mount options, builds transport Options from numbered option keys, and creates a Server with an
 * SipcProtocolManager. It registers this object as the server's ServerClient and connects; a
 * TransportException is rethrown as a SapiException. Each new connection becomes a
 * JavaSapiPublisher, which stays in _publishers until its own cleanup removes it. Publishers read
 * this object's logger, trace level, options, service table, main loop and client directly, so
 * sourceMount must run before any session arrives.
 */
package com.selnono.ssl.java;

import com.selnono.ipc.Options;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.Server;
import com.selnono.ipc.ServerClient;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiPublishServer;
import com.selnono.ssl.SapiPublishServerClient;
import com.selnono.ssl.SourceMountOptions;
import com.selnono.ssl.java.ipc.SipcProtocolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JavaSapiPublishServer
		implements SapiPublishServer, ServerClient
{
	boolean _isListening;

	TraceLogger _logger;

	/**
	 * Trace level taken from the mount options; each publisher copies it when it is created.
	 */
	int _trace;

	Server _server;

	List<JavaSapiPublisher> _publishers = new LinkedList<JavaSapiPublisher>();

	SourceMountOptions _mountOptions;

	/**
	 * Read by each publisher's postMsg to decide whether service ids are filled in.
	 */
	boolean _bandwidthEnhancement;

	/**
	 * When this is exactly 1, publishers stamp the current time on messages for which the
	 * transport gives no creation time.
	 */
	int _latencyMeasure;

	int _maxUserMsgSize;

	/**
	 * Receives the session requests raised by publishers for unmounted sessions.
	 */
	SapiPublishServerClient _client;

	MainLoop _mainloop;

	/**
	 * Never reassigned, so it stays 0; it is used as the logger id and as Options.id.
	 */
	private int _id = 0;

	/**
	 * Service table shared by all publishers; it maps service names to ids.
	 */
	ServiceTable _serviceTable;

	static int Id = 0;

	public JavaSapiPublishServer(MainLoop mainloop)
	{
		_mainloop = mainloop;
		_serviceTable = new ServiceTable();
	}

	public void initialize(SapiPublishServerClient client) throws SapiException
	{
		_client = client;
	}

	public void sourceMount(SourceMountOptions options) throws SapiException
	{
		// Runs first, so the logger exists before it is put into Options, and invalid options
		// throw before a Server is built.
		saveSrcMountOptions(options);

		Options renderedOptions = new Options();
		renderedOptions.logger = _logger;
		renderedOptions.id = getId();
		renderedOptions.trace = options.getInt((byte) 11);
		// Only bit 0x02 of this option turns latency measurement on: a value of 3 enables it, a
		// value of 1 does not.
		renderedOptions.latencyMeasure = 
			(options.getInt((byte) 14) & 0x02) != 0;
		renderedOptions.compressionType = 
			options.getInt((byte) 15);
		renderedOptions.pingInterval = 
			options.getInt((byte) 7);
		// The minimum ping interval is set equal to the configured interval.
		renderedOptions.minPingInterval = renderedOptions.pingInterval;
		renderedOptions.numInBuf = 
			options.getInt((byte) 5);
		renderedOptions.numOutBuf = 
			options.getInt((byte) 6);
		renderedOptions.inBufSize = 
			options.getInt((byte) 12);
		renderedOptions.outBufSize = 
			options.getInt((byte) 13);
		renderedOptions.maxUserMsgSize = 
			options.getInt((byte) 16);
		renderedOptions.portNumber = options.getPort();
		renderedOptions.tunnelingType = "None";
		renderedOptions.connectionTimeout = 
		 	options.getInt((byte) 4);
		_server = new Server(
			renderedOptions, _mainloop, new SipcProtocolManager());
		_server.setClient(this);

		try
		{
			_server.connect();
			// Set only after connect succeeds.
			_isListening = true;
		}
		catch (TransportException ex)
		{
			throw new SapiException(ex);
		}
	}

	private void saveSrcMountOptions(SourceMountOptions options)
			throws SapiException
	{
		// Validation comes before any assignment, so invalid options leave the fields unchanged.
		options.validate();
		_mountOptions = options;
		_logger = new TraceLogger("com.selnono.sslp", _id, 
			options.logFileName());

		_trace = options.getInt((byte) 10);

		_bandwidthEnhancement = 
			options.getBoolean((byte) 9);

		_latencyMeasure = 
			options.getInt((byte) 14);


		_maxUserMsgSize = 
			options.getInt((byte) 16);
	}

	public void cleanup()
	{
		_isListening = false;
		// The Server is cleaned up before the publishers, so no new session can be added to the
		// list while it is torn down.
		if (_server != null)
			_server.cleanup();
		_server = null;
		_serviceTable = null;
		if (_publishers != null)
		{
			// Iterate over a copy: each publisher removes itself from _publishers.
			for (JavaSapiPublisher publisher : new ArrayList<JavaSapiPublisher>(_publishers))
				publisher.cleanup("");
		}
		// Everything is released, so this instance cannot be mounted again.
		_publishers = null;
		_mountOptions = null;
		_client = null;
		_mainloop = null;
		if (_logger != null)
		{
			_logger.cleanup();
			_logger = null;
		}
	}

	public boolean isListening()
	{
		return _isListening;
	}

	public SourceMountOptions getSourceMountOptions()
	{
		// Returns a new SourceMountOptions built with false, not the saved _mountOptions.
		return new SourceMountOptions(false);
	}

	public List<JavaSapiPublisher> getSapiPublishers()
	{
		// Returns the live list, which publishers modify during their cleanup.
		return _publishers;
	}

	// //////////////////////////////////////////////////////
	// ServerClient
	// //////////////////////////////////////////////////////

	public void processNewSession(PubConnection connection)
			throws TransportException
	{

		JavaSapiPublisher publisher = new JavaSapiPublisher(this, connection);
		// Added before accept, so an accept that fails still leaves the publisher in the list.
		_publishers.add(publisher);

		try
		{
			connection.accept();
		}
		catch (IOException ex)
		{
			throw new TransportException(ex);
		}
	}

	public void processNewSessionHTTP(PubConnection connection)
			throws TransportException
	{
		/* NO-OP */
	}

	public void setNewSession(PubConnection conn1, PubConnection conn2)
	{
		/* NO-OP */
	}

	static synchronized int getNextId()
	{
		return Id++;
	}

	protected int getId()
	{
		// Always 0, because _id is never reassigned.
		return _id;
	}

}
