/*
 * Connects the framework's market data connection to a subscriber from the com.selnono.ssl library
 * and handles that subscriber's callbacks. readConfigurationImpl loads identity, server list,
 * timing, trace and retry settings from the configuration database into fields. startupHook then
 * takes the JNI or Java path: it creates the subscriber, wires its callbacks either straight to
 * this object or through a proxy event queue, copies the fields into sink mount options and
 * mounts. Callbacks send data to the dictionary, continuation and subscription handlers, and turn
 * connect and disconnect into connection statuses. cleanupImpl releases the subscriber and queue.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.common.TokenizedPrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.EventQueueExt;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDServiceInfo;
import com.selnono.rfa.internal.connection.md.SSLConversions;
import com.selnono.rfa.internal.connection.md.SapiClientProxyQueue;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.event.MarketDataSvcStatus;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiSubscriber;
import com.selnono.ssl.SinkMountOptions;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * SSL Connection.
 */
public class SSLConnection extends MDConnectionImpl implements SapiClient {
	protected int _contTimeout;
        /**
         * Returned by getPermFieldName and set to null by cleanupImpl.
         */
        protected String _permFID;
        /**
         * Created by connectImplJni or connectImplJava, and null before the first connect and
         * after cleanupImpl.
         */
        protected SapiSubscriber _sapi;
        /**
         * When true, initCapabilities adds the 0x80 capability bit even for a tokenized principal
         * identity.
         */
        protected boolean _allowProxyAndServerEntitlements;

	/**
	 * The user name, application key and position are filled from a tokenized identity, a standard
	 * identity or the userName config value, and setMountOptions passes them to the mount options.
	 */
	protected String _mountUserName;
	protected String _mountPosition;
	protected String _mountApplKey;
	protected String _mountInstanceId;
	/**
	 * Obtained from the subscriber in setMountOptions and null until then; processConnected and
	 * isRetryConnect read option 35 back from it, and getParameters prints it.
	 */
	protected SinkMountOptions _options;
	/**
	 * Held in milliseconds; setMountOptions divides it by 1000, so 10000 becomes 10.
	 */
	protected int _connectionTimeout;
	/**
	 * Byte value of a named com.selnono.ssl.SSL constant, or 0 when no name is configured or the
	 * lookup fails.
	 */
	protected byte _latencyMeasure;
	/**
	 * Bitwise OR of the configured trace flag constants; _ipcExtTraceFlags is always set to the
	 * same value.
	 */
	protected int _ipcTraceFlags;
	protected int _ipcExtTraceFlags;
	/**
	 * Server names separated by single spaces, with no leading or trailing space.
	 */
	protected String _serverList;
	protected int _portNumber;
	/**
	 * Milliseconds, never below 1000 after readConfigurationImpl.
	 */
	protected int _pingInterval;
	protected int _connectMaxRetryDelay;
	protected int _logFileSize;
	protected String _logFileName;
	protected String _transportProtocol;
	protected int _sslMountVersion;
	protected int _compressionType;
	/**
	 * Chooses between connectImplJni and connectImplJava in startupHook.
	 */
	protected boolean _useJni;
	protected boolean _mountTrace;
	protected boolean _convertSPI;
	/**
	 * Read as "none" or "sapi", but the two connect paths test different values; see
	 * connectImplJni and connectImplJava.
	 */
	protected String _queueType;
	/**
	 * Non-null only after initSapiClientQueue, while the proxy queue is registered in the event
	 * queue group.
	 */
	protected EventQueueExt _sapiQueue;
	/**
	 * Non-null only in no-queue mode, where callbacks arrive directly; processDataReceived and
	 * getSSLMsg use its nullness to choose between reusing one message and allocating or releasing
	 * messages.
	 */
	protected SSLMsg _sslMsg;
	/**
	 * Starts at 1, is set to _serverListCount by readConfigurationImpl, and is refreshed from
	 * mount option 35 in processConnected and isRetryConnect.
	 */
	int _serverIdxToProcess = 1;

