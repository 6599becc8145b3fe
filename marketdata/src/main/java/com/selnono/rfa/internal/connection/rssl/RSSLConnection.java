/*
 * Acts as the consumer side of an RSSL connection. readConfigurationImpl fills a fresh
 * RsslClientOptions from the configuration database. processRequestMessage routes application
 * requests by message type to the subscription, directory, dictionary, login, posting and
 * statistics handlers. processTransportData and processTransportDataAvoidTryCatch decode incoming
 * bytes into a pooled OMM message and route it by model type. Outgoing requests are built in one
 * reused write message, filled from the shared _msgInfo, written to the primary and standby
 * transports and then cleared, with stream ids taken from a single counter that skips ids the
 * subscription and dictionary handlers already hold.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RFAVersionInfoManager;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ConnectionStatsHandler;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rsslnip.RSSLNonInteractiveProvClientConnectionConfigKeys;
import com.selnono.rfa.internal.connection.rssltrace.RSSLTrace;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.rssl.RsslClientOptions;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.session.msg.ConnectionStatsCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.LoginAttribInfoCache;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemGenericSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPostSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubCloseLoginReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.internal.session.ommc.OMMItemGroupDiscoveryMsg;
import com.selnono.rfa.internal.session.ommc.OMMServiceStatusMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.SinglePool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.bind.DatatypeConverter;

/**
 * RSSL consumer connection. It reads the RSSL connection configuration and routes
 * login, directory, dictionary, posting and item messages to their handlers.
 */
public class RSSLConnection extends RSSLClientConnection implements RSSLConnectionMBean {

    /**
     * Last stream id handed out. It starts at 2, so the first getStreamId call returns 3 unless a
     * handler already holds 3. Both getStreamId and getStartContigousStreamIds advance this same
     * counter.
     */
    int _streamId = 2;
	/**
	 * Stays null until notifyPostingAvailability first receives a non-zero event, which creates
	 * it. Later events with value 0 only remove the capability and keep this instance for reuse.
	 */
	RSSLPostingHandler _postingHandler;
    /**
     * Created in the constructor and set to null by cleanupImpl. readConfigurationImpl may
     * overwrite its _filter with the configured directory filter.
     */
    public RSSLDirectoryHandler _directoryHandler;
    /**
     * Created in the constructor and used in place of a base-class dictionary handler, because
     * createDictHandler returns null for this connection type.
     */
    RSSLDictHandler     _dictionaryHandler;
    /**
     * Held in seconds. readConfigurationImpl reads the configured value in milliseconds and
     * divides it by 1000.
     */
    private int           _pingInterval;
    private String _logFileName;
    /**
     * Allocated on the first getPriorityCalculator call and reset on every later call, so a caller
     * must finish with the returned object before the next call.
     */
    private AggregatePriority _priorityCalculator;
    /**
     * Pool handed to OMMItemEventMsg.createOMMItemEventMsg by every acquire method below.
     * cleanupImpl sets it to null.
     */
    SinglePool           _itemEventPool;
    
    /** OMM pool used for incoming OMM messages. */
    OMMPool              _incomingOMMMessagePool;
    
    /**
     * Unsafe (not thread-safe or reentrant) pool-acquired OMM message reused for writing
     * outgoing messages.
     */
	OMMMsg _unsafeOMMWriteMessage;

    // Reused argument object describing the outgoing message.
    RSSLMsgInfo _msgInfo;

    
    /**
     * Incremented for every batch register or reissue request before the login and connection
     * checks, so requests that are then dropped are still counted.
     */
    private int _batchReqCount = 0;
    private int _primedReqCount = 0;
    
    /**
     * The constructor of the RSSLConnection.   
	 * @param componentName Reference to the ComponentName object
	 * @param principalIdentity Identity of the principal
	 * @param mainLoop The main loop
     */
    public RSSLConnection(ComponentName componentName, PrincipalIdentity principalIdentity, MainLoop mainLoop)
    {
        // The base class must be constructed first, because the handlers created below receive
        // this connection and _componentName comes from it.
        super(componentName, principalIdentity, mainLoop);
        
        // Backs the item events built by the acquireOMMItemEventMsg variants.
        _itemEventPool = new SinglePool();
        
        _useMainLoop = true;
		
        // Logger instance keyed by the connection name. The request and transport paths log
        // through it.
        _loggerInstance = Logger.LoggerInstance.create(
            	LoggerInstances.RSSLCONNECTION,getName());
        
        // Directory and dictionary handlers are built here rather than through the create*Handler
        // hooks. They exist before readConfigurationImpl, which writes the directory filter into
        // the directory handler.
        _directoryHandler = new RSSLDirectoryHandler(this);        
        _dictionaryHandler = new RSSLDictHandler(this);
        _allowMultipleVersion = 1;
        
       // Acquired once for the life of the connection and released only in cleanupImpl. Each send
       // method clears it when done, so the next send starts from an empty message.
       _unsafeOMMWriteMessage = getSingleThreadPool().acquireMsg();

       // Single shared description of the next outgoing message. Callers fill it and then call a
       // sendOpenMsg variant.
       _msgInfo = new RSSLMsgInfo();
    }

    /**
     * Creates the pool for incoming messages. The decode paths acquire each incoming message from
     * it and decrement its reference count when done.
     */
    protected void initImpl() throws InstantiationException {
        _incomingOMMMessagePool = OMMPool.create();
        // Bundled messages are requested only when no separate dispatch thread is set. With
        // _dispatchThread present, createBundledMessages gets false.
        boolean createMsgBundles = true; 
        if (_dispatchThread != null)
            createMsgBundles = false; 
        ((OMMPoolInt) _incomingOMMMessagePool).createBundledMessages(createMsgBundles);
    }
    
