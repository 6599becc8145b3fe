package com.selnono.sass3j.jni;

import com.selnono.sass3j.ConfigDb;
import com.selnono.sass3j.ConnectionClient;
import com.selnono.sass3j.ConnectionClientEx;
import com.selnono.sass3j.ContributionClient;
import com.selnono.sass3j.DictionaryClient;
import com.selnono.sass3j.DictionaryType;
import com.selnono.sass3j.Logger;
import com.selnono.sass3j.PublicationClient;
import com.selnono.sass3j.Sass3JKeys;
import com.selnono.sass3j.ServiceTable;
import com.selnono.sass3j.SubscriptionClient;
import com.selnono.sass3j.jni.adapter.JSass3Adapter;
import com.selnono.sass3j.jni.adapter.JSass3PushAdapter;
import com.selnono.sass3j.jni.message.JConnectionRequestMessage;
import com.selnono.sass3j.jni.message.JConnectionTerminationRequestMessage;
import com.selnono.sass3j.jni.message.JDataDictionaryRequestMessage;
import com.selnono.sass3j.jni.message.JItemCloseRequestMessage;
import com.selnono.sass3j.jni.message.JItemContributionRequestMessage;
import com.selnono.sass3j.jni.message.JItemPublicationRequestMessage;
import com.selnono.sass3j.jni.message.JItemSubscriptionRequestMessage;

import java.util.TimerTask;

/**
 * This is the JNI implementation of the ServiceTable object from Triarch.
 * <p>
 * <b>Summary of Configuration Parameters</b><br>
 *   The following parameters are retrieved from the configuration database
 *   using the component name parameter of the constructor.<br>
 *   <table>
 *      <tr><td>sass3JniInitializeTimeout</td><td>How many seconds to wait for the sass3j library to initialize.
 *                                              <li><b><i>default:</i></b> <code>10</code></li></td></tr>
 *      <tr><td>sass3JniConnectTimeout</td><td>How many seconds to wait for connection acknowledgment.
 *                                              <li><b><i>default:</i></b> <code>60</code></li></td></tr>
 *      <tr><td>singletonSass3Adapter</td><td>Whether only one SASS3JNI adapter should be created and used
 *                                              across an entire application.
 *                                              <li><b><i>default:</i></b> <code>true</code></li></td></tr>
 *      <tr><td>dictionaryTimeout</td><td>The timeout value in milliseconds for dictionary requests.
 *                                              <li><b><i>default:</i></b> <code>15000</code></li></td></tr>
 *   </table>
 *
 * <br>
 * Here is a configuration parameter example:
 *
 * <p><hr><blockquote><pre>
 * #
 * # configuration for JniTibServiceTable, uses the component name parameter to find these values
 * #
 * #     sass3JniInitializeTimeout : how many seconds to wait for the sass3j library to initialize
 * #     sass3JniConnectTimeout    : how many seconds to wait for connection acknowledgment
 * #     singletonSass3Adapter     : should only one SASS3JNI adapter should be created and used
 * #                                 across an entire application (default = true)
 * #
 * jniTibServiceTable {
 *   singletonSass3Adapter      = true
 *   sass3JniInitializeTimeout  = 15
 *   sass3JniConnectTimeout     = 120
 *   dictionaryTimeout          = 15000
 * }
 * </pre></blockquote><hr>
 *
 */
public class JniTibServiceTable extends ServiceTable implements InternalConnectionClient {

	/** static sass3jni adapter and callbackRouter */
	protected static boolean _staticAdapterInitialized = false;
	/**
	 * These three statics are shared by every instance in singleton mode; _instanceCount counts
	 * instances of both modes.
	 */
	protected static JniTibServiceTableCallbackRouter _staticCallbackRouter = null;
	protected static JSass3Adapter _staticAdapter = null;
	protected static int _instanceCount = 0;
	protected ConnectionClient _userConnectionClient;
	protected boolean _acknowledged = false;
	protected volatile boolean _connectionResponseReceived = false;
	protected volatile boolean _waitingForConnection = false;
	protected JniRequestHandle _connectionRequestHandle = null;

