/*
 * Runs a market data connection over a sass3j ServiceTable, which is either a JNI-backed table or
 * a Java implementation loaded by reflection, as chosen by configuration. readConfigurationImpl
 * resolves the subscriber, listener and publisher session names to other components, reads their
 * service, network and daemon settings, sets up the retry tracker and loads any static service
 * list. syncConnect hands those sessions to the table and connects, and the table later reports
 * back through the processConnection and processService callbacks. Those callbacks turn its events
 * into ConnectionStatus and MDServiceInfo values for the base class and keep the retry tracker in
 * step.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDServiceInfo;
import com.selnono.rfa.internal.connection.md.TibSourceTable;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.event.MarketDataSvcStatus;
import com.selnono.sass3j.ConnectionClientEx;
import com.selnono.sass3j.ServiceTable;
import com.selnono.sass3j.jni.JniTibServiceTable;
import com.selnono.util.HexDump;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class Sass3Connection extends MDConnectionImpl implements ConnectionClientEx {
    
    /**
     * Read in readConfigurationImpl and tested in createJsfcServiceTable, so the configuration
     * must be read before the table is created for this choice to take effect.
     */
    protected boolean                _useSass3Java;
    
    protected boolean                _notFoundAsStale;
    protected boolean                _convertDot2Caret;
    protected boolean                _convertSubjectName;
    /**
     * Created in createJsfcServiceTable and destroyed in cleanupImpl; every session setting,
     * connect and status query goes through it.
     */
    protected ServiceTable           _tibServiceTable;
    
    protected String                 _permFID;
    protected int                    _groupId;
    
    /**
     * Filled only when subscriberRV_Connection names a session, together with
     * _useSubscribeSession.
     */
    protected String                 _rvService;
    protected String                 _rvNetwork;
    protected String                 _rvDaemon;
    
    /**
     * Filled only when listenerRV_Connection is set; handed to the table as its update session.
     */
    protected String                 _rvUpdateService;
    protected String                 _rvUpdateNetwork;
    protected String                 _rvUpdateDaemon;
    
    /**
     * Filled only when publisherRV_Connection is set; handed to the table as its publish session.
     */
    protected String                 _rvPublishService;
    protected String                 _rvPublishNetwork;
    protected String                 _rvPublishDaemon;
    protected boolean                _useSeparateUpdateSession;
    protected boolean                _useSeparatePublishSession;
    protected boolean                _useSeparateContribSession;

    protected boolean                _useSubscribeSession; 
    
    /**
     * Static, so every connection shares one logger proxy and one config proxy, and with it the
     * config proxy's error flag and text; both are created on the first table creation.
     */
    static Sass3LoggerProxy          _logger;
    static Sass3ConfigDbProxy        _configDb;
    
    public Sass3Connection( ComponentName cn,
                            PrincipalIdentity principalIdentity,
                            MainLoop mainLoop ) {
        super( cn, principalIdentity, mainLoop );
        _loggerInstance = Logger.LoggerInstance.create( LoggerInstances.SASS3CONNECTION, getName( ) );
    }
    
    protected void initImpl( ) throws InstantiationException {
        createJsfcServiceTable( );
    }

    /**
     * The table receives this connection as its client object, so its callbacks arrive at the
     * process methods below.
     */
    protected void createJsfcServiceTable( ) throws InstantiationException {
        if( _configDb == null ) _configDb = new Sass3ConfigDbProxy( );
        if( _useSass3Java == false ) {
            // Only the JNI table takes a logger, so the proxy is created on this path alone.
            if( _logger == null ) _logger = new Sass3LoggerProxy( );
            _tibServiceTable = new JniTibServiceTable( _componentName.toString( ),
											            _logger, 
											            _configDb,
											            this );
            // The package is registered once per context; later connections find it already
            // present and skip registration.
            if( !ContextImpl.hasPackage( "SASS3J" ) ) {
                ContextPackage cpa = new ContextPackage( "SASS3J", "version = 1.1.5.0.F7" );
                ContextImpl.registerPackage( cpa );
            }
        } else {
            // Loaded by name, so this class has no compile-time reference to the Java
            // implementation; its constructor must take exactly String, ConfigDb, String, String
            // and ConnectionClient in that order.
            String className = "com.selnono.sass3j.java.JavaTibServiceTable";
            try {
	            Class jtstClass = Class.forName( className );
                java.lang.reflect.Constructor ctor = jtstClass.getConstructor( new Class[] { Class.forName( "java.lang.String" ),
                                                   											 Class.forName( "com.selnono.sass3j.ConfigDb" ),
                                                   											 Class.forName( "java.lang.String" ),
                                                   											 Class.forName( "java.lang.String" ),
                                                   											 Class.forName( "com.selnono.sass3j.ConnectionClient" ) } );
                // Arguments follow the parameter order above: component name, config proxy, the
                // two dictionary subject strings and this connection.
                _tibServiceTable = (ServiceTable)ctor.newInstance( new Object [] { _componentName.toString( ),
				                                                                   _configDb,
					                                                               "defaultMfeedDictSubject",
                                                                                   "defaultQformDictSubject",
					                                                               this } );
            } catch( Exception ex ) {
            	// Any failure here, such as a missing class, no matching constructor or a
            	// constructor that throws, becomes an InstantiationException carrying the class
            	// name and cause message.
            	ex.printStackTrace( );
            	String errorString = ConnectionKeys.ERROR_LOAD_INIT.format( className, ex.getMessage( ) );
                throw new InstantiationException( errorString );
            }
        }
    }

	public ConnectionEvent.ConnectionType getConnectionType() {
		return ConnectionEvent.SASS3;
	}
    
	protected void cleanupImpl( ) {
        _tibServiceTable.destroy( );
	}

    public int getGroupId( ){
        return _groupId;
    }

    public String getPermFieldName( ) {
        return _permFID;
    }
    
    public boolean getNotFoundAsStale( ) {
        return _notFoundAsStale;
    }
    
    //capabilities of the JSFC; a publish-only connection offers fewer service types
	protected ConnectionCapabilities initCapabilities() {
        long serviceTypes;
        // The mask depends only on whether a publisher session is configured without a subscriber
        // one; with a subscriber present, or with neither, the other mask is used.
        if( _useSubscribeSession == false && _useSeparatePublishSession == true )
			serviceTypes = 10388L;
        else
			serviceTypes = 11159L;
        return new ConnectionCapabilities( serviceTypes );
	}

	//methods to specialize or implement

    protected ConnectionStatus syncConnect( ) {
        // Without a subscriber session, empty strings are passed rather than the null fields.
        if( _useSubscribeSession )
            _tibServiceTable.setSubscribeSession( _rvService, _rvNetwork, _rvDaemon );
        else
            _tibServiceTable.setSubscribeSession( "", "", "" ); 
        // The update and publish setters are called only when those sessions are configured;
        // otherwise the table keeps its own defaults.
        if( _useSeparateUpdateSession )
            _tibServiceTable.setUpdateSession( _rvUpdateService, _rvUpdateNetwork, _rvUpdateDaemon ); 
        if( _useSeparatePublishSession )
            _tibServiceTable.setPublishSession( _rvPublishService, _rvPublishNetwork, _rvPublishDaemon ); 
        // The attempt is recorded before connect(), because connected() is checked as soon as
        // connect() returns and the result decides between resetting and counting a retry.
        getConnectionTracker().addConnection(0);
        _tibServiceTable.connect( );
        if( _tibServiceTable.connected( ) ) {
        	// Success clears the retry history in the same way as processConnectionUp.
        	getConnectionTracker().reset();
        	getConnectionTracker().setMaxRetryCount(-1);
            return new ConnectionStatus( ConnectionStatus.UP, ConnectionStatus.NONE, "" );
        }
    	// Failure counts toward the retry limit; once the tracker no longer allows retries the
    	// status turns CLOSED with a message naming the limit and the component. For example, with
    	// maxRetryCount 3 the status stays DOWN/NONE until the tracker reports no more retries.
    	getConnectionTracker().addUpdateConnectionMaxRetryCount(0);
    	if( getConnectionTracker().isRetryConnect() ) {
            return new ConnectionStatus( ConnectionStatus.DOWN, ConnectionStatus.NONE, _tibServiceTable.text( ) );
    	} else {
    		Object[] args = {_maxRetryCount, _componentName.name()};
    		String errorText = ConnectionKeys.MAX_RETRY_CONNECT.format(args);
        	return new ConnectionStatus( ConnectionStatus.DOWN, ConnectionStatus.CLOSED, errorText );
    	}
    }
    
    /**
     * Reads every setting this connection needs and throws NoSuchFieldException when neither a
     * subscriber nor a publisher session is named; a listener session alone is not enough.
     */
    protected void readConfigurationImpl( ) throws NoSuchFieldException {
        _permFID = ContextImpl.configDb( ).variable( 
            _componentName,
            ComponentPath.CONNECTIONS,
            Sass3ConnectionConfigKeys.permFID );
            
        _groupId = ContextImpl.configDb().variable(
        		_componentName,
        		ComponentPath.CONNECTIONS,
        		Sass3ConnectionConfigKeys.groupId );
        
        _useSass3Java = ContextImpl.configDb( ).variable(
            _componentName, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.useSass3Java );
        _notFoundAsStale = ContextImpl.configDb( ).variable(
            _componentName, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.notFoundAsStale );
        _convertDot2Caret = ContextImpl.configDb( ).variable(
            _componentName, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.doDot2CaretConversion );
        _convertSubjectName = ContextImpl.configDb( ).variable(
            _componentName, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.doSubjectConversion );
        
        String sesName = ContextImpl.configDb( ).variable( 
            _componentName, 
            ComponentPath.CONNECTIONS,
            Sass3ConnectionConfigKeys.subscriberRVConnection );
        
        ComponentName cn = _componentName;
        if( sesName != null ) cn = new ComponentName( _componentName.namespace( ) + "::" + sesName );
        
        // A bare session name is placed in this component's namespace, so "rv1" in namespace "ns"
        // becomes "ns::rv1", while "other::rv1" is used as given.
        if( sesName == null )
            cn = new ComponentName( _componentName.namespace( ) );
        else if( sesName.indexOf( "::" ) < 0 )
            cn = new ComponentName( _componentName.namespace( ) + "::" + sesName );
        else
            cn = new ComponentName( sesName );
        
        // The session keys are read only when a name is configured, so a null name never reaches
        // the lookups below.
        if( sesName != null ) {
            _useSubscribeSession = true;
            _rvService = ContextImpl.configDb( ).variable( 
                cn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.service );
            _rvNetwork = ContextImpl.configDb( ).variable( 
                cn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.network );
            _rvDaemon = ContextImpl.configDb( ).variable( 
                cn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.daemon );
        }
 
        _maxRetryCount = ContextImpl.configDb().variableDefault2(
    			_componentName,
    			ComponentPath.CONNECTIONS,
    			Sass3ConnectionConfigKeys.maxRetryCount );
    	// Check range
    	if( _maxRetryCount < -1 || _maxRetryCount > Integer.MAX_VALUE - 1 ) {
    		String key = _componentName.namespace( ) + "/" + ComponentPath.CONNECTIONS + "/" + _componentName.instance() + "/";
    		String value = new Integer( _maxRetryCount ).toString( ); 
    		Object[] args = { key, value };
    		Logger.log( loggerInstance(), ConnectionKeys.INVALID_MAX_RETRY_COUNT , args );
    		// use default -1
    		_maxRetryCount = -1;
    	}
    	// Serverlist count = 1
    	_serverListCount = 1;
    	// Setup ConnectionTracker
    	setConnectionTracker(_maxRetryCount, _serverListCount);

        sesName = ContextImpl.configDb( ).variable( 
            _componentName, 
            ComponentPath.CONNECTIONS,
            Sass3ConnectionConfigKeys.listenerRVConnection );
        
        // Resolves a bare name into this component's namespace, as for the subscriber session; a
        // null name leaves the update session off.
        if( sesName != null ) {
            _useSeparateUpdateSession = true;
            ComponentName lcn;
            if( sesName.indexOf( "::" ) < 0 )
                lcn = new ComponentName( _componentName.namespace( ) + "::" + sesName );
            else
                lcn = new ComponentName( sesName );
            _rvUpdateService = ContextImpl.configDb( ).variable( 
                lcn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.service );
            _rvUpdateNetwork = ContextImpl.configDb( ).variable( 
                lcn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.network );
            _rvUpdateDaemon = ContextImpl.configDb( ).variable( 
                lcn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.daemon );
        }
        
        sesName = ContextImpl.configDb( ).variable( 
            _componentName, 
            ComponentPath.CONNECTIONS,
            Sass3ConnectionConfigKeys.publisherRVConnection );

        // Resolves the publisher session in the same way as the listener session.
        if( sesName != null ) {
            _useSeparatePublishSession = true;
            ComponentName pcn;
            if( sesName.indexOf( "::" ) < 0 )
                pcn = new ComponentName( _componentName.namespace( ) + "::" + sesName );
            else
                pcn = new ComponentName( sesName );
            _rvPublishService = ContextImpl.configDb( ).variable( 
                pcn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.service );
            _rvPublishNetwork = ContextImpl.configDb( ).variable( 
                pcn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.network );
            _rvPublishDaemon = ContextImpl.configDb( ).variable( 
                pcn, ComponentPath.CONNECTIONS, Sass3ConnectionConfigKeys.daemon );
        }
        
        if( _useSubscribeSession == false && _useSeparatePublishSession == false )
            throw new NoSuchFieldException( Sass3ConnectionConfigKeys.subscriberRVConnection.varName( ) + " and " + 
                                            Sass3ConnectionConfigKeys.publisherRVConnection.varName( ) );
        
        loadSubjectMappingConfig( _componentName, 
            Sass3ConnectionConfigKeys.defaultSectorList, 
            Sass3ConnectionConfigKeys.defaultExchange,
            Sass3ConnectionConfigKeys.subjectCustomizer );
        
        String staticServiceList = ContextImpl.configDb().variable( 
            _componentName,
            ComponentPath.CONNECTIONS,
            Sass3ConnectionConfigKeys.rvrdStaticServiceList );
        
        // Each comma-separated entry is trimmed and added both as a connection service name and to
        // the static list; "A, B" yields "A" and "B", and StringTokenizer drops empty entries, so
        // "A,,B" also yields two names.
        if( staticServiceList != null ) {
        	if( staticServiceList.indexOf(',') != -1 ) {
            	StringTokenizer tokenizer = new StringTokenizer(staticServiceList, ",");
            	String service = null;
            	while( tokenizer.hasMoreTokens() ) {
                	service = tokenizer.nextToken().trim();
                	addConnectionSvcName(service);
                	_staticServiceList.add(service);
            	}
        	} else {
            	String service = staticServiceList.trim();
            	addConnectionSvcName(service);
            	_staticServiceList.add(service);
        	}
        }        
    }

	/**
	 * Each factory returns a new handler bound to this connection and its component name.
	 */
	public SubHandler createSubHandler() {
        return new Sass3SubHandler( _componentName, this );
    }
    
	public PubHandler createPubHandler() {
        return new Sass3PubHandler( _componentName, this );
    }
    
	public ContHandler createContHandler() {
        return new Sass3ContHandler( _componentName, this );
    }
    
	public DictHandler createDictHandler() {
        return new Sass3DictHandler( _componentName, this );
    }
    
	/**
	 * Lists only the sessions that are configured, for example "componentName :ns::c1,
	 * subscriberRV_Connection: {service: 7500, network: n, daemon: d} ".
	 */
	public String getParameters( ) {
        StringBuilder sb = new StringBuilder( );
        sb.append( "componentName :" ).append( _componentName );
        
        if( _useSubscribeSession == true )
            sb.append( ", subscriberRVConnection: {service: " ).append( _rvService ).append( ", network: " ).append( 
                _rvNetwork ).append( ", daemon: " ).append( _rvDaemon ).append( "} " );
        
        if( _useSeparateUpdateSession == true )
            sb.append( "listenerRVConnection: {service: " ).append( _rvUpdateService ).append( ", network: " ).append( 
                _rvUpdateNetwork ).append( ", daemon: " ).append( _rvUpdateDaemon ).append( "} " );
        
        if( _useSeparatePublishSession == true )
            sb.append( "publisherRVConnection: {service: " ).append( _rvPublishService ).append( ", network: " ).append( 
                _rvPublishNetwork ).append( ", daemon: " ).append( _rvPublishDaemon ).append( "} " );

        return sb.toString( );
    }

    //sass3 specific api
    protected void processSubmitMsg( PubSubmitMsg psm, boolean contribFlag ) {
        // always submitted as non-contribution
        _pubHandler.processSubmitMsg( psm, false );
    }
    
    //sass3 callback processing
    public void processConnectionUp( com.selnono.sass3j.ServiceTable ts, String detailInfo ) {
    	// Clears the retry history just as a successful syncConnect does, so a later drop starts
    	// counting from zero.
    	getConnectionTracker().reset();
    	getConnectionTracker().setMaxRetryCount(-1);
        processConnectionStatusBase( new ConnectionStatus( ConnectionStatus.UP, ConnectionStatus.NONE, detailInfo ) );        
    }
    
    public void processConnectionDown( com.selnono.sass3j.ServiceTable ts, String detailInfo ) {
    	// Counts toward the retry limit before the DOWN status is passed on.
    	getConnectionTracker().addUpdateConnectionMaxRetryCount(0);    	
        processConnectionStatusBase( new ConnectionStatus( ConnectionStatus.DOWN, ConnectionStatus.NONE, detailInfo ) );        
    }
    
    public void processConnectionInfo( com.selnono.sass3j.ServiceTable ts, String detailInfo ) {
        // Keeps the current state and reports only the intermittent problem with its detail text.
        processConnectionStatusBase( new ConnectionStatus( _connectionStatus.getState( ), ConnectionStatus.INTERMITTENT_PROBLEMS, detailInfo ), true );    
    }
        
    public void processSourceTable( com.selnono.sass3j.ServiceTable ts, int type, byte[] data ) {
        TibSourceTable stRdm = new TibSourceTable( this );
        try {
            // A table that fails to parse is logged with a hex dump of its bytes and dropped
            // whole; no service is updated from it.
            stRdm.parse( data );
        } catch( Exception ex ) {
            Object[] args = { ex.toString( ), HexDump.hexDump( data, data.length ) };    
            Logger.log( loggerInstance( ), ConnectionKeys.SOURCETABLE_PARSING_FAILURE, args );
            return;
        }

        String serviceName = null;
        MDServiceInfo.InfrastructureType infraType = MDServiceInfo.UNKNOWN;

        for( Enumeration e = stRdm.getServiceList( ); e.hasMoreElements( ); ) {
            // Names are trimmed, and blank names are skipped.
            serviceName = ( ( String )e.nextElement( ) ).trim( );
            if( serviceName.length( ) == 0 )
                continue;
            // source type 1 is TIC, 2 is RTIC
            switch( stRdm.getSrcType( serviceName ) ) {
                case TibSourceTable.INFRA_TIC:
                    infraType = MDServiceInfo.TIC;
                    break;
                case TibSourceTable.INFRA_RTIC:
                    infraType = MDServiceInfo.RTIC;
                    break;
                default:
                    infraType = MDServiceInfo.UNKNOWN;
                    break;
            }
            // Each listed service is reported DOWN when marked stale and UP otherwise, together
            // with its infrastructure type and data format.
            int dataFormat = stRdm.getDataFormat( serviceName );
            processServiceInfoBase( 
                makeServiceInfo( serviceName, infraType, new MarketDataSvcStatus( stRdm.isStale( serviceName ) ? MarketDataSvcStatus.DOWN : MarketDataSvcStatus.UP, 
                                                       MarketDataSvcStatus.NONE, "" ), dataFormat ) );
        }
    }

    public void processServiceUp( com.selnono.sass3j.ServiceTable ts, String serviceName ) {
        MarketDataSvcStatus msvcStatus = new MarketDataSvcStatus( MarketDataSvcStatus.UP, MarketDataSvcStatus.NONE, "" );
        MDServiceInfo.InfrastructureType type = MDServiceInfo.UNKNOWN;
        int dataFormat = 0;
        // Reuses the infrastructure type and data format already stored for this service, for
        // example from an earlier source table; an unknown service is reported as UNKNOWN with
        // format 0.
        MDServiceInfo svcInfo = ( MDServiceInfo )_serviceMap.get( serviceName );
        if( svcInfo != null ) {
            type = svcInfo.infrastructureType( );
            dataFormat = svcInfo.dataFormat( );
        }
        processServiceInfoBase( makeServiceInfo( serviceName, type, msvcStatus, dataFormat ) );    
    }
    
    public void processServiceDown( com.selnono.sass3j.ServiceTable ts, String serviceName ) {
        MarketDataSvcStatus msvcStatus = new MarketDataSvcStatus( MarketDataSvcStatus.DOWN, MarketDataSvcStatus.NONE, "" );
        MDServiceInfo.InfrastructureType type = MDServiceInfo.UNKNOWN;
        int dataFormat = 0;
        // Same lookup as processServiceUp, so a service that goes down keeps its known type and
        // format.
        MDServiceInfo svcInfo = ( MDServiceInfo )_serviceMap.get( serviceName );
        if( svcInfo != null ) {
            type = svcInfo.infrastructureType( );
            dataFormat = svcInfo.dataFormat( );
        }
        processServiceInfoBase( makeServiceInfo( serviceName, type, msvcStatus, dataFormat ) );    
    }
        
    /**
     * Reflects the doDot2CaretConversion setting read in readConfigurationImpl.
     */
    public boolean doDot2CaretConversion( ) {
        return _convertDot2Caret;
    }
    
    /**
     * Reflects the "subjectConversion" setting, which defaults to true.
     */
    public boolean doSubjectNameConversion( ) {
        return _convertSubjectName;
    }
}