	/**
	 * An event value of 0 withdraws capability bit 262144. Any other value adds that bit, creates
	 * the posting handler on first use with the configured item post timeout, and hands the
	 * handler to the transport.
	 */
	public void notifyPostingAvailability(int event)
	{
		if (event == 0) {
			_connectionCapabilities.removeCapability( 262144 );
		}
		else {
			_connectionCapabilities.updateCapability( 262144 );

			// The handler is created and initialized only once. Later non-zero events reuse the
			// same instance.
			if(_postingHandler == null)
			{
				int itemPostTimeoutInterval = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.itemPostTimeoutInterval);				
				_postingHandler = new RSSLPostingHandler(this,itemPostTimeoutInterval);
				_postingHandler.initialize();
			}	
			// Runs on every non-zero event, not only when the handler was just created.
			_transport.setPostingHandler(_postingHandler);
		}
	}
	
    /**
     * Returns the single cached AggregatePriority: new on the first call, reset on each later
     * call.
     */
    public AggregatePriority getPriorityCalculator() 
    {
        if(_priorityCalculator == null) {
            _priorityCalculator = new AggregatePriority();
        } else {
            _priorityCalculator.reset();
        }
        return _priorityCalculator;
    }
    
	/**
	 * Joins the configured servers, skipping empty entries, each followed by one space. For
	 * example, entries "a", "" and "b" give "a b " with a trailing space.
	 */
	public String getServerList() 
	{
		StringBuilder sb = new StringBuilder(40);
		for (int i = 0; i < _options.serverList.length; i++) {
			if(!(_options.serverList[i]).equals("")){
			sb.append(_options.serverList[i]).append(' ');
			}
		}		
		return sb.toString();		
	}
	    
    /** 
     * Cleanup method to properly cleanup this object to be removed
     */
    protected void cleanupImpl() 
    {
        // Handlers are cleaned up and nulled first, then the tracer, pools and write message.
        // super.cleanupImpl runs last, so base cleanup sees these fields already cleared.
        if(_dictionaryHandler!=null)
        {
        	_dictionaryHandler.cleanup();
        	_dictionaryHandler = null;
        }

        if(_directoryHandler!=null)
        {
        	_directoryHandler.cleanup();
        	_directoryHandler=null;
        }

        // The tracer exists only when readConfigurationImpl found non-zero trace flags.
        if( _options.tracer != null )
        {
        	_options.tracer.cleanup();
        	_options.tracer = null;
        }
       
        if(_itemEventPool!=null)
        {
        	_itemEventPool = null;
        }
    
        // Destroying the incoming pool ends decoding into pooled messages. initImpl would have to
        // run again before any further decode.
        if (_incomingOMMMessagePool != null)
        {
            _incomingOMMMessagePool.destroy();
            _incomingOMMMessagePool = null;
        }
        
        // The write message goes back to the same single-thread pool it was acquired from in the
        // constructor.
        if (getSingleThreadPool() != null && _unsafeOMMWriteMessage != null)
        {
            getSingleThreadPool().releaseMsg(_unsafeOMMWriteMessage);
        }

        
        super.cleanupImpl();
    }

   /** 
     * This connection type has no content cache handler.
     *
     * @return null
     */
    protected ContHandler createContHandler()
    {
    	// Without a content handler, requests are served through the subscription, directory and
    	// dictionary handlers instead.
    	return null;
    }
        
    /** 
     * This connection type uses its own RSSLDictHandler instead.
     *
     * @return null
     */
    protected DictHandler createDictHandler()
    {
    	return null;
    }

    /** 
     * This connection type has no publish handler.
     *
     * @return null
     */
    protected PubHandler createPubHandler()
    {
    	return null;
    }

    /** 
     * This method creates subscription handler. Subscription handler is
     * responsible for handling subscription requests.
     *
     * @return The subscription handler.
     */
    protected SubHandler createSubHandler()
    {
    	// The returned handler is cast back to RSSLSubHandler in several places below, such as
    	// getStreamId, the generic-message paths and the watchlist counters.
    	return new RSSLSubHandler(_componentName,this);
    }

	/**
	 * Returns the options' string form, or an empty string before readConfigurationImpl has
	 * created _options.
	 */
	public String getParameters() 
	{
		String param=""; 
		if(null!=_options)
		{
			param= _options.toString();
		}
		return param;
	}
	
    /**
     * Dispatches one application request by message type. Every case first logs the message when
     * item-message tracing is on, and unknown types are logged as invalid.
     */
    public void processRequestMessage(RequestMessage msg)
    {
    	if(_traceItemMessages)
    	{
    		Logger.log(_loggerInstance, ConnectionKeys.RECEIVED_MESSAGE, msg);
    	}
    	
        switch (msg.getMessageType()) {
        // Close-all is passed to all three handlers, so subscription, directory and dictionary
        // streams of the event source are all closed.
        case Message.SUB_CLOSE_ALL_REQ_MSG:
        {
        	SubCloseAllReqMsg scam = (SubCloseAllReqMsg)msg;
        	_subHandler.processSubCloseAllReqMsg(scam);
        	_directoryHandler.processSubCloseAllReqMsg(scam);   
        	_dictionaryHandler.processSubCloseAllReqMsg(scam);
            break;
        }
        case Message.SUB_CLOSE_REQ_MSG:
        {
            SubCloseReqMsg scm = (SubCloseReqMsg) msg;
            OMMSubHandleImpl handle = (OMMSubHandleImpl)scm.getHandle();
            // The close goes to the handler that owns the handle's model type. Login handles are
            // ignored here, because a login is closed through OMM_SUB_CLOSE_LOGIN_REQ_MSG.
            switch(handle.getMsgModelType()) 
            {
            case RDMMsgTypes.DIRECTORY:
            	_directoryHandler.processSubCloseReqMsg(scm);
            	break;
            case RDMMsgTypes.DICTIONARY:
            	_dictionaryHandler.processSubCloseReqMsg(scm);
            	break;
            case RDMMsgTypes.LOGIN:
            	break;
            default:
    			_subHandler.processSubCloseReqMsg(scm);
    			break;
            }
            break;
        }                         
        // Batch register and reissue take the same path as the single-item case further down; the
        // only difference is the added count.
        case Message.OMM_BATCH_SUB_REGISTER_REQ_MSG:
        case Message.OMM_BATCH_SUB_REISSUE_REQ_MSG:
            {
            	_batchReqCount++;
            	OMMSubReqMsg oscm = (OMMSubReqMsg) msg;
                HandleInt handle = oscm.getHandle();
            	// If the event source is not logged in, or the connection is down, the request is
            	// dropped without any response to the application.
            	if(!_loginHandler.isLoggedIn(handle.getEventSource()))
            		return;
            	else{
            	if(!isConnected()) return;
            	// Only new registrations whose handle negotiated its version get the connection's
            	// RWF major and minor version attached. Reissues keep what they already carry.
            	if(oscm.getMessageType() == Message.OMM_BATCH_SUB_REGISTER_REQ_MSG){
            		HandleInt h = oscm.getHandle();
            		if(h != null && h.isNegotiatedVersion()) {
                        h.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
            		}
            	}
                   
                // Dictionary and directory requests go to their own handlers. Every other model
                // type, including item domains, goes to the subscription handler.
                switch(oscm.getMsgModelType()) {
                	case RDMMsgTypes.DICTIONARY:
                		_dictionaryHandler.processOpenReqMsg(oscm);
                		break;
                	case RDMMsgTypes.DIRECTORY:
                    	_directoryHandler.processOpenReqMsg(oscm);
                		break;
                    default:
                    	_subHandler.processOpenReqMsg(oscm);
                   		break;
                }
            	}
                break;
            }
        
        case Message.OMM_BATCH_SUB_CLOSE_REQ_MSG:
        {
        	OMMBatchSubCloseReqMsg osbcrm = (OMMBatchSubCloseReqMsg) msg;
        	_subHandler.processBatchSubCloseReqMsg(osbcrm);
        	break;
        }         
        // The subscription handler gets the batch message itself. The directory and dictionary
        // handlers only accept a plain SubCloseAllReqMsg, so one is built for the same event
        // source.
        case Message.OMM_BATCH_SUB_CLOSE_ALL_REQ_MSG:
        {
        	OMMBatchSubCloseAllReqMsg osbcarm = (OMMBatchSubCloseAllReqMsg) msg;
        	_subHandler.processBatchSubCloseAllReqMsg(osbcarm);
        	
        	SubCloseAllReqMsg scam = new SubCloseAllReqMsg(osbcarm.getEventSource());
        	_directoryHandler.processSubCloseAllReqMsg(scam);   
        	_dictionaryHandler.processSubCloseAllReqMsg(scam);
        	break;
        }         
        case Message.CONNECTION_STATUS_OPEN_REQ_MSG:
            processConnectionStatusOpenReqMsg((ConnectionStatusOpenReqMsg) msg);
            break;
        case Message.CONNECTION_STATUS_CLOSE_REQ_MSG:
            processConnectionStatusCloseReqMsg((ConnectionStatusCloseReqMsg) msg);
            break;
        // cleanup runs first, and the finally block makes sure the shutdown response is still sent
        // if cleanup throws.
        case Message.SHUTDOWN_REQ_MSG:
        {
            try{
                cleanup();
            }
           finally
            {
                sendShutdownRespMsg((ShutdownReqMsg) msg);
            }
        }
            break;
       // Passes the fixed reason code 3103 as text to disconnect.
       case Message.DISCONNECT_REQ_MSG:
            disconnect(Integer.toString(3103));
            break;
   
       // Every stream of the event source is closed in all three handlers before the login itself
       // is removed from the login handler.
       case Message.OMM_SUB_CLOSE_LOGIN_REQ_MSG:
       {
    		OMMSubCloseLoginReqMsg oslc = (OMMSubCloseLoginReqMsg) msg;
    		SubCloseAllReqMsg scam = new SubCloseAllReqMsg(oslc.getEventSource());
    		_subHandler.processSubCloseAllReqMsg(scam);
        	_directoryHandler.processSubCloseAllReqMsg(scam);   
        	_dictionaryHandler.processSubCloseAllReqMsg(scam);
        	_loginHandler.removeLogin(scam);
       		break;
       }
       
        case Message.CONNECTION_STATS_OPEN_REQ_MSG:
        {
        	// The statistics handler is created on the first open request and registered with the
        	// transport. Later open requests reuse it.
        	if(_connStatsHandler == null)
        	{
        		_connStatsHandler = new ConnectionStatsHandler(this);
        		_transport.setConnStatsHandler(_connStatsHandler);
        	}
        	_connStatsHandler.processConnectionStatsOpenReqMsg(msg);	
        	break;
        }
        
        case Message.CONNECTION_STATS_CLOSE_REQ_MSG:
        {
        	_connStatsHandler.processConnectionStatsCloseReqMsg(((ConnectionStatsCloseReqMsg)msg).getHandle());
        	break;	
        }
        
        case Message.OMM_LOGIN_REGISTER_REQ_MSG:
        {
        	// The login handle becomes the connection's _handle only when the request carries one.
        	// Otherwise the previous handle stays.
        	HandleInt loginHandle = ((OMMSubReqMsg) msg).getHandle();
        	if(loginHandle != null) {
        		_handle = loginHandle;
        	}
        	_loginHandler.processOMMLoginRegisterReqMsg((OMMSubReqMsg) msg);
        }
        break;
        
        case Message.OMM_UPDATE_LOGIN_CREDENTIALS:
        {
        		OMMSubReqMsg rmsg = (OMMSubReqMsg) msg;
        		// Unlike the register case, _handle is replaced even when the request's handle is
        		// null.
        		_handle	= rmsg.getHandle();
        		_loginHandler.reissueUpdateLoginCredentials((OMMSubReqMsg) msg);
        }
       break;
        case Message.OMM_SUB_REGISTER_REQ_MSG:
        case Message.OMM_SUB_REISSUE_REQ_MSG:
            {
            	OMMSubReqMsg oscm = (OMMSubReqMsg) msg;
                HandleInt handle = oscm.getHandle();
            	// Same gating as the batch case: the request is dropped unless the event source is
            	// logged in and the connection is up.
            	if(!_loginHandler.isLoggedIn(handle.getEventSource()))
            		return;
            	else{
            	if(!isConnected()) return;
            	// The version is stamped on registration only, as in the batch path.
            	if(oscm.getMessageType() == Message.OMM_SUB_REGISTER_REQ_MSG){
            		HandleInt h = oscm.getHandle();
            		if(h != null && h.isNegotiatedVersion()) {
                        h.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
            		}
            	}
                   
                switch(oscm.getMsgModelType()) {
                	case RDMMsgTypes.DICTIONARY:
                		_dictionaryHandler.processOpenReqMsg(oscm);
                		break;
                	case RDMMsgTypes.DIRECTORY:
                    	_directoryHandler.processOpenReqMsg(oscm);
                		break;
                    default:
                    	_subHandler.processOpenReqMsg(oscm);
                   		break;
                }
            	}
                break;
            }
      case Message.OMM_ITEM_GENERIC_SUBMIT_MSG: 
    	  ((RSSLSubHandler)_subHandler).processGenericSubmitMsg((OMMItemGenericSubmitMsg) msg);
    	  // The generic message is released right after the subscription handler returns, so that
    	  // handler must not keep a reference to it.
    	  OMMItemGenericSubmitMsg msg2 = (OMMItemGenericSubmitMsg) msg;
    	  msg2.release();
      break;
      case Message.OMM_ITEM_POST_SUBMIT_MSG: 
    	  // Unlike the generic case, the post message is not released here; the posting handler
    	  // receives it as is.
    	  _postingHandler.processPostSubmitMsg((OMMItemPostSubmitMsg) msg);
      break;
      // Directory-stream generic messages go to the source-mirroring path of the subscription
      // handler.
      case Message.OMM_DIRECTORY_STREAM_GENERIC_MSG:
     	 ((RSSLSubHandler)_subHandler).processSourceMirroringMsg((OMMItemGenericSubmitMsg) msg);
     	 break;
        case Message.OMM_OPTIMIZED_PAUSEALL_REQ_MSG:
        {
        	// Pause-all goes to the subscription handler first, then the login handler forwards
        	// the request, and only then is the login's paused flag set.
        	_subHandler.processOptimizedPauseAllReqMsg((OMMSubReqMsg)msg);
        	_loginHandler.processOptimizedReqMsg((OMMSubReqMsg)msg);
        	_loginHandler.setAllPaused(true);
        }
        break;   
        case Message.OMM_OPTIMIZED_RESUMEALL_REQ_MSG:
        {
        	// Resume-all runs in the same order as pause-all and ends by clearing the paused flag.
        	_subHandler.processOptimizedResumeAllReqMsg((OMMSubReqMsg)msg);
        	_loginHandler.processOptimizedReqMsg((OMMSubReqMsg)msg);
        	_loginHandler.setAllPaused(false);
        }
        break;   
         default:
            Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE, EnumToString.toString(msg));
            break;
        }
    }

    /**
     * Starting capability mask 96256. notifyPostingAvailability later adds or removes bit 262144
     * on top of it.
     */
    protected com.selnono.rfa.internal.connection.ConnectionCapabilities initCapabilities() 
    {   
		   return new com.selnono.rfa.internal.connection.ConnectionCapabilities(96256L);
    }
    
    /**
     * This method reads the RSSL connection configuration parameters into
     * the client options.
     */
    protected void readConfigurationImpl() throws NoSuchFieldException, OMMException
    {    
        // A new options object is built on every read, so no value from an earlier read survives.
        _options = new RsslClientOptions(); 
        
        String defaultVal;
		// The default for the component version string is a fixed prefix followed by the trimmed
		// product version.
		String clientName =RFAVersionInfoManager.getInstance().getProductVersionInfo().getProductVersion();
		if (clientName != null) {
			clientName = clientName.trim();
		}
		defaultVal = "RFA Java Edition " + clientName;
		
		// This value is read from the global _Default component under
		// Control.ClientComponentVersion, not from this connection's own configuration path.
		ComponentName globalComponentName = new ComponentName("_Default");
		ComponentPath globalComponentPath = new ComponentPath("Control.ClientComponentVersion");
		StringConfigKey clientComponentVersion = new StringConfigKey("Info",defaultVal);
        String  clientComponentVersionStr = ContextImpl.configDb().variable(globalComponentName,globalComponentPath, clientComponentVersion);
        
        _options.clientComponentVersionInfo = clientComponentVersionStr;
        
        // Set compressionType.
        String compTypeStr = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.compressionType);
        // Names match case-insensitively: "Zlib" gives 1, "lz4" gives 2, and anything else,
        // including an empty string, gives 0.
        if (compTypeStr.equalsIgnoreCase("Zlib"))
            _options.compressionType = 1;
        else if (compTypeStr.equalsIgnoreCase("lz4"))
            _options.compressionType = 2;
        else
            _options.compressionType = 0;

        // The threshold lookup receives the compression type just chosen, so the type must be set
        // before this line.
        _options.compressionThreshold = ContextImpl.configDb().variableCompression(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.compressionThreshold, _options.compressionType);
        _options.disableDownloadConnectionConfig = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.disableDownloadConnectionConfig);
        
        _options.serverSelectionOrder = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.serverSelectionOrder);
        _options.maxNumRedirection = ContextImpl.configDb().variableDefault(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.maxNumRedirection);
        
        String serverList =  ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.serverList);
        
        // Splits on commas only. For example, "a, b" gives "a" and " b"; the spaces are trimmed
        // below.
        _options.serverList = serverList.split("[,]");
    
        // Shuffled only when there is more than one entry and serverSelectionOrder is on. The
        // shuffle runs before trimming.
        if((_options.serverList.length > 1) && (_options.serverSelectionOrder)) {
        	// randomize the list
        	randomizeList(_options.serverList);
        }
        
        for(int i=0; i < _options.serverList.length; i++) {
            _options.serverList[i] = _options.serverList[i].trim();
        }
 	
        _options.defaultPort = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLConnectionConfigKeys.portNumber);
        _options.tcpNoDelay = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLConnectionConfigKeys.tcp_nodelay);
        
        // Configured in milliseconds and stored in whole seconds by integer division. For example,
        // 2500 becomes 2.
        _connectionTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.connectionTimeout);
        _connectionTimeout = _connectionTimeout/1000;
        
        _connectRetryInterval = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.connectRetryInterval);
        _dictionaryRequestTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.dictionaryRequestTimeout);
        _itemRequestTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.itemRequestTimeout);
        // 0 becomes -1. Any other value below 5000, negatives included, is raised to 5000. For
        // example, 3000 becomes 5000 and 8000 stays 8000.
        _itemRequestTimeout = _itemRequestTimeout==0 ? -1 : (_itemRequestTimeout<5000 ? 5000 : _itemRequestTimeout);
        _pingInterval = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.pingInterval);
        // Converted from milliseconds to whole seconds. For example, 3000 becomes 3 and 999
        // becomes 0.
        _pingInterval = _pingInterval/1000;
        
        _logFileName = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.logFileName);
		
  		// A tracer object is created only when the resulting flag mask is non-zero. cleanupImpl
  		// releases it.
  		_options.trace = readIpcTraceConfig();
		if( _options.trace != 0 )
		{
			_options.tracer = new RSSLTrace();
		}
		
		
		// Trace options
		_options.traceMsgDomains = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLNonInteractiveProvClientConnectionConfigKeys.traceMsgDomains);
		_options.traceMsgTypes = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLNonInteractiveProvClientConnectionConfigKeys.traceMsgTypes);
        // The configured message-type filter is replaced by its validated form before it is
        // stored.
        _options.traceMsgTypes = RSSLTrace.validateOptions_traceMsgTypes(_loggerInstance, _options.traceMsgTypes);

		_options.mountTrace = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.mountTrace);
		_options.latencyMeasure = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.latencyMeasure);
		
		
        // The derived values are copied into the options only after their unit conversions and the
        // timeout adjustment above.
        _options.connectionTimeout = _connectionTimeout;
        _options.dictionaryRequestTimeout = _dictionaryRequestTimeout;
        _options.itemRequestTimeout = _itemRequestTimeout;
        _options.pingInterval = _pingInterval; 
        
        _options.loggerFilename = _logFileName;
        // The retry interval stays in milliseconds in _connectRetryInterval; only the options copy
        // is converted to seconds.
        _options.remountDelay = _connectRetryInterval/1000;      
        
        _options.numOutBuf = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.numIpcOutBuf);
        _options.inBufSize = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.inBufSize);
        _options.outBufSize = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.outBufSize);
        
        // Keep the directory handler's default filter when none is configured.
        int filterFlags  = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.directoryFilter);
        if ( filterFlags != 0 )
        {
			this._directoryHandler._filter = filterFlags;
        }
        
        // useGetEventAge is called on the ResponseMessage class, so the setting applies
        // process-wide, and the connection read last decides its value.
        boolean enable = ContextImpl.configDb().variable(_componentName, 
        		ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.enableOMMEventAge);
        ResponseMessage.useGetEventAge(enable);
         
        // Tunneling
	_options.tunnelingType = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingType);
        _options.tunnelingKeystoreType = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingKeystoreType);
        _options.tunnelingKeystoreFile = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingKeystoreFile);
        _options.tunnelingKeystorePasswd = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingKeystorePasswd);
        _options.tunnelingSecurityProtocol = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingSecurityProtocol);
        _options.tunnelingSecurityProvider = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingSecurityProvider);
        _options.tunnelingTrustManagerAlgorithm = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingTrustManagerAlgorithm);
        _options.tunnelingKeyManagerAlgorithm = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingKeyManagerAlgorithm);
        _options.tunnelingHTTPproxy = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxy);
        _options.tunnelingHTTPproxyHostName = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyHostName);
        _options.tunnelingHTTPproxyPort = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyPort);
        _options.tunnelingReconnectionTime = ContextImpl.configDb().variableLong(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingReconnectionTime);
        _options.tunnelingObjectName = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingObjectName);
        _options.tunnelingHTTPproxyDomain = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyDomain);
        _options.tunnelingHTTPproxyUsername = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyUsername);
        String encodedPassword = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyPasswd);
        
        // The configured proxy password is stored Base64-encoded, from the platform's default
        // character encoding of the string.
        encodedPassword = DatatypeConverter.printBase64Binary(encodedPassword.getBytes());
        
        _options.tunnelingHTTPproxyPasswd = encodedPassword;
        
        _options.tunnelingHTTPproxyLocalHostname = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyLocalHostname);
        _options.tunnelingHTTPproxyKRB5configFile = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPproxyKRB5configFile);
        _options.tunnelingHTTPntlmReconnectCount = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.tunnelingHTTPntlmReconnectCount);
        _options.maxIgnoredAuthenticationResponses = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,RSSLConnectionConfigKeys.maxIgnoredAuthenticationResponses);
        
        // HTTP op code fixed at 1 << 7, which is 128.
        _options.httpOpCode =  (1 << 7); 
        
        // values outside -1..2147483646 are logged and replaced by -1
        _options.maxRetryCount = ContextImpl.configDb().variableDefault2(_componentName, ComponentPath.CONNECTIONS, RSSLConnectionConfigKeys.maxRetryCount);
        if(_options.maxRetryCount < -1 || _options.maxRetryCount > 2147483646)
        {
        	// The log key joins the namespace, the connections path and the instance with '/' and
        	// ends with a trailing '/'.
        	String key = _componentName.namespace() + "/" + ComponentPath.CONNECTIONS + "/" + _componentName.instance() + "/";
        	String maxCountStr = new Integer(_options.maxRetryCount).toString();
        	Object[] args = new Object[2];
        	args[0]= key;
        	args[1] = maxCountStr;
            Logger.log(_loggerInstance, ConnectionKeys.INVALID_MAX_RETRY_COUNT, args);
            _options.maxRetryCount = -1;
        }

        // read upa consumer configurations
        readUPAConsumerConfiguration();
        
        // set up the connection tracker with the retry count and the number of servers
        setConnectionTracker(_options.maxRetryCount, _options.serverList.length);
    }
    
  /**
   * Builds the IPC trace mask by OR-ing the values of named public static int fields. Each
   * comma-separated token such as Prefix.FIELD picks a class by its prefix, "Connection" or "Rssl"
   * matched case-insensitively. Tokens with any other prefix are skipped.
   */
  private int readIpcTraceConfig() 
  {
  	int traceFlags = 0;
      
      try
      {
  	String strTraceFlags = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, 
  	        														RSSLConnectionConfigKeys.ipcTraceFlagStrings);
      	// The configured string is split on commas, and each token is trimmed before its prefix is
      	// examined.
      	StringTokenizer st = new StringTokenizer(strTraceFlags, ",");
      	while(st.hasMoreTokens())
      	{
      		String s = st.nextToken().trim();
              // An inaccessible field or a missing class skips only that token. The loop then
              // continues with the next one.
              try
              {
      	        Field flag;
      	        // Splits at the first dot only, so "Rssl.A.B" gives the prefix "Rssl" and the
      	        // field name "A.B".
      	        String[] str = s.split("\\.", 2); 
      	        if( str[0].equalsIgnoreCase("Connection") )
      	        		flag = Class.forName("com.selnono.ipc.Connection").getField(str[1]);
      	        else if( str[0].equalsIgnoreCase("Rssl") )
      	        		flag = Class.forName("com.selnono.rfa.internal.rssl.Rssl").getField(str[1]);
      	        else
      	        		continue;
      	        
      	        // read the value of the named static flag field
      	        traceFlags |= flag.getInt(flag.getClass());
              }   
              catch (IllegalAccessException ill)
              { /* no-op */ }    
              catch (ClassNotFoundException ignore)
              { /* no-op */ }   
      	}
      }   
      catch(NoSuchFieldException e)
      {
          // An unknown field name ends the whole token loop. The numeric ipcTraceFlags setting is
          // then used, and bits collected from earlier tokens are discarded.
          traceFlags = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, 
  	        														RSSLConnectionConfigKeys.ipcTraceFlags);
      }
      
      return traceFlags;
  }

    /**
     * Always reports the connection as DOWN with a "not supported" text. Connections are only made
     * asynchronously.
     */
    protected ConnectionStatus syncConnect() 
	{
    	// synchronous connections are not supported
		return new ConnectionStatus(ConnectionStatus.DOWN,
									ConnectionStatus.NONE,
									ConnectionKeys.SYNC_CON_NOT_SUPPORT.format());
	}

	/**
	 * Returns the unique string identifying this connection is RSSL
	 */
	public ConnectionEvent.ConnectionType getConnectionType() 
	{
		return ConnectionEvent.RSSL; 
	}
   
    /**
     * This method handles asynchronous data coming from 
     * connection. It dispatches incoming OMM (Open Message Model)
     * message to specified interest data handler according to OMM
     * message type.
     * 
     * @param transportData The data received from the connection.
     */
    public void processTransportData(TransportData transportData)
	{
    	// An empty read returns at once, before a message is taken from the pool.
    	DataReader buf = transportData.getReader();
    	
        if (buf.available() == 0) return;

        try
        {
            // Acquire reusable OMM message bundle directly into which incoming data will be decoded.
            OMMMsgInt msg = ((OMMPoolInt) _incomingOMMMessagePool).acquireReadOnlyMsgBundle(buf, this);
            // The count starts here, before any handler sees the message. A handler that keeps the
            // message past this call needs its own reference, because the decrement at the end
            // returns it to the pool once the count reaches zero.
            msg.initializeReferenceCount();
            
            short msgModelType = msg.getMsgModelType();
            
            // Acknowledgements go to the posting handler whatever their model type. Model types
            // above 5 are item domains for the subscription handler. Directory, dictionary and
            // login go to their handlers, and any other value up to 5 is ignored.
            if( msg.getMsgType() == OMMMsg.MsgType.ACK_RESP ) { 
					_postingHandler.processOMMMsgFromConnection(msg);
			}
            else if( msgModelType > 5 ) 
            {
                _subHandler.processMsg(msg);
            }
            else
            {
                switch(msgModelType)
                {
                case RDMMsgTypes.DIRECTORY:
                    _directoryHandler.processMsg(msg);
                    break;
                case RDMMsgTypes.DICTIONARY:
                	_dictionaryHandler.processMsg(msg);
                	break;
                case RDMMsgTypes.LOGIN:
                	_loginHandler.processMsg(msg);
                    break;                
                }
            }
            
            // Decrement OMM pool-acquired message reference count. If the reference count has reached zero, the message
            // will be released back into the pool.
            msg.decrementReferenceCount();
        }
        catch (Exception e)
        {
        	// The log gets the exception text plus up to four top stack frames. Missing frames are
        	// filled with empty strings, so the argument array always has five entries.
        	StackTraceElement[]stackTrace = e.getStackTrace();
            Object[] args = new Object[5];
            args[0] = e.toString();
            if (stackTrace!=null && stackTrace.length > 0)
            	args[1] = stackTrace[0].toString();
            else
            	args[1] = "";
            if (stackTrace!=null && stackTrace.length > 1)
            	args[2] = stackTrace[1].toString();
            else
            	args[2] = "";
            if (stackTrace!=null && stackTrace.length > 2)
            	args[3] = stackTrace[2].toString();
            else
            	args[3] = "";
            if (stackTrace!=null && stackTrace.length > 3)
            	args[4] = stackTrace[3].toString();
            else
            	args[4] = "";
            
            Logger.log(_loggerInstance,ConnectionKeys.CAUGHT_EXCEPTION,args);
        }
    }
	/**
	 * Same as the OpenReqMsg overload of acquireOMMItemEventMsg. Without direct dispatch, the
	 * event carries a pool copy of the message flagged as generic. With direct dispatch, the
	 * caller's message is passed on unchanged.
	 */
	public OMMItemEventMsg acquireOMMItemEventMsgForRwfMsgImpl(
			OpenReqMsg openReqMsg, boolean correlated, OMMMsg message)
	{
		boolean useGenMsg = false;
		if (!openReqMsg.isDirectDispatch())
		{
			useGenMsg = true;
			message = getPool().acquireCopy(message, true);
		}
		return OMMItemEventMsg.createOMMItemEventMsg(_itemEventPool, openReqMsg, correlated, message, useGenMsg);
	}
	
	
	/**
	 * Without direct dispatch, the message is copied from the pool and useGenMsg is set, so the
	 * event owns its own copy. Direct dispatch passes the caller's message through.
	 */
	public OMMItemEventMsg acquireOMMItemEventMsg(OpenReqMsg openReqMsg, boolean correlated, OMMMsg message)
	{
		boolean useGenMsg = false;
		if (!openReqMsg.isDirectDispatch())
		{
			useGenMsg = true;
			message = getPool().acquireCopy(message, true);
		}
		return OMMItemEventMsg.createOMMItemEventMsg(_itemEventPool, openReqMsg, correlated, message, useGenMsg);
	}

	/**
	 * Like the OpenReqMsg overload, but the direct-dispatch flag comes from the request's call
	 * stack.
	 */
	public OMMItemEventMsg acquireOMMItemEventMsg(OMMSubReqMsg openReqMsg, boolean correlated, OMMMsg message)
	{
		boolean useGenMsg = false;
		if (!openReqMsg.getCallStack().isDirectDispatch())
		{
			useGenMsg = true;
			message = getPool().acquireCopy(message, true);
		}
		return OMMItemEventMsg.createOMMItemEventMsg(_itemEventPool, openReqMsg, correlated, message, useGenMsg);
	}

	/**
	 * Uses the fixed stream state 4, data state 2 and status code 4 with the given status text.
	 */
	void sendClosedStatusRespMsg(OMMSubReqMsg openReqMsg, OMMAttribInfo attribInfo, int msgModelType, String status)
	{
		sendStatusRespMsg(openReqMsg, attribInfo, msgModelType, (byte) 4, (byte) 2, 
				(short) 4, status);
	}
	

	/**
	 * Builds a pool message of type 7 with the given model type, attribute info and state, wraps
	 * it as a correlated item event and dispatches it. The cast to OpenReqMsg selects the
	 * OpenReqMsg overload of acquireOMMItemEventMsg.
	 */
	void sendStatusRespMsg(OMMSubReqMsg openReqMsg, OMMAttribInfo attribInfo, int msgModelType,
			                              byte streamState, byte dataState, short statusCode, String status)

	{			

		OMMMsg response	= getPool().acquireMsg();
		response.setMsgType((byte) 7);
		response.setMsgModelType((short)msgModelType);
		// fill information in status message
		response.setAttribInfo(attribInfo);
		response.setState(streamState, dataState, statusCode, status);
		dispatch(acquireOMMItemEventMsg((OpenReqMsg)openReqMsg,true,response));
		
	}
	
	/**
	 * Writes _msgInfo as is, without service lookup or QoS, using setEmptyAttribInfo for the
	 * attribute info. The message goes to both the primary and the standby transport.
	 */
	public void sendOpenMsg() 
	{
		_unsafeOMMWriteMessage.setMsgType((byte) _msgInfo.getMsgType());		
		_unsafeOMMWriteMessage.setMsgModelType((short) _msgInfo.getMsgModelType());		
		// The priority is set only when _msgInfo carries one. A previous send's priority was
		// removed by the clear at the end.
		if (_msgInfo.getPriority() != null)
		{
			_unsafeOMMWriteMessage.setPriority(_msgInfo.getPriority().getPriorityClass(), _msgInfo.getPriority().getCount());
		}
        ((OMMMsgInt)_unsafeOMMWriteMessage).setEmptyAttribInfo(_msgInfo.getAttribInfo());
        ((OMMMsgInt)_unsafeOMMWriteMessage).setIndicationFlags(_msgInfo.getIndicationFlags());
        _unsafeOMMWriteMessage.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
        
		// The optimized pause/resume marker is set only when indication bit 0x100 is requested and
		// the connection supports it (_supportOptimizedPauseResume == 1). Otherwise it is cleared
		// explicitly, because the write message is reused.
		if ((_msgInfo._indicationFlags & 0x100) != 0 && _supportOptimizedPauseResume == 1)
            ((OMMMsgInt)_unsafeOMMWriteMessage).setOptimizedPAR();
        else
            ((OMMMsgInt)_unsafeOMMWriteMessage).clearOptimizedPAR();
		if (_msgInfo.getPayloadData() != null)
			((OMMMsgInt)_unsafeOMMWriteMessage).setPayLoad((short)_msgInfo.getPayloadDataType(), _msgInfo.getPayloadData());
		
		// Write size: when flag 8192 is set and the encoded length exceeds 6144, the exact length
		// is used; otherwise 6144. For example, 9000 gives 9000, while 4000, or 9000 without the
		// flag, gives 6144.
		int encodeOutSize = _unsafeOMMWriteMessage.getEncodedLength();
		if (_unsafeOMMWriteMessage.isSet(8192) && encodeOutSize > 6144) {
		    writeMsgToTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, encodeOutSize);
		    writeMsgToStandbyTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, encodeOutSize);
		} else {
	        writeMsgToTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, 6144);
	        writeMsgToStandbyTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, 6144);	 
		}
		
		// Clearing leaves the shared write message empty for the next send method.
		_unsafeOMMWriteMessage.clear(); 
	}

	// Writes the open request to the transport and the standby transport.
    public void sendOpenMsg(OMMSubReqMsg openReq) 
    {
    	_unsafeOMMWriteMessage.setMsgType((byte) _msgInfo.getMsgType());		
    	_unsafeOMMWriteMessage.setMsgModelType((short) _msgInfo.getMsgModelType());		
    	if (_msgInfo.getPriority() != null)
    	{
    		_unsafeOMMWriteMessage.setPriority(_msgInfo.getPriority().getPriorityClass(), _msgInfo.getPriority().getCount());
    	}
        // Unlike the other overload, the full attribute info is copied here, and the service id
        // set below overrides it.
        _unsafeOMMWriteMessage.setAttribInfo(_msgInfo.getAttribInfo());
        ((OMMMsgInt)_unsafeOMMWriteMessage).setIndicationFlags(_msgInfo.getIndicationFlags());
        _unsafeOMMWriteMessage.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
       
        // OMM msgs going to specific domain need a QoS.
    	RSSLServiceInfo serviceInfo = null;

    	// Resolve the service by name, falling back to the service id.
    	// If no service by that name is found, don't send the message; 
    	// return a closed status response to the application instead.
    	String serviceName = _msgInfo.getServiceName();
    	// When _msgInfo has no service name, the attribute info's service id is mapped back to a
    	// name through the directory handler.
    	if (serviceName == null) {
    		int serviceId = ((OMMAttribInfoInt)_msgInfo.getAttribInfo()).getServiceId();
    		serviceName = _directoryHandler.getServiceName(serviceId);
    	}
	    if (serviceName != null)
	    {
	    	serviceInfo = _directoryHandler.getServiceEntryFromAlias(serviceName);
    	
	    	if (serviceInfo == null)
	    	{
	    		String msg = ConnectionKeys.SVC_NOT_EXIST.format(serviceName);
	    		Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE, msg);
				// openReq may be null. The request is then only logged and dropped, with no status
				// sent to the application.
				if (openReq != null)
					sendClosedStatusRespMsg(openReq, _msgInfo.getAttribInfo(), _msgInfo.getMsgModelType(), msg);
				// The fields already written must be cleared before returning, or they would leak
				// into the next send.
				_unsafeOMMWriteMessage.clear();
				return;
	    	} else {
	            ((OMMMsgInt)_unsafeOMMWriteMessage).setServiceId(serviceInfo.getServiceId());
	    	}
    	}
       
	    // Item domains (model type above 5) need a resolved service. A null here means neither a
	    // name nor a mappable id was available.
	    if (_msgInfo.getMsgModelType() > 5) 
    	{
    		if (serviceInfo == null)
    		{
	    		String msg = ConnectionKeys.SVC_REQUIRED.format();
	    		Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE, msg);
				if (openReq != null)
					sendClosedStatusRespMsg(openReq, _msgInfo.getAttribInfo(), _msgInfo.getMsgModelType(), msg);
				_unsafeOMMWriteMessage.clear();
				return;
    		}

        	// Set a desired QoS. Use the first element of the supported QoS array from the Directory.
        	ServiceInfoCache serviceCache = serviceInfo.cache(); // QoS is a service-level cache
      	
        	// The first QoS is used only when the cached array exists and its first entry is
        	// non-null. Otherwise a null QoS request is sent.
        	if ((serviceCache.getQos() == null) || serviceCache.getQos()[0] == null)
			{
				_unsafeOMMWriteMessage.setQosReq((OMMQosReq) null); // accept any QoS
	        } else {
	        	_unsafeOMMWriteMessage.setQosReq(false, serviceCache.getQos()[0], null);
			}
    	}
    
        // Same optimized pause/resume rule as the other overload, applied after service and QoS
        // are set.
        if ((_msgInfo._indicationFlags & 0x100) != 0 && _supportOptimizedPauseResume == 1)
            ((OMMMsgInt)_unsafeOMMWriteMessage).setOptimizedPAR();
        else
            ((OMMMsgInt)_unsafeOMMWriteMessage).clearOptimizedPAR();
	    	    		
    	if (_msgInfo.getPayloadData() != null)		
    			((OMMMsgInt)_unsafeOMMWriteMessage).setPayLoad((short)_msgInfo.getPayloadDataType(), _msgInfo.getPayloadData());
 			
    	// Same size rule as the other overload. For example, an encoded length of 7000 with flag
    	// 8192 is written with 7000; without the flag, with 6144.
    	int encodeOutSize = _unsafeOMMWriteMessage.getEncodedLength();
		if (_unsafeOMMWriteMessage.isSet(8192) && encodeOutSize > 6144) {
		    writeMsgToTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, encodeOutSize);
		    writeMsgToStandbyTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, encodeOutSize);
		} else {
	        writeMsgToTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, 6144);
	        writeMsgToStandbyTransport(_msgInfo.getStreamId(), _unsafeOMMWriteMessage, 6144);	 
		}

    	_unsafeOMMWriteMessage.clear();
    }

    /**
     * Increments the counter, then keeps incrementing past ids held by the subscription or
     * dictionary handler. At Integer.MAX_VALUE the counter is reset to 3, so the next id is 4. For
     * example, with the counter at 10 and ids 11 and 12 taken, the result is 13.
     */
    public int getStreamId() 
    {   
    	if(_streamId == Integer.MAX_VALUE) 
    		_streamId = 3;
    	
    	_streamId++;
    	
    	// skip stream ids already used by the subHandler or the dictionaryHandler
    	while(((RSSLSubHandler)_subHandler).hasStreamId( _streamId) || _dictionaryHandler.hasStreamId( _streamId)) 
    		_streamId++;
        
    	return _streamId;
    }
    
    /**
     * Returns the first id of a block and leaves _streamId numIdsNeeded above it. Unlike
     * getStreamId, it does not check the handlers' ids. For example, counter 10 and 5 ids give
     * start 11 and leave the counter at 16. Near the top of the int range, the counter is reset to
     * 3 without the increment, so the start is 3.
     */
    public int getStartContigousStreamIds(int numIdsNeeded) 
    {    
    	// reset 
    	if(_streamId > (Integer.MAX_VALUE - numIdsNeeded - 1)) 
    		_streamId = 3;
    	else
    		_streamId++;
    	
    	// make it point to the last stream id
    	_streamId += numIdsNeeded;

    	return _streamId - numIdsNeeded;
    }
    
    /** 
     * This method is called by directory handler to fan out itemGroup
     * discovery Response message.
     */
    public void fanoutItemGroupDiscovery(String itemGroupList, OMMItemGroup itemGroup, OMMItemGroup specificGroup) 
    {
    	// One new discovery message is built and dispatched for each registered connection-status
    	// client.
    	Iterator it = _connectionClients.values().iterator();
    	
    	while(it.hasNext()) {
			ConnectionStatusOpenReqMsg connectionClient = (ConnectionStatusOpenReqMsg)it.next();
			OMMItemGroupDiscoveryMsg msg = new OMMItemGroupDiscoveryMsg(connectionClient,this,itemGroupList,itemGroup,specificGroup);
            dispatch(msg);		
   	}
    }

	/**
	 * Fans out the connection down state to the services and the posting handler.
	 * @param stateText The state text
	 */
	protected void fanoutConnectionDownToServices(String stateText) 
	{   
		// The posting handler is told about the connection loss only if it has been created.
		_directoryHandler.fanoutConnectionDownToServices(_connectionClients, stateText);
        if(_postingHandler != null) {
        	_postingHandler.processConnectionDown();
        }
 	}
	
    /** 
     * This method is called by directory handler to fan out Service Status
     * message.
     */
    public void fanoutServiceStatus(String serviceName, int serviceId,OMMFilterList filterList, boolean updateContent) 
    {
    	// One new status message is built and dispatched for each registered connection-status
    	// client, carrying the same service data.
    	Iterator it = _connectionClients.values().iterator();
    	
    	while(it.hasNext()) {
			ConnectionStatusOpenReqMsg connectionClient = (ConnectionStatusOpenReqMsg)it.next();
			OMMServiceStatusMsg msg = new OMMServiceStatusMsg(connectionClient,this,serviceName, serviceId,filterList,updateContent);
            dispatch(msg);		
   	}
    }
    

    /** 
     * This method fans out all available service status to specified
     * client that newly opens connection status.
     */
    protected void fanoutServiceStatus(ConnectionStatusOpenReqMsg connectionClient)
    {
    	// Sends the current service states only to the one client that has just opened connection
    	// status.
    	_directoryHandler.fanoutServiceStatus(connectionClient);
    }

    
	/** 
	 * Check if there are any service names associated to this connection.
	 *
	 * @return boolean true if service names are associated, false otherwise.
	 */
	protected boolean hasServices() 
	{
		// True as soon as the directory handler knows at least one service name.
		return !_directoryHandler.getServiceNameMap().isEmpty();
	}

	/** 
	 * Gets a Service information object associates with given service
	 * name.
	 *
	 * @return ServiceInfo The Service Information for service.
	 */
	public ServiceInfo getService(String serviceName)
	{
		// Looks the exact name up in the directory's name map; an unknown name gives null.
		return (ServiceInfo)_directoryHandler.getServiceNameMap().get(serviceName);
	}

	/** 
	 * Retrieves the login state known for this connection.
	 * 
	 * @return The login state.
	 */
	public String getLoginState ()
	{
		// Login-related getters below read their values from the login handler and keep no copy
		// here.
		return _loginHandler.getLoginState();
	}

	
	public boolean getIsEmptyWatchlist() 
	{
		
		// Any NullPointerException along this chain, such as a missing subscription handler or
		// watchlist, is reported as an empty watchlist.
		try {
			return ((RSSLWList)((RSSLSubHandler)_subHandler).watchlist())._services.size() == 0;
		} catch(NullPointerException ex) {
			return true;
	}

	}

		/**
		 * Always returns 0.
		 */
		public int getRSSLConnectionDump() {
		 return 0;
	}

	public int getItemOpenCount() 
	{ 
		try { 
			    // Sum of the open counts of the watchlist and of the login, dictionary and
			    // directory handlers. Any NullPointerException on the way gives 0.
			    return ((RSSLSubHandler)_subHandler).watchlist().getCount() + _loginHandler.getItemOpenCount() +
			    _dictionaryHandler.getItemOpenCount() + _directoryHandler.getItemOpenCount();
		} catch(NullPointerException ex) { 
			return 0; 
	}	
	}

	public int getItemHandleCount() 
	{ 
		try { 
			    // Adds the watchlist's handle map size to the handle counts of the login,
			    // dictionary and directory handlers. Any NullPointerException gives 0.
			    return ((RSSLWList)((RSSLSubHandler)_subHandler).watchlist())._handleWatchlist.size() + _loginHandler.getItemHandleCount() +
			     _dictionaryHandler.getItemHandleCount() + _directoryHandler.getItemHandleCount(); 
		} catch(NullPointerException ex) {
	        return 0;
	}
	}

	public int getItemPendingCount() 
	{ 
		try {
			    // Counts come from the subscription handler's throttle queue. A missing handler or
			    // queue gives 0.
			    return _subHandler.throttleQueue().getPendingCount();
		} catch(NullPointerException ex) {
			return 0;
	}
	}

	public int getItemWaitingCount() 
	{     
		try {	
			    // Same fallback as the pending count: 0 when the handler or queue is missing.
			    return _subHandler.throttleQueue().getWaitingCount();
		} 	catch (NullPointerException ex) {
			return 0;
	}

	}


	/** 
	 * Retrieves the username associated with this connection.
	 * 
	 * @return The username associated with this connection.
	 */
	public String getUserName()
	{
		return _loginHandler.getUserName();
	}
	
	/** 
	 * Retrieves the application ID associated with this connection.
	 * 
	 * @return The application ID associated with this connection.
	 */
	public String getAppId()
	{
		return _loginHandler.getAppId();
	}
	
	/** 
	 * Retrieves the Position associated with this connection.
	 * 
	 * @return The Position associated with this connection.
	 */
	public String getPosition()
	{
		return _loginHandler.getPosition();
	}
	
	/** 
	 * Retrieves the Name Type as requested.
	 * 
	 * @return The Name Type value as requested
	 */
	public int getNameType()
	{
		return _loginHandler.getNameType();
	}
	
	/**
	 * Delegates to the login handler, like the getters above.
	 */
	public int getSingleOpen() {
		return _loginHandler.getSingleOpen();
	}
  
	public int getAllowSuspect() {
		return _loginHandler.getAllowSuspect();
	}
	
	public String[] getServiceNameIDMap() {
		// Returns the directory handler's service name and id listing as given.
		return _directoryHandler.getServiceNameIDMap() ;
	}
	
	/** Check the flag of the login credentials updated */
	public boolean getIsLoginCredentialsUpdated() {
		return _loginHandler.getIsLoginCredentialsUpdated();
	}

	/** Check the flag of the login credentials valid */
	public boolean getIsMainLoginCredentialsValid() {
		return _loginHandler.getIsMainLoginCredentialsValid();
	} 
	
	/** Get updated user name */
	public String getUpdatedUserName() {
		return _loginHandler.getUpdatedUserName();
	}
	
	public ComponentName getComponentName() {
		return _componentName;
	}
 
	public boolean makeDirectoryDiscoveryRequest() {
		// Always returns true once the directory handler has been asked for a discovery request.
		_directoryHandler.makeDiscoveryReq();
		return true;
	} 

	public void setUpdatedCredentialsLoginCache( LoginAttribInfoCache cache, OMMAttribInfo attribInfo ) {
		_loginHandler.setUpdatedCredentialsLoginCache( cache, attribInfo );
	}

	/**
	 * Indicates whether this connection type requires a login.
	 * 
	 * @return true
	 */
	public static final boolean requiresLogin() {
		// Checked in processRequestMessage, where register and reissue requests are dropped unless
		// the event source is logged in.
		return true;
	}

	public static final boolean supportsRole(int role) {
		// Only role 0 is accepted.
		return role == 0 ;
	}
		
	public DataReader getReader() {
		return null; // not used
	}
		
	public void setReader(DataReader dataReader) {
		return; // not used
	}


	/**
	 * Sets the service name matching the attribute info's service id, or logs
	 * an invalid service id if none is known.
	 * @param attribInfoInt The attribute info to update
	 */
	public void setServiceName(RwfAttribInfoReadOnly attribInfoInt) 
	{
		// When the directory knows no service for the id, the attribute info is left unchanged and
		// only a log entry is written.
		String serviceName = _directoryHandler.getServiceName(attribInfoInt.getServiceId());
		if (serviceName == null) {
    		Logger.log(_loggerInstance, ConnectionKeys.INVALID_SERVICE_ID, Integer.toString(attribInfoInt.getServiceId()));
		} else {
            attribInfoInt.setOrOverrideServiceName(serviceName);
		}
	}


	/**
	 * Returns 0 when the message has no attribute info or its attribute info has no service name.
	 * Otherwise the directory handler's id for that name is returned.
	 */
	public int determineServiceId(OMMMsg message) 
	{
		String serviceName;
		int serviceId = 0;		
    	
    	if ( message.has(OMMMsg.HAS_ATTRIB_INFO) )
    	{
            serviceName = message.getAttribInfo().getServiceName();
            if(serviceName != null) {
            		serviceId = _directoryHandler.getServiceId(serviceName);
            }
    	}
            
		return serviceId;
	}

	/**
	 * A positive service id in the attribute info is returned at once. Otherwise the message's
	 * service name is mapped through getFeedNameForService, falling back to the name itself, and
	 * looked up as a directory alias. 0 means nothing resolved.
	 */
	public int determineServiceIdFromMessage(OMMMsgInt msg) {
		int serviceId = 0;
		String serviceName = null;
		if ( msg.has(OMMMsg.HAS_ATTRIB_INFO) )
		{
			OMMAttribInfo attribInfo = msg.getAttribInfo();
			if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID))
			{
				serviceId = attribInfo.getServiceID();
				if ( serviceId > 0 )
				{
					return serviceId;
				}
			}
			//This could change the serviceId. 
			if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME))
			{
				serviceName = msg.getServiceName();
			}
			
			if (serviceName != null)
			{
				String mappedServiceName = ServiceInfo.getFeedNameForService(serviceName);
				if (mappedServiceName ==null)
			        mappedServiceName = serviceName;
				
				RSSLServiceInfo svc = _directoryHandler.getServiceEntryFromAlias(mappedServiceName);
				if(svc != null) {
					serviceId = svc.getServiceId();
				}
			}
		}
		
		return serviceId;
	}

	/**
	 * Fills the array in place by removing, for each slot, the element at seed % remaining from a
	 * copy. The seed is the current time in milliseconds, made non-negative. For example, with
	 * [a,b,c] and seed 7 each time, 7%3=1 takes b, 7%2=1 takes c, 7%1=0 takes a, giving [b,c,a].
	 */
	private void randomizeList(String[] serverList) {
		List list = new ArrayList<String>(Arrays.asList(serverList));
		for (int i=0; i < serverList.length ;i++) {
			int seed = (int) System.currentTimeMillis();
			// make sure the seed is positive or 0
			if ( seed < 0 ) seed = -seed;
			serverList[i]  = (String)list.remove(seed % (serverList.length- i));
		}		
	}
    /**
     * Allocates a fresh stream id, sends the dictionary-info request on it, and returns the id so
     * the reply can be matched through getServiceInfoWithInitialInfoMsg.
     */
    public int sendDictInfoReqAndGetStream(String serviceName, String dictName, int dictType) {
    	int stream = getStreamId();
    	_transport.sendDictInfoReqMsg(serviceName, dictName, stream, dictType);
    	return stream;
    }

	/**
	 * Linear scan of the directory's services. It returns the first one whose dictionary-info
	 * stream id matches, or null when none does.
	 */
	public RSSLServiceInfo getServiceInfoWithInitialInfoMsg(int dictAnsStreamId) {
		RSSLServiceInfo svcInfo = null;
        for (Map.Entry entry : _directoryHandler.getServiceNameMap().entrySet()) {
			if(((RSSLServiceInfo)entry.getValue()).getDictInfoStreamId() == dictAnsStreamId) {
				svcInfo = (RSSLServiceInfo)entry.getValue();
				break;
			}
        }
		return svcInfo; 
	}
	
	public int getBatchReqCount() {
		try
	    {
	    	// The count includes batch requests that were later dropped for login or connection
	    	// state.
	    	return _batchReqCount;
	    }
	    catch(NullPointerException ex)
	    {
	    	return 0;
	    }
	}

	public RSSLMsgInfo getMsgInfo()
	{
		// There is one shared instance per connection, so filling it and calling a sendOpenMsg
		// variant must not interleave with another sender.
		return _msgInfo;	
	}
	
    public void setLoginAllPaused(boolean allPaused) 
    {
    	// Sets the same flag that the optimized pause-all and resume-all requests change.
    	_loginHandler.setAllPaused(allPaused);
    }

	/**
	 * Does nothing while disconnected. Builds a message of type 5 and model 6 with indication flag
	 * 8192, whose payload (data type 133) lists the stream ids to close.
	 */
	public void sendBatchCloseReqMsg( List<Integer> streamIdList) 
	{
		if(!isConnected()) return;
		
		_unsafeOMMWriteMessage.setMsgType((byte) 5);		
		_unsafeOMMWriteMessage.setMsgModelType((short) 6);		
        _unsafeOMMWriteMessage.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
        ((OMMMsgInt)_unsafeOMMWriteMessage).setIndicationFlags(8192);

        OMMPool pool = getPool();
        OMMEncoder streamIdListEncoder = pool.acquireEncoder();
        OMMData payload = OMMMsgReEncoder.encodeReqPayloadWithBatchStreamIdList(streamIdListEncoder, streamIdList);
		((OMMMsgInt)_unsafeOMMWriteMessage).setPayLoad((short)133, payload);

		// estimated encoded size: fixed part plus four bytes per stream id
    	 int groupSize = 120 + (streamIdList.size()* 4); 
		 // For example, 10 ids give 120 + 40 = 160 bytes. Each write calls getStreamId itself, so
		 // the primary and standby writes go out on two different, newly allocated stream ids.
		 writeMsgToTransport(getStreamId(), _unsafeOMMWriteMessage, groupSize);
		 writeMsgToStandbyTransport(getStreamId(), _unsafeOMMWriteMessage, groupSize);	 
		 
		 // The payload and encoder go back to the pool only after both writes, because the write
		 // message refers to the payload until then.
		 pool.releaseData(payload);
		 pool.releaseEncoder(streamIdListEncoder);
		 _unsafeOMMWriteMessage.clear(); 
	}

	/**
	 * Decodes the incoming data and dispatches it to the matching handler
	 * without catching exceptions.
	 */
	@Override
	public void processTransportDataAvoidTryCatch(TransportData transportData, ReadArgs readArgs)
			throws OutOfBoundsException, TransportException
	{
    	DataReader buf = transportData.getReader();
    	
        // Empty input returns before a pool message is acquired. Any decode or handler exception
        // propagates to the caller instead of being logged.
        if (buf.available() == 0) return;

        OMMMsgInt msg = ((OMMPoolInt) _incomingOMMMessagePool).acquireReadOnlyMsgBundle(buf, this);
        
        msg.initializeReferenceCount();
        
        short msgModelType = msg.getMsgModelType();
		byte msgType = msg.getMsgType();              
		        
        // readArgs is attached before any handler runs, so every handler sees it. With null, the
        // message keeps whatever read arguments it already had.
        if (readArgs != null) {
            msg.setReadArgs(readArgs); 
        }

        // Messages of type 9 go to the posting handler. The rest is routed by model type in the
        // same way as in processTransportData.
        if( msgType == 9 ) { 
				_postingHandler.processOMMMsgFromConnection(msg);
		}
        else if( msgModelType > 5 ) 
        {
            _subHandler.processMsg(msg);
        }
        else
        {
            switch(msgModelType)
            {
            case RDMMsgTypes.DIRECTORY:
                _directoryHandler.processMsg(msg);
                break;
            case RDMMsgTypes.DICTIONARY:
            	_dictionaryHandler.processMsg(msg);
                break;
            case RDMMsgTypes.LOGIN:
            	_loginHandler.processMsg(msg);
            }
        }
        
        // Decrement OMM pool-acquired message reference count. If the reference count has reached zero, the message
        // will be released back into the pool.
        msg.decrementReferenceCount();
    }

}