	/**
	 * SSLConnection constructor.
	 * 
	 * @param connectionName
	 *            connection name
	 * @param principalIdentity
	 *            principal identity for access to the connection
	 * @param mainLoop
	 *            main loop instance
	 */
	public SSLConnection(ComponentName connectionName,
			PrincipalIdentity principalIdentity, MainLoop mainLoop) {
		super(connectionName, principalIdentity, mainLoop);
		_useMainLoop = true;
		_loggerInstance = Logger.LoggerInstance.create(
				LoggerInstances.SSLCONNECTION, getName());
                 // Until readConfigurationImpl runs, -1 makes isRetryConnect report unlimited
                 // retries and counts a single server.
                 _maxRetryCount = -1;
                _serverListCount =1;
	}

	/* (non-Javadoc)
	 * @see com.selnono.rfa.internal.connection.EndpointConnectionImpl#startupHook()
	 */
	@Override
	public void startupHook() {
		// A failure on either path is caught here, so startupHook itself never throws a
		// SapiException.
		try {
                        if (_useJni)
				connectImplJni();
			else
				connectImplJava();
		} catch (SapiException e) {
			// Releases whatever the failed path already created, such as the subscriber or the
			// proxy queue, before logging the failure.
			cleanup();
			Object[] args = { getName(), e.getMessage() };
			Logger.log(loggerInstance(),
					ConnectionKeys.CONNECTION_INITIALIZATION_FAILED, args);
		}

	}
        
        /**
         * No-op.
         * @see com.selnono.rfa.internal.connection.md.MDConnectionImpl#initImpl()
         */
        @Override
	protected void initImpl() {
    }