	/** an instance callback router, 1-1 relationship with _adapter */
	protected JniTibServiceTableCallbackRouter _callbackRouter = null;

	/** the sass3j adapter for this instance */
	protected JSass3Adapter _adapter = null;
	protected String _componentName;
	protected int _dictionaryTimeout = 15;

	/** adapter parameters */
	protected boolean _singletonAdapter = true;
	protected int _sass3JniInitializeTimeout = 10;
	protected int _sass3JniConnectTimeout = 60;
	protected boolean _dictionarySass3 = true;


	/**
	 * Initializes and starts the sass3jni static adapter.  Call
	 * destroyStaticAdapter to shutdown the adapter.
	 *
	 * @param name         component name
	 * @param logger       the application log receiver
	 * @param configDb     the application configuration database
	 * @param initTimeout  the timeout in seconds to wait for the adapter to startup
	 */
	protected synchronized static void initializeStaticAdapter(String name, Logger logger,
					ConfigDb configDb, int initTimeout) {

		_staticCallbackRouter = new JniTibServiceTableCallbackRouter();
		_staticAdapter = new JSass3PushAdapter(logger, configDb, _staticCallbackRouter);
		// The timeout is configured in seconds, so 10 becomes 10000 ms.
		_staticAdapter.initialize(name, initTimeout*1000); // convert to millisecs
		_staticAdapterInitialized = true;

	}

	/**
	 * Shuts down and destroys the sass3jni static adapter.
	 */
	protected synchronized static void destroyStaticAdapter() {

		// The adapter is shut down before the references are cleared, so a later
		// initializeStaticAdapter builds a new adapter and router.
		_staticAdapter.shutdown();
		_staticAdapterInitialized = false;
		_staticAdapter = null;
		_staticCallbackRouter = null;
	}

	/**
	 * The constructor and initializes the connection client for use.  This
	 * must be called before any other methods are executed.
	 *
	 * @param name         component name
	 * @param logger       the application log receiver
	 * @param configDb     the application configuration database
	 * @param connectionClient the application connection client object
	 */
	public JniTibServiceTable(
		String name,
		Logger logger,
		ConfigDb configDb,
		ConnectionClient connectionClient
		) {
		this._componentName = name;

		/* Store the configuration parameters */
		_sass3JniInitializeTimeout = configDb.intVal(name, "sass3JniInitializeTimeout", "10");
		_sass3JniConnectTimeout = configDb.intVal(name, "sass3JniConnectTimeout", "60");
		_singletonAdapter= configDb.boolVal(name, "singletonSass3Adapter", "true");
		// Configured in milliseconds but stored in whole seconds, so 15000 becomes 15 and any
		// value under 1000 becomes 0.
		_dictionaryTimeout = configDb.intVal(name, "dictionaryTimeout", "15000") / 1000;
		
		// On a JRockit VM dictionary requests are sent with the sass3 flag off; on every other VM
		// it is on.
		if(System.getProperty("java.vm.name").contains("JRockit")) {
			_dictionarySass3 = false;
		}
		
		else {
			_dictionarySass3 = true;
		}

		// Must run after the configuration fields are read, because initializeAdapter uses
		// _singletonAdapter and _sass3JniInitializeTimeout.
		initializeAdapter(name, logger, configDb);
		_userConnectionClient = connectionClient;
	}