	/**
	 * Parses a source UID of the form userName+appName+position into its
	 * constituents.
	 * 
	 * @param identityString
	 *            string containing the source UID
	 */
	private void parseTokenizedPrincipalIdentity(String identityString) {
		// StringTokenizer skips empty tokens, so "user++pos" sets the user name to "user" and the
		// application key to "pos" and leaves the position unchanged. A string with fewer than
		// three tokens leaves the remaining fields at their earlier values.
		StringTokenizer tokenizer = new StringTokenizer(identityString, "+");
		if (tokenizer.hasMoreTokens())
			_mountUserName = tokenizer.nextToken();
		if (tokenizer.hasMoreTokens())
			_mountApplKey = tokenizer.nextToken();
		if (tokenizer.hasMoreTokens())
			_mountPosition = tokenizer.nextToken();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selnono.rfa.internal.connection.ConnectionImpl#getConnectionType
	 * ()
	 */
	public ConnectionEvent.ConnectionType getConnectionType() {
		return ConnectionEvent.SSLED;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnono.rfa.internal.connection.ConnectionImpl#cleanupImpl()
	 */
	protected void cleanupImpl() {
		// The subscriber is cleaned up before the reference is dropped; a second call then skips
		// this block.
		if (_sapi != null) {
			_sapi.cleanup("");
			_sapi = null;
		}

		// The queue is removed from the event queue group before it is destroyed, so the group no
		// longer holds it, and it is nulled so a repeated cleanup skips it.
		if (_sapiQueue != null) {
			_eventQueueGroup.removeEventQueue(_sapiQueue);
			_sapiQueue.destroy();
			_sapiQueue = null;
		}

		_permFID = null;
		_mountUserName = null;
		_mountPosition = null;
		_mountApplKey = null;
		_mountInstanceId = null;
		_serverList = null;
		_logFileName = null;
		_transportProtocol = null;
		_sslMsg = null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selnono.rfa.common.Connection#getPermFieldName()
	 */
	public String getPermFieldName() {
		return _permFID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnono.rfa.internal.connection.ConnectionImpl#initCapabilities()
	 */
	protected ConnectionCapabilities initCapabilities() {
            // base capability set of this connection type
            long capabilityFlags = 1063443L;
            // The 0x80 bit is added when there is no principal identity, when the identity is a
            // standard principal, or when the allowProxyAndServerEntitlements config flag is set.
            if (_principalIdentity == null
                    || _principalIdentity.getIdentityType() == PrincipalIdentity.STANDARD_PRINCIPAL
                    || _allowProxyAndServerEntitlements)
                    	capabilityFlags |= 0x80L;

		return new ConnectionCapabilities(capabilityFlags);
	}

        protected ConnectionStatus syncConnect() {
    		// Always DOWN, because only the asynchronous path is supported.
    		return new ConnectionStatus(ConnectionStatus.DOWN,
    				ConnectionStatus.NONE,
    				"synchronous connection is not supported");
    	}

    	/*
    	 * (non-Javadoc)
    	 * 
    	 * @see
    	 * com.selnono.rfa.internal.connection.ConnectionImpl#asyncConnect()
    	 */
    	protected void asyncConnect() {
    		// Only marks the connection as pending; no mount happens here, because the mount is
    		// done by the connect methods called from startupHook.
    		if (isConnected() || _connectionPending) {
    			return;
    		} else {
    			_connectionPending = true;
    		}
    	}

	/**
	 * Returns early when already connected. Only queueType "none" gives direct callbacks here; any
	 * other value, including the default "default", goes through the proxy queue.
	 */
	protected void connectImplJni() throws SapiException {
		if (isConnected())
			return;

		// The true argument asks the library for its JNI-based subscriber.
		_sapi = SSL.createSapiSubscriber(true);

		if (!ContextImpl.hasPackage("SSLJ"))
			ContextImpl.registerPackage(new ContextPackage("SSLJ", "5.0.F7"));

		if (_queueType.equals("none"))
			initNoQueue();
		else
			initSapiClientQueue();

		setMountOptions();

		_sapi.sinkMount(_options);
	}

	/**
	 * Unlike the JNI path, only queueType "sapi" selects the proxy queue here; the default
	 * "default" gets direct callbacks with a shared SSLMsg.
	 */
	protected void connectImplJava() throws SapiException {
		if (isConnected())
			return;

		// The Java subscriber runs on this connection's main loop.
		_sapi = SSL.createSapiSubscriber(false, _mainLoop);

		if (!ContextImpl.hasPackage("SSLJ"))
			ContextImpl.registerPackage(new ContextPackage("SSLJ",
					" version = 5.0.F7"));

		if (_queueType.equals("sapi"))
			initSapiClientQueue();
		else
			initNoQueue();

		setMountOptions();

		// Must come after setMountOptions, which assigns _options. Only the Java path sets the log
		// file.
		_options.setLogFileName(_logFileName, _logFileSize);

		_sapi.sinkMount(_options);
	}

	protected void setMountOptions() throws SapiException {
		// Options come from the current subscriber, so this must follow creating _sapi.
		_options = _sapi.getSinkMountOptions();

		_options.setUserName(_mountUserName);
		_options.setApplicationKey(_mountApplKey);
		_options.setPosition(_mountPosition);
		_options.setInt((byte) 32, _latencyMeasure);
		_options.setInt((byte) 12, _portNumber);
		_options.setString((byte) 13, _serverList);
		_options.setInt((byte) 11, _sslMountVersion);
		_options.setString((byte) 6, _mountInstanceId);
		// Millisecond fields are converted to whole seconds by integer division, so a pingInterval
		// of 20000 becomes 20 and 1500 becomes 1.
		_options
				.setInt((byte) 20, _pingInterval / 1000);
		_options.setBoolean((byte) 14, _mountTrace);
		_options.setInt((byte) 15, _connectionTimeout / 1000);
		_options.setInt((byte) 17,
				_connectRetryInterval / 1000);
		_options.setInt((byte) 16,
				_connectMaxRetryDelay / 1000);
		_options.setInt((byte) 25, _compressionType);
		_options.setInt((byte) 28, _ipcTraceFlags);
		_options.setInt((byte) 29, _ipcExtTraceFlags);
                // The mount options also receive the retry limit (-1 for unlimited) and the server
                // count; processConnected and isRetryConnect later read slot 35 back into
                // _serverIdxToProcess.
                _options.setInt((byte) 34, _maxRetryCount);
                _options.setInt((byte) 35, _serverListCount);
                // Only when failover support is on, two further boolean options are cleared.
                if (_supportFailover)
                {
                    _options.setBoolean((byte) 8, false);
                    _options.setBoolean((byte) 2, false);
                }
	}

	protected void initSapiClientQueue() throws SapiException {
		// The subscriber's callbacks go to the proxy queue instead of this object, and the queue
		// is dispatched through the event queue group at NORMAL priority. _sslMsg stays null, so
		// processDataReceived releases each queued message.
		SapiClientProxyQueue queue = new SapiClientProxyQueue(this);
		_sapiQueue = queue;

		_sapi.setSapiSubscriberClient(queue);

		_eventQueueGroup.addEventQueue(_sapiQueue,
				EventQueueGroup.NORMAL);
	}

	protected void initNoQueue() throws SapiException {
		// One SSLMsg is shared across direct callbacks, and this object receives those callbacks
		// itself.
		_sslMsg = new SSLMsg();
		_sapi.setSapiSubscriberClient(this);
	}

	@Override
        protected void readConfigurationImpl() throws NoSuchFieldException {
		// Instance id is always empty; nothing else in this class sets it.
		_mountInstanceId = "";
		_convertSPI = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS, SSLConnectionConfigKeys.convertSPI);
		// The identity source is chosen as follows: a tokenized identity's buffer is parsed, a
		// standard identity is translated only when convertSPI is set, and otherwise the userName
		// config string is parsed. The first two branches reset the fields to "" so missing parts
		// become empty rather than stale.
		if (_principalIdentity != null
				&& _principalIdentity.getIdentityType() == PrincipalIdentity.TOKENIZED_PRINCIPAL) {
			_mountUserName = "";
			_mountApplKey = "";
			_mountPosition = "";
			TokenizedPrincipalIdentity identity = (TokenizedPrincipalIdentity) _principalIdentity;
			// The String(byte[], int) constructor makes each byte one char with a zero high byte.
			parseTokenizedPrincipalIdentity(new String(identity.getBuffer(),
					0));
		} else if (_principalIdentity != null
				&& _principalIdentity.getIdentityType() == PrincipalIdentity.STANDARD_PRINCIPAL
				&& _convertSPI)

		{
			_mountUserName = "";
			_mountApplKey = "";
			_mountPosition = "";
			parseStandardPrincipalIdentity((StandardPrincipalIdentity) _principalIdentity);
		} else {
            parseTokenizedPrincipalIdentity(ContextImpl.configDb().variable(_componentName,
                            ComponentPath.CONNECTIONS,
                            SSLConnectionConfigKeys.userName));
		}
                _useJni = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.useJni);
                _queueType = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.queueType);
                String compressionTypeValue = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.compressionType);

		// Compared case-insensitively: "zlib" gives 1, and any other value, including "None",
		// gives 0.
		if (compressionTypeValue.equalsIgnoreCase("Zlib"))
			_compressionType = 1;
		else
			_compressionType = 0;

                String serverListValue = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.serverList);

		// use regex to split the string into tokens and rebuild a sanitized
		// server list with single spaces between entries.
		String[] serverTokens = serverListValue.split("[, ]");
		StringBuilder builder = new StringBuilder(
				serverListValue.length());
		// Empty tokens from consecutive separators are dropped, so " a,b  c" splits into "", "a",
		// "b", "", "c" and becomes "a b c". An empty value gives an empty list.
		for (int i = 0; i < serverTokens.length; i++) {
			if (!serverTokens[i].equals("")) {
				builder.append(serverTokens[i]);
				builder.append(' ');
			}
		}
		_serverList = builder.toString().trim();

                _portNumber = ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.portNumber);
                _connectMaxRetryDelay = ContextImpl.configDb()
                        .variable(_componentName, ComponentPath.CONNECTIONS,
                                SSLConnectionConfigKeys.connectMaxRetryDelay);
		// Keeps the maximum delay at least the retry interval: with an interval of 5000 and a
		// maximum of 3000, the maximum becomes 5000.
		if (_connectMaxRetryDelay < _connectRetryInterval)
			_connectMaxRetryDelay = _connectRetryInterval;
		_pingInterval = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.pingInterval);
		// The floor keeps the seconds value given to the mount options at 1 or more.
		if (_pingInterval < 1000)
			_pingInterval = 1000;

                _logFileName = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.logFileName);
                _transportProtocol = ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.transportProtocol);
                _mountTrace = ContextImpl.configDb().variable(_componentName,
                        ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.mountTrace);

		// Each comma-separated entry has the form Connection.NAME or SSL.NAME, and reflection ORs
		// in that public static int field. Entries with another prefix are skipped. An unknown
		// field name, or an unset key since it has no default, raises NoSuchFieldException; this
		// drops any flags gathered so far and uses the integer ipcTraceFlags key instead.
		try {
                    String ipcTraceFlagStrings = ContextImpl.configDb()
                            .variable(_componentName,
                                    ComponentPath.CONNECTIONS,
                                    SSLConnectionConfigKeys.ipcTraceFlagStrings);
                    StringTokenizer tokenizer = new StringTokenizer(ipcTraceFlagStrings, ",");
			while(tokenizer.hasMoreTokens())
			{
				String strFlag = tokenizer.nextToken().trim();
				try
				{
					String[] tmp = strFlag.split("\\.", 2);
					if (tmp[0].equals("Connection"))
					{
                                                Field field = Class.forName("com.selnono.ipc.Connection").getField(tmp[1]);
						// For a static field, Field.getInt ignores its object argument.
						_ipcTraceFlags |= field.getInt(field.getClass());
					}
					else if(tmp[0].equals("SSL"))
                                        {
                                                Field field = Class.forName("com.selnono.ssl.SSL").getField(tmp[1]);
						_ipcTraceFlags |= field.getInt(field.getClass());
                                        }
                                } catch(IllegalAccessException e) {
                                } catch(ClassNotFoundException e) {
                                }
                        }
                } catch (NoSuchFieldException e)
                // if ipcTraceFlagStrings config key is not used, try to use the
                // deprecated flags key.
		{
			_ipcTraceFlags = ContextImpl.configDb().variable(
					_componentName,
                                        ComponentPath.CONNECTIONS,
                                        SSLConnectionConfigKeys.ipcTraceFlags);
		}
		_ipcExtTraceFlags = _ipcTraceFlags;

		_connectionTimeout = ContextImpl.configDb().variable(
				_componentName, ComponentPath.CONNECTIONS,
				SSLConnectionConfigKeys.connectionTimeout);

                String latencyMeasure = ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.latencyMeasure);
		// A non-empty name must be a byte constant on com.selnono.ssl.SSL. A name that does not
		// exist raises NoSuchFieldException, which is not caught here and leaves
		// readConfigurationImpl.
		if (latencyMeasure.equals(""))
			_latencyMeasure = 0;
		else
                {
                    try {
                        Field field = Class.forName("com.selnono.ssl.SSL").getField(latencyMeasure);
                        _latencyMeasure = field.getByte(field.getClass());
			} catch(IllegalAccessException e) {
				_latencyMeasure = 0;
                            } catch(ClassNotFoundException e) {
				_latencyMeasure = 0;
			}
		}

                String sslMountVersionValue = ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        SSLConnectionConfigKeys.sslMountVersion);
		// Empty or an inaccessible lookup gives version 4; an unknown constant name raises
		// NoSuchFieldException from readConfigurationImpl.
		if (sslMountVersionValue.equals(""))
			_sslMountVersion = 4;
		else
                {
                    try {
                        Field field = Class.forName("com.selnono.ssl.SSL").getField(sslMountVersionValue);
                        _sslMountVersion = field.getInt(field.getClass());
			} catch(IllegalAccessException e) {
				_sslMountVersion = 4;
                            } catch(ClassNotFoundException e) {
				_sslMountVersion = 4;
			}
		}
		_allowProxyAndServerEntitlements = ContextImpl.configDb()
				.variable(_componentName,
						ComponentPath.CONNECTIONS,
						SSLConnectionConfigKeys.allowProxyAndServerEntitlements);

               _maxRetryCount = ContextImpl.configDb()
                                          .variableDefault2(_componentName,
                                               ComponentPath.CONNECTIONS,
                                               SSLConnectionConfigKeys.maxRetryCount);

                 // Values outside -1 to Integer.MAX_VALUE-1 are logged with a key path of
                 // namespace/connections/instance/ and reset to -1, which means unlimited.
                 if (_maxRetryCount < -1 || _maxRetryCount > Integer.MAX_VALUE-1)
                 {
                     String Key = _componentName.namespace() + "/" + ComponentPath.CONNECTIONS +"/"+_componentName.instance()+"/";
                     String keyval = new Integer(_maxRetryCount).toString();
                     Object[] args = {Key,keyval};
                     Logger.log(loggerInstance(), ConnectionKeys.INVALID_MAX_RETRY_COUNT,args);
                     _maxRetryCount = -1;
                 }

                // Counts the sanitized list's entries, so "a b c" gives 3. An empty list still
                // gives 1, because splitting "" yields one element.
                _serverListCount = _serverList.split(" ").length;

                // Until processConnected reads the mount options, the retry check assumes every
                // server remains to be tried.
                _serverIdxToProcess = _serverListCount;

	}

        /**
         * translate from StandardPrincipalIdentity and set the three
         * parameters. to be used only when convertSPI is true.
         *
         * @param identity
         *            the standard principal identity to translate
         */
	protected void parseStandardPrincipalIdentity(StandardPrincipalIdentity identity) {
			// Only non-empty values overwrite the mount fields, so a null or empty part keeps the
			// "" set by readConfigurationImpl.
			String name = identity.getName();
			String position = identity
					.getPosition();
			String appName = identity
					.getAppName();

                    if (name != null && name.length() != 0)
				_mountUserName = name;
                    if (appName != null && appName.length() != 0)
				_mountApplKey = appName;
                    if (position != null && position.length() != 0)
                    {
                        // Only the text after the first slash is kept, so "a/b/c" becomes "b/c"; a
                        // position with no slash is used whole.
                        int idx = position.indexOf("/");
                        if (idx != -1)
                            _mountPosition = position.substring(idx + 1,position.length());
                        else
                            _mountPosition = position;
			}
		}

	/**
	 * processDataReceived and processSubmitMsg cast the stored handlers to these SSL handler
	 * types, so the handlers created here must stay of these classes.
	 */
	public SubHandler createSubHandler() {
		return new SSLSubHandler(_componentName, this);
	}

	public PubHandler createPubHandler() {
		return null;
	}

	public ContHandler createContHandler() {
		return new SSLContHandler(_componentName, this);
	}

	public DictHandler createDictHandler() {
		return new SSLDictHandler(_componentName, this);
	}

	@Override
	public String getParameters() {
		if (_options != null)
			return _options.toString();
		else
			return "";
	}

	/**
	 * Passes false to the continuation handler whatever noUpdatesRespSolicited is.
	 */
	protected void processSubmitMsg(PubSubmitMsg msg, boolean noUpdatesRespSolicited) {
		((SSLContHandler) _contHandler)
				.processPublishMsg(msg, false);
	}

	/**
	 * Callback from SapiSubscriberClient
	 * 
	 * @param msg
	 *            updated data
	 * @see com.selnono.ssl.SapiSubscriberClient#processDataReceived(com.selnono.ssl.SSLMsg)
	 */
	public void processDataReceived(SSLMsg msg) {
		// 51/52: dictionary messages, 45: source directory, class 2: continuation
		if (msg.eventType == 51)
			((SSLDictHandler) _dictHandler).processDataReceived(msg);
		else if (msg.eventType == 52) {
			((SSLDictHandler) _dictHandler).processDataReceived(msg);
		} else if (msg.eventType == 45)
			processSourceInfo(msg);
		else if (msg.eventClass == 2) {
			((SSLContHandler) _contHandler)
					.processDataReceived(msg);
		} else if (msg.eventType != -1) {
			((SSLSubHandler) _subHandler).processDataReceived(msg);
		}
		// Only release it if we got the message from the queue
		if (_sslMsg == null)
			SSLMsg.release(msg);
	}

	/**
	 * Callback from SapiSubscriberClient
	 * 
	 * @param reason
	 *            reason for disconnect
	 * @see com.selnono.ssl.SapiSubscriberClient#processDisconnected(java.lang.String)
	 */
	public void processDisconnected(String reason) {

                // Clearing the pending flag lets a later asyncConnect mark a new attempt. While
                // retrying, the status is DOWN with NONE; otherwise it is DOWN with CLOSED, and
                // the component name is appended directly to the reason.
                _connectionPending = false;
                // isRetryConnect also refreshes _serverIdxToProcess as a side effect.
                if (isRetryConnect())
                    processConnectionStatusBase(new ConnectionStatus(
                                                ConnectionStatus.DOWN,
                                                ConnectionStatus.NONE,
                                                reason));
                else
                    processConnectionStatusBase(new ConnectionStatus(
                                                ConnectionStatus.DOWN,
                                                ConnectionStatus.CLOSED,
                                                reason+_componentName.name()));

        }

	/**
	 * Callback from SapiSubscriberClient
	 * 
	 * @see com.selnono.ssl.SapiSubscriberClient#processConnected()
	 */
	public void processConnected() {
                try
                {
                    // Reads back the slot that setMountOptions filled with _serverListCount,
                    // falling back to that count when the read fails.
                    _serverIdxToProcess = _options.getInt((byte) 35);
                }
                catch(SapiException se)
                {
                    _serverIdxToProcess = _serverListCount;
                }
                _connectionPending = false;
                // The UP status carries the host name the subscriber reports.
                processConnectionStatusBase(new ConnectionStatus(
                                            ConnectionStatus.UP,
                                            ConnectionStatus.NONE,
                                            _sapi.getHostName()));
        }

	// process the source directory refresh response from the source server and
	// report the service status
	private void processSourceInfo(SSLMsg msg) {
		boolean isDown;
		
		// Only statusState 1 counts as UP; every other value reports the service as DOWN.
		if (msg.statusState == 1)
			isDown = false;
		else
			isDown = true;

		MarketDataSvcStatus mdss = new MarketDataSvcStatus(isDown ? MarketDataSvcStatus.DOWN
                        : MarketDataSvcStatus.UP, MarketDataSvcStatus.NONE, msg.text);

		String svcName = msg.serviceName;
		// Every service reported here is labelled TRIARCH, with its data format converted to
		// market data enums.
		MDServiceInfo.InfrastructureType provType = MDServiceInfo.TRIARCH;
		int dataFormat = SSLConversions.convertToMarketDataEnums(msg.dataTypeFormat);
		processServiceInfoBase(makeServiceInfo(svcName, provType, mdss,
				dataFormat));
	}

	/**
	 * Returns the shared SSLMsg instance when no queue is used, otherwise a
	 * new SSLMsg.
	 */
	public SSLMsg getSSLMsg() {
		// In no-queue mode the same instance is returned on every call and is never released. In
		// queue mode each call allocates a new message, which processDataReceived releases after
		// it is processed.
		if (_sslMsg == null)
			return new SSLMsg();
		else
			return _sslMsg;
	}

        /**
         * returns whether automatic reconnect is in progress or not
         * This value changes in the event call back of <code>processConnected</code>
         * and <code>processDisconnected</code> in SSLConnection.
         */
        public boolean isRetryConnect()
        {
                try
                   {
                      // A failed read counts as no servers left, so with a finite retry count the
                      // result is false and processDisconnected reports CLOSED.
                      _serverIdxToProcess = _options.getInt((byte) 35);
                   }
                catch(SapiException se)
                {
                 _serverIdxToProcess = 0;
                }
               // Always true when retries are unlimited (-1). Otherwise, for example with
               // maxRetryCount 3, it is true only while the value read back is above 0.
               return ((_maxRetryCount == -1)||(_serverIdxToProcess >0));
        }
}