	/**
	 * Initializes and starts the sass3jni adapter for this instance.
	 *
	 * @param componentName the application component name
	 * @param logger        the application logger
	 * @param configDb      the application configuration database
	 */
	protected synchronized void initializeAdapter(String componentName, Logger logger, ConfigDb configDb) {
		int initTimeout;
		synchronized (JniTibServiceTable.class) {
		if (_singletonAdapter) {
			// Only the first singleton instance creates the shared adapter, so its component name,
			// logger and configuration are the ones used; later instances share that adapter and
			// router.
			if (!_staticAdapterInitialized)
				initializeStaticAdapter(componentName, logger, configDb, _sass3JniInitializeTimeout);
			_adapter = _staticAdapter;
			_callbackRouter = _staticCallbackRouter;
		} else {

			_callbackRouter = new JniTibServiceTableCallbackRouter();
			_adapter = new JSass3PushAdapter(logger, configDb, _callbackRouter);
			initTimeout = _sass3JniInitializeTimeout * 1000; // convert to millisecs
			this._adapter.initialize(componentName, initTimeout);
		}
		// Counted in both modes; destroy decrements it and closes the shared adapter only when it
		// reaches zero.
		_instanceCount++;
		}
	}


	/**
	 * Initiates a connection for this service and waits for a connection response.
	 */
	public synchronized void connect() {

		synchronouslyEstablishConnection();
	}

	/**
	 * Synchronously sends a connection request and waits for the connection
	 * response or until the connect timeout expires.  On timeout the
	 * connection is terminated and this instance is reset.
	 */
	protected void synchronouslyEstablishConnection() {
		// Once acknowledged, a second connect sends no new request.
		if (_acknowledged)
			return;

		int connectTimeout = _sass3JniConnectTimeout;
		JConnectionRequestMessage msg = new JConnectionRequestMessage();
		msg.setService(_rvService);
		msg.setNetwork(_rvNetwork);
		msg.setDaemon(_rvDaemon);

		msg.setUseSeparateUpdateSession(_useSeparateUpdateSession);
		msg.setUpdateService(_rvUpdateService);
		msg.setUpdateNetwork(_rvUpdateNetwork);
		msg.setUpdateDaemon(_rvUpdateDaemon);

		msg.setUseSeparatePublishSession(_useSeparatePublishSession);
		msg.setPublishService(_rvPublishService);
		msg.setPublishNetwork(_rvPublishNetwork);
		msg.setPublishDaemon(_rvPublishDaemon);

		msg.setInstance(_componentName);

		// The callback is registered before the request is sent, so an acknowledgement arriving at
		// once can already be matched by its closure number.
		_connectionResponseReceived = false;
		// While this flag is set, the ack and nak callbacks may change the connection state;
		// outside the wait they only record that a response came.
		_waitingForConnection = true;
		_connectionRequestHandle = _callbackRouter.addConnectionCallback(msg, this);

		int connectionHandle = _adapter.put(msg);
		// Every later request uses this native handle as its connection handle;
		// setContributionClient and setPublicationClient treat 0 as not connected.
		_connectionRequestHandle._nativeRequestHandle = connectionHandle;

		/* Wait for the connection response */
		int sleepTime = 500;
		int timeslept = 0;
		while (!_connectionResponseReceived) {
			try {
				// Polls every 500 ms and stops once more than connectTimeout seconds have been
				// slept; with 60 that is 121 sleeps, 60500 ms. An interrupt ends the wait like a
				// timeout.
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
			timeslept += sleepTime;
			if (timeslept > connectTimeout * 1000)
				break;
		}
		_waitingForConnection = false;
		// _connected is set by processConnectionAck, or by processConnectionUp if that arrives
		// first.
		if (_connected)
			return;
		if (!_connected) {
			// A nak during the wait has already reset this instance; only the no-response case is
			// terminated here, leaving the timeout text in _text.
			if (!_connectionResponseReceived) {
				_text = Sass3JKeys.CONNECTION_RESPONSE_TIMEOUT.format();
				reset();
			}
		}
	}

	public Object subscribe(String name, boolean snapshot, int timeout, SubscriptionClient subscriptionClient, Object closure) {
		JItemSubscriptionRequestMessage msg = new JItemSubscriptionRequestMessage();
		msg.setSubject(name);
		msg.setSnapshot(snapshot);
		msg.setTimeout(timeout);
		// Requires connect to have been called, since _connectionRequestHandle is assigned only
		// there.
		msg.setConnectionHandle(_connectionRequestHandle._nativeRequestHandle);
		// Registered before the request is sent; the native handle is stored afterwards so close
		// can name the original request.
		JniRequestHandle requestHandle = _callbackRouter.addSubscriptionCallback(msg, subscriptionClient, closure);
		int nativeHandle = _adapter.put(msg);
		requestHandle._nativeRequestHandle = nativeHandle;
		return  requestHandle;
	}

	public void close(Object subHandle) {
		JniRequestHandle requestHandle = (JniRequestHandle)subHandle;
		// The callback is removed first, so responses arriving after close are dropped by the
		// router.
		_callbackRouter.removeSubscriptionCallback(requestHandle);
		JItemCloseRequestMessage msg = new JItemCloseRequestMessage();
		msg.setConnectionHandle(_connectionRequestHandle._nativeRequestHandle);
		msg.setOriginalRequestHandle(requestHandle._nativeRequestHandle);
		_adapter.put(msg);
	}

	public void setContributionClient(ContributionClient contributionClient) {
		// Throws until a connection request has been sent and given a native handle.
		if (_connectionRequestHandle == null || _connectionRequestHandle._nativeRequestHandle==0) {
			throw new RuntimeException(Sass3JKeys.CANNOT_SET_WITHOUT_CONNECTING.format("ConnectionClient"));
		}
		// Contribution and publication clients are keyed by the native connection handle,
		// replacing any client set before.
		_callbackRouter.addContributionClient(_connectionRequestHandle._nativeRequestHandle, contributionClient);
	}

	public void Contribute(String subject, byte[] data, int dataLen, Object userContributionClosure) {
		JItemContributionRequestMessage msg = new JItemContributionRequestMessage();
		msg.setSubject(subject);
		msg.setData(data);
		msg.setDataLen(dataLen);
		msg.setConnectionHandle(_connectionRequestHandle._nativeRequestHandle);
		// The router hands back a closure number, which the response or failure uses to find the
		// user closure.
		msg.setClosure(_callbackRouter.registerContributionClosure(userContributionClosure));
		_adapter.put(msg);
	}

	public void setPublicationClient(PublicationClient publicationClient) {
		if (_connectionRequestHandle == null || _connectionRequestHandle._nativeRequestHandle==0) {
			throw new RuntimeException(Sass3JKeys.CANNOT_SET_WITHOUT_CONNECTING.format("PublicationClient"));
		}
		_callbackRouter.addPublicationClient(_connectionRequestHandle._nativeRequestHandle, publicationClient);
	}
	public void Publish(int msgType, int recStatus, String subject, String dataStatusString, int groupId, int publisherId, byte[] data, int dataLen, byte[] entitlementData, int entitlementDataLen) {
		JItemPublicationRequestMessage msg = new JItemPublicationRequestMessage();
		msg.setMsgType(msgType);
		msg.setRecStatus(recStatus);
		msg.setSubject(subject);
		msg.setDataStatusStr(dataStatusString);
		msg.setGroupId(groupId);
		msg.setPublisherId(publisherId);
		msg.setData(data);
		msg.setDataLen(dataLen);
		msg.setEntitlementData(entitlementData);
		msg.setEntitlementDataLen(entitlementDataLen);
		msg.setConnectionHandle(_connectionRequestHandle._nativeRequestHandle);
		// Publications carry closure 0, which the router never issues; their failures are routed
		// by connection handle.
		msg.setClosure(0);
		_adapter.put(msg);
	}

	public void requestDictionary(DictionaryType dictionaryType, DictionaryClient dictionaryClient) {
		JDataDictionaryRequestMessage msg = new JDataDictionaryRequestMessage();
		msg.setConnectionHandle(_connectionRequestHandle._nativeRequestHandle);
		_callbackRouter.addDictionaryClient(msg, dictionaryClient);
		// The native code is the reverse of DictionaryType's own values: MFEED is sent as 2, QFORM
		// and any other value as 1.
		msg.setDictionaryType(dictionaryType == DictionaryType.MFEED ? 2 : 1);
		// In whole seconds, derived from dictionaryTimeout in the constructor.
		msg.setTimeout(_dictionaryTimeout);
		msg.setDictionarySass3(_dictionarySass3);
		_adapter.put(msg);
	}

	/**
	 * Removes the connection callback and the clients for this connection; a termination request
	 * is sent only if no response ever came.
	 */
	protected void reset() {
		if (_connectionRequestHandle == null)
			return;
		_callbackRouter.removeConnectionCallback(_connectionRequestHandle);
		_callbackRouter.removeContributionClient(_connectionRequestHandle._nativeRequestHandle);
		_callbackRouter.removePublicationClient(_connectionRequestHandle._nativeRequestHandle);
		if (!_connectionResponseReceived) {
			JConnectionTerminationRequestMessage endMsg = new JConnectionTerminationRequestMessage();
			endMsg.setConnectionHandle(_connectionRequestHandle._nativeRequestHandle);
			_adapter.put(endMsg);
		}
		_acknowledged = false;
		_connected = false;
	}

	public synchronized void destroy() {
		reset();
		synchronized (JniTibServiceTable.class) {
		_instanceCount--;
		// With a shared adapter, only the last instance destroyed shuts it down; otherwise this
		// instance's own adapter is shut down.
		if (_singletonAdapter) {
			if (_instanceCount==0)
				destroyStaticAdapter();

		} else {
			_adapter.shutdown();
		}
		}
	}
	/**
	 * Called from the router on the adapter's callback thread.
	 */
	public void processConnectionAck() {
		if (_waitingForConnection) {
			_acknowledged = true;
			_connected = true;
		}
		_connectionResponseReceived = true;
	}
	/**
	 * A nak during the wait resets at once; because a response was received, reset sends no
	 * termination request.
	 */
	public void processConnectionNak(String text) {
		boolean waiting = _waitingForConnection;
		if (waiting) {
			_text = text;
			_acknowledged = false;
			_connected = false;
		}
		_connectionResponseReceived = true;
		if (waiting)
			reset();
	}
	/**
	 * Up, down and info events are applied whether or not a connect is waiting, and forwarded to
	 * the user client.
	 */
	public void processConnectionUp(String text) {
		_connected = true;
		_text = text;
		_userConnectionClient.processConnectionUp(this, text);
	}
	public void processConnectionDown(String text) {
		_connected = false;
		_text = text;
		_userConnectionClient.processConnectionDown(this, text);
	}
	public void processConnectionInfo(String text) {
		_text = text;
		_userConnectionClient.processConnectionInfo(this, text);
	}
	public void processSourceTable(int status, byte[] table) {
		_userConnectionClient.processSourceTable(this, status, table);
	}

	public void processServiceUp(String name) {
		// Service events reach only a ConnectionClientEx; other clients never see them.
		if (_userConnectionClient instanceof ConnectionClientEx) {
			ConnectionClientEx userConnectionClientEx = (ConnectionClientEx)_userConnectionClient;
			userConnectionClientEx.processServiceUp(this, name);
		}
	}

	public void processServiceDown(String name) {
		if (_userConnectionClient instanceof ConnectionClientEx) {
			ConnectionClientEx userConnectionClientEx = (ConnectionClientEx)_userConnectionClient;
			userConnectionClientEx.processServiceDown(this, name);
		}
	}

	/**
	 * A simple destroy task.  This allows the client to clean up resources in a different thread from the callback.
	 *
	 *
	 */
	class DestroyTask extends TimerTask {

		JniTibServiceTable _svcTable;
		/**
		 * Create a DestroyTask to be executed at a later time.
		 */
		DestroyTask(JniTibServiceTable svcTable) {
			this._svcTable = svcTable;
		}


		/**
		 * Destroys the service table, if one was given.
		 */
		public void run() {
			// A null table is ignored, so the task does nothing.
			if (_svcTable!=null)
				_svcTable.destroy();

		}
	}
}
