/*
 * Connects the channel main loop to one transport channel. initialize builds the connect options
 * from Options and sets up the process-wide transport once; connect opens a non-blocking channel
 * and registers its socket for read events. readSelected then moves the channel through its
 * handshake and, once the channel is active, drains inbound buffers into the consumer connection.
 * Outbound data goes through getWriter and then write, with a timer that retries flushes the
 * socket could not finish. Transport errors lead to disconnect, which closes the channel, cancels
 * both timers and notifies and drops the consumer connection.
 */
package com.selnono.mainloop.channel;

import com.selnono.io.DataBufferReader;
import com.selnono.io.DataBufferWriter;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.Options;
import com.selnono.ipc.TransportException;
import com.selnono.ipc.TransportMessageKey;
import com.selnono.ipc.TransportUPAConsumerConnection;
import com.selnono.mainloop.ConnectClient;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.Session;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.MDJAVDevTools;
import com.dortevan.rssl.transport.RsslBuffer;
import com.dortevan.rssl.transport.RsslBytesWritten;
import com.dortevan.rssl.transport.RsslChannel;
import com.dortevan.rssl.transport.RsslChannelInfo;
import com.dortevan.rssl.transport.RsslChannelState;
import com.dortevan.rssl.transport.RsslCompTypes;
import com.dortevan.rssl.transport.RsslConnectOptions;
import com.dortevan.rssl.transport.RsslConnectionTypes;
import com.dortevan.rssl.transport.RsslConnectionInfo;
import com.dortevan.rssl.transport.RsslError;
import com.dortevan.rssl.transport.RsslInProgFlags;
import com.dortevan.rssl.transport.RsslInProgInfo;
import com.dortevan.rssl.transport.RsslLibraryVersionInfo;
import com.dortevan.rssl.transport.RsslReadOutArgs;
import com.dortevan.rssl.transport.RsslReadReturnValue;
import com.dortevan.rssl.transport.RsslSegmentedNetwork;
import com.dortevan.rssl.transport.RsslTransport;
import com.dortevan.rssl.transport.RsslTransportReturnCodes;
import com.dortevan.rssl.transport.RsslUnifiedNetwork;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class TransportUPAChannelSession implements Session, ChannelReadSelectedClient, TimerClient
{	
	/**
	 * Control codes passed to the channel's ioctl, one by getHashAndRegister and the other by
	 * unregisterHash.
	 */
	public static final int REGISTER_HASH = 14;
	public static final int UNREGISTER_HASH = 15;
	
	/**
	 * Bit masks tested against the read out-args flags in readFromActiveChannel. Each set bit
	 * selects one per-message field (group id, node id, sequence number, hash id) to copy into
	 * _readArgs. Each constant is a separate bit, so several can be set in one message.
	 */
	public static final int RSSL_READ_OUT_FTGROUP_ID = 0x00000001;
	public static final int RSSL_READ_OUT_NODE_ID = 0x00000002; 
	public static final int RSSL_READ_OUT_SEQNUM = 0x00000004;   
	public static final int RSSL_READ_OUT_HASH_ID = 0x00000008;   
	// for UPA for SKT Providers
		static RsslLibraryVersionInfo _upaLibVersion;
		/**
		 * Static, so it is shared by every instance. The transport library is initialized once
		 * however many sessions call initializeTransport, and uninitializeTransport on any
		 * instance clears the flag for all of them.
		 */
		static boolean 		_rsslTransportInitialized;
		/**
		 * Built in initialize and read by connect, so initialize must run before connect.
		 */
		RsslConnectOptions  	_upaCopts;
		/**
		 * Null until connect succeeds, and set back to null by disconnect. Apart from
		 * updateComponentInfo, the methods below use it without a null test, so they must only run
		 * while a channel is open.
		 */
		RsslChannel  			_upaChannelForSocket;
		/**
		 * Shared error holder filled by the transport calls in this class. Its text becomes the
		 * reason given to disconnect and appears in the traces.
		 */
		RsslError  				_upaError;
		RsslInProgInfo 			_upaInProgInfo;
		RsslBuffer 				_upaReadBuffer;
		/**
		 * Holds the return code of the latest readEx. The drain loop in readFromActiveChannel
		 * keeps going while it is positive.
		 */
		RsslReadReturnValue	_upaReadReturnValue;
		/**
		 * The buffer handed out by the latest getWriter call and sent by the next write. Only one
		 * outbound buffer is tracked, so each getWriter must be followed by its write before the
		 * next getWriter.
		 */
		RsslBuffer		  		_upaWritebuffer;
		RsslBytesWritten 		_upaBytesWritten;
		/**
		 * Upper bound on flush attempts within one write call. After that, the flush retry timer
		 * takes over.
		 */
		int	   					_writeRetryMaxCount = 10;
		/**
		 * True only when the constructor sees UPA enabled with connection type rrcp_cons. It
		 * switches on per-message read arguments and group-id ping notification.
		 */
		boolean					_isMcastConsumer = false;
		/**
		 * Per-message metadata passed to readAndProcess. It is only allocated for multicast
		 * consumers, so other sessions pass null.
		 */
		ReadArgs				_readArgs;
		RsslReadOutArgs			_upaReadOutArgs;

		// for Internal use
		TimerCmd 				_upaFlushRetryTimer;
		/**
		 * Offset given to the flush retry timer each time it is scheduled; initialize sets it to
		 * 20.
		 */
		int	   					_upaFlushRetryTimerInterval;
		/**
		 * Wraps its own timer command (_cmd), which schedulePropertyRetrieveTimeTask arms and
		 * disconnect cancels.
		 */
		ComponentInfoTimer		_componentInfoTimer;	// for getInfo()
		/**
		 * Component info strings from the previous updateComponentInfo call, kept to detect
		 * changes.
		 */
		ArrayList<String>		_lastComponentInfoList;
		

 		// for RFAJ
		DataWriter	   			_rfaWriter;
		/**
		 * Reused for every read and every write. setData points them at the current transport
		 * buffer's data.
		 */
		DataReader				_rfaReader;
 		Options	       			_rfaOptions;	
		TransportUPAConsumerConnection _rfaUPATransportConsumerConnection;
		/**
		 * Only tested in connect, where a non-null value makes connect return without opening a
		 * transport channel. This class assigns it nothing except null in disconnect.
		 */
		ChannelServerSession	_rfaChannelServerSession;
		
		// for ChannelMainLoop
		ChannelMainLoop		_rfaMainloop;
		/**
		 * Cached from the main loop at construction. It is used to find and register selection
		 * keys when the transport moves to a new socket.
		 */
		Selector 			_mainloopSelector;
		SocketChannel		_socketChannel;
		/**
		 * Trace bitmask copied from the main loop. Each MainLoop.TRACE_* bit enables one group of
		 * trace output.
		 */
		int  	   			_trace;
		protected String    _myName;

		/**
		 * 
		 * the ChannelSession constructor.
		 * 
		 * @param loop
		 * @param opts
		 */
		public TransportUPAChannelSession(ChannelMainLoop loop, Options opts)
		{
			_rfaMainloop = loop;
			_mainloopSelector = _rfaMainloop._selector;
			_trace = _rfaMainloop.getTrace();
			_rfaOptions = opts;
			
			if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				MDJAVDevTools.printTrace();
			
			_componentInfoTimer = new ComponentInfoTimer(this);
			_lastComponentInfoList = new ArrayList<String>(); 
			// This comparison is case-sensitive, unlike those in initialize. Only the exact
			// lowercase "rrcp_cons" makes this a multicast consumer with _readArgs allocated.
			if(opts.bUPA && opts.sUPAConnectionType.equals("rrcp_cons"))
			{
				_isMcastConsumer = true;
				_readArgs = new ReadArgs();
				_readArgs.clear();
			}
			// Allocated for every session, because every readEx call fills it, multicast or not.
			_upaReadOutArgs = new RsslReadOutArgs();
		};
		
	     public String toString()
	     {
	    	 return ( "TransportUPAChannelSession" );
	     }
	     
 	/** Initializes RFAJ */
		public void initialize()
		{
			if (_trace != 0)
			{
				MDJAVDevTools.initalizeClass("com.dortevan.rssl.transport.RsslTransportReturnCodes");
				MDJAVDevTools.setupTracer("upa", _trace, 3);
			}
			if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
			{
				MDJAVDevTools.printTrace();
			}

	 		// One writer and one reader serve the whole session. getWriter and
	 		// readFromActiveChannel repoint them at each transport buffer.
	 		_rfaWriter = new DataBufferWriter(true);
			_rfaReader = new DataBufferReader(true);

			// for UPA
			_upaError = new RsslError();
			_upaBytesWritten = new RsslBytesWritten();
			_upaReadReturnValue = new RsslReadReturnValue();
			_upaInProgInfo = new RsslInProgInfo();
			// This session is the client of the flush retry timer, and timerDispatch handles its
			// expiry.
			_upaFlushRetryTimer = _rfaMainloop.createTimerCmd( this );
			_upaFlushRetryTimerInterval = 20;			
			
			_upaCopts = new RsslConnectOptions(); 
			  
			_upaCopts.objectName = null;
			// The ping timeout is three ping intervals: a pingInterval of 10 gives 30. startupRFAJ
			// later divides the negotiated timeout by 3 to get the interval back.
			_upaCopts.pingTimeout = _rfaOptions.pingInterval*3;
			_upaCopts.blocking = false;
			_upaCopts.compressionType = RsslCompTypes.NONE; // no compression
			_upaCopts.majorVersion = 14;
			_upaCopts.minorVersion = 1;
			_upaCopts.protocolType = 0; 
			// for flow control
			_upaCopts.guaranteedOutputBuffers = _rfaOptions.numOutBuf;		
			_upaCopts.numInputBuffers = _rfaOptions.numInBuf;				

			// Only "tcp", "rrcp" and "rrcp_cons" (in any case) set a connection type, and only
			// "unified" or "segmented" set connectionInfo. Any other value leaves those fields as
			// the new RsslConnectOptions had them.
			if(_rfaOptions.sUPAConnectionType.equalsIgnoreCase("tcp")) // assume Client side
			{
				_upaCopts.connectionType = RsslConnectionTypes.SOCKET; // socket
				if (_rfaOptions.sNetworkType.equalsIgnoreCase("unified"))
				{
					RsslUnifiedNetwork unified = new RsslUnifiedNetwork();

					unified.address = _rfaOptions.sSendAddress;
					unified.serviceName = _rfaOptions.sSendPortNumber;
					unified.interfaceName = _rfaOptions.sInterfaceName;
					_upaCopts.connectionInfo = new RsslConnectionInfo(unified);
				}
				else if(_rfaOptions.sNetworkType.equalsIgnoreCase("segmented"))
				{
					RsslSegmentedNetwork segmented = new RsslSegmentedNetwork();
					
					segmented.interfaceName = _rfaOptions.sInterfaceName;
					segmented.sendAddress = _rfaOptions.sSendAddress;
					segmented.sendServiceName = _rfaOptions.sSendPortNumber;
					segmented.recvAddress = _rfaOptions.sReceiveAddress;
					segmented.recvServiceName = _rfaOptions.sReceivePortNumber;
					_upaCopts.connectionInfo = new RsslConnectionInfo(segmented);
				}
			}
			else if(_rfaOptions.sUPAConnectionType.equalsIgnoreCase("rrcp") || _rfaOptions.sUPAConnectionType.equalsIgnoreCase("rrcp_cons")) // assume Client side
			{
				_upaCopts.connectionType = RsslConnectionTypes.RRCP; // reliable multicast
				if (_rfaOptions.sNetworkType.equalsIgnoreCase("unified"))
				{
					RsslUnifiedNetwork mcast = new RsslUnifiedNetwork();
					
					mcast.unicastServiceName = _rfaOptions.sUnicastPortNumber;
					mcast.address = _rfaOptions.sSendAddress;
					mcast.serviceName = _rfaOptions.sSendPortNumber;
					mcast.interfaceName = _rfaOptions.sInterfaceName;
					_upaCopts.connectionInfo = new RsslConnectionInfo(mcast);
					
				}
				else if(_rfaOptions.sNetworkType.equalsIgnoreCase("segmented"))
				{
					RsslSegmentedNetwork segmented = new RsslSegmentedNetwork();
	
					segmented.unicastServiceName = _rfaOptions.sUnicastPortNumber;
					segmented.interfaceName = _rfaOptions.sInterfaceName;
					segmented.sendAddress = _rfaOptions.sSendAddress;
					segmented.sendServiceName = _rfaOptions.sSendPortNumber;
					segmented.recvAddress = _rfaOptions.sReceiveAddress;
					segmented.recvServiceName = _rfaOptions.sReceivePortNumber;
					_upaCopts.multicastOpts.packetTTL = _rfaOptions.iPacketTTL;
					_upaCopts.multicastOpts.disconnectOnGaps = _rfaOptions.bDisconnectOnGaps;
					
					// options for rrcpt
					_upaCopts.multicastOpts.ndata = _rfaOptions.ndata;					
					_upaCopts.multicastOpts.nrreq = _rfaOptions.nrreq;	
					_upaCopts.multicastOpts.tdata = _rfaOptions.tdata;					
					_upaCopts.multicastOpts.trreq = _rfaOptions.trreq;				
					_upaCopts.multicastOpts.twait = _rfaOptions.twait;					
					_upaCopts.multicastOpts.tbchold = _rfaOptions.tbchold;				
					_upaCopts.multicastOpts.tpphold = _rfaOptions.tpphold;

					_upaCopts.multicastOpts.userQLimit = _rfaOptions.userQLimit;			
					_upaCopts.multicastOpts.nmissing = _rfaOptions.nmissing;
					_upaCopts.multicastOpts.pktPoolLimitHigh = _rfaOptions.pktPoolLimitHigh;
					_upaCopts.multicastOpts.pktPoolLimitLow = _rfaOptions.pktPoolLimitLow;
					// Options hold the socket buffer sizes in kilobytes, so a value of 64 becomes
					// 65536 bytes.
					_upaCopts.sysSendBufSize = _rfaOptions.sysSendBufSize*1024;
					_upaCopts.sysRecvBufSize = _rfaOptions.sysRecvBufSize*1024;
					_upaCopts.multicastOpts.hsmInterface = _rfaOptions.hsmInterface;
					_upaCopts.multicastOpts.hsmMultAddress = _rfaOptions.hsmMultAddress;
					_upaCopts.multicastOpts.hsmPort = _rfaOptions.hsmPort;
					_upaCopts.multicastOpts.hsmInterval = _rfaOptions.hsmInterval;
					_upaCopts.multicastOpts.portRoamRange = _rfaOptions.portRoamRange;
					_upaCopts.multicastOpts.tcpControlPort = _rfaOptions.tcpControlPort;
 					// flags is 1 when hash filtering is enabled and 0 otherwise. This is the
 					// setting under which the hash IDs registered by getHashAndRegister are meant
 					// to apply.
 					_upaCopts.multicastOpts.flags = (_rfaOptions.hashFilterEnabled) ? 1 : 0;
					
					_upaCopts.connectionInfo = new RsslConnectionInfo(segmented);
				}
			}	
			if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
			{
				MDJAVDevTools.printFields(_upaCopts);
			}
			// Transport setup runs last. If it fails before connect has stored a consumer
			// connection, disconnect returns at once, so the failure shows up only in the trace.
			initializeTransport();
		}
		
	    public void initializeTransport()
	    {
	    	// The static flag makes repeated calls, from this or any other instance, initialize
	    	// the library only once.
	    	if (_rsslTransportInitialized)
	    		return;
	    	
	        _upaLibVersion = new RsslLibraryVersionInfo();
	        RsslTransport.queryVersion(_upaLibVersion);
	        
	    	if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
	    	{
	    		MDJAVDevTools.printTrace("RSSL Library version = " + _upaLibVersion);
	    	}

			int ret;
	    	ret = RsslTransport.initialize(1, _upaError);
			// On a negative return the flag stays false, so the next call to initializeTransport
			// tries again.
			if (ret < 0)
			{
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("RsslTransport.initialize() failed; return code = %s, Reason = < %s >", 
									MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
				disconnect(_upaError.text);
			}
			else 
			{
				_rsslTransportInitialized = true;
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("RsslTransport.initialize() Success; return code = %s, Reason = < %s >",
									MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
			}

	    }
	    
	    public void uninitializeTransport()
	    {
	    	// Does nothing unless a previous initialize succeeded. On failure the flag stays set,
	    	// so a later call can try again.
	    	if (_rsslTransportInitialized != true)
	    		return;

	    	if (_upaLibVersion != null)
	    	{
	    		_upaLibVersion = null;
	    	}
	    	
	    	int ret = RsslTransport.uninitialize();
	    	if (ret < 0)
	    	{
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("RsslTransport.uninitialize() failed; return code = %s, Reason = < %s >", 
									MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
	    	}
	    	else
	    	{
	    		_rsslTransportInitialized = false;
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("RsslTransport.uninitialize() Success; return code = %s, Reason = < %s >", 
									MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
	    	}
	    }

		/** connect initiates connection to the device */
		public void connect(ConnectClient client)
		{		
			try
			{
				// The client is stored before any early return so that disconnect can notify it if
				// connecting fails. A client that is not a TransportUPAConsumerConnection throws
				// ClassCastException, which the IOException handler does not catch.
				_rfaUPATransportConsumerConnection = (TransportUPAConsumerConnection)client;

				// For SocketProvider Mode, no need this check.
				if (_rfaChannelServerSession != null)
					return;

				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace("Before RsslTransport.connect(); Connecting...");
				}
				
				// With blocking off, the returned channel is still initializing. readSelected
				// completes the handshake later through initializeUPAChannel, one step per read
				// event.
				_upaChannelForSocket= RsslTransport.connect(_upaCopts, _upaError);
				if (_upaChannelForSocket == null) 
				{
					if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
					{
						MDJAVDevTools.printTrace(String.format("RsslTransport.connect() failed; Socket Channel = null; Reason = < %s >", _upaError.text));
					}
					disconnect(_upaError.text);
					return;
				}
		
				_socketChannel = _upaChannelForSocket.scktChannel;
				// A selector only accepts non-blocking channels. A failure here or in addOption
				// surfaces as IOException and ends in disconnect.
				_socketChannel.configureBlocking(false);

				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{ 
					MDJAVDevTools.printTrace("RsslTransport.connect() != null; _rfaMainloop.addOption(SelectionKey.OP_READ)");
				}

				// to get notification
				_rfaMainloop.addOption(this, _socketChannel, SelectionKey.OP_READ);
			}
			catch (IOException e)
			{
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace("Disconnecting; Reason = " + e.getMessage() );
				}
				disconnect(e.getMessage());
			}
		}

		/** Initiate RFA related calls if Consumer/Provider application based on
		 * connection types*/
		void initializeUPAChannel() throws TransportException
		{			
			// Each call advances the handshake one step. A negative result disconnects; SUCCESS
			// completes the setup; CHAN_INIT_IN_PROGRESS waits for the next read event, possibly
			// after moving to a new socket; any other code disconnects.
			int ret = _upaChannelForSocket.init(_upaInProgInfo, _upaError);
			if (ret < 0)
			{
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("failed; Channel State = %s; Reason = < %s >", 
									MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
				disconnect(_upaError.text);
				return;
			}
			else if (ret == RsslTransportReturnCodes.SUCCESS)
			{

				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{
					MDJAVDevTools.printTrace("Success; PortNumber = " + _socketChannel.socket().getLocalPort());
				}
				// false records the initial component info without sending the consumer connection
				// a version update.
				updateComponentInfo(false); 
				
				// Multicast consumers never start the periodic component info poll. Other types
				// start it only if it is not already running.
				if (!_rfaOptions.sUPAConnectionType.equalsIgnoreCase("rrcp_cons"))
				{
					if (!_componentInfoTimer._cmd.isActive())
					{
						if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
						{
							MDJAVDevTools.printTrace("schedulePropertyRetrieveTimeTask()");
						}
						schedulePropertyRetrieveTimeTask();
					}
				}
				startupRFAJ();

			}
			else if (ret == RsslTransportReturnCodes.CHAN_INIT_IN_PROGRESS)
			{
				// socket channel change
				if(_upaInProgInfo.flags == RsslInProgFlags.CHNL_CHANGE)
				{

					if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
					{
						MDJAVDevTools.printTrace("UPA Transport Channel Change; New Channel: " + _socketChannel + " Old Channel: " + _upaInProgInfo.oldScktChannel);
					}
					// The transport replaced its socket during the handshake. The old socket is
					// passed so its key is cancelled, and the transport's current socket is then
					// registered.
					cancelOldChannelAndAddNewChannel(_upaInProgInfo.oldScktChannel);
				}
				else
				{
					if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
					{
						MDJAVDevTools.printTrace("UPA Transport Channel Init In Progress" + " for socketChannel = " + _socketChannel);
					}
				}
			}
			else
			{
				if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				{	
					MDJAVDevTools.printTrace(
						String.format("Failure; Channel State = %s; Reason = < %s >", 
								MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
				disconnect(_upaError.text);
			}
		}

		/** Initialize RFAJ */
		public void startupRFAJ()
		{
			if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
				MDJAVDevTools.printTrace();

			// The consumer connection, writer and reader are moved to the wire version the channel
			// negotiated, only when it differs from the connection's current one. The reader and
			// writer receive the versions narrowed to byte.
			if (_rfaUPATransportConsumerConnection.getRwfMajorVersion() != _upaChannelForSocket.majorVersion ||
					_rfaUPATransportConsumerConnection.getRwfMinorVersion() != _upaChannelForSocket.minorVersion)
			{
				_rfaUPATransportConsumerConnection.setRWFVersionUsed(_upaChannelForSocket.majorVersion, _upaChannelForSocket.minorVersion);
				_rfaWriter.setAssociatedMetaInfo((byte) _upaChannelForSocket.majorVersion, (byte)_upaChannelForSocket.minorVersion);
				_rfaReader.setAssociatedMetaInfo((byte) _upaChannelForSocket.majorVersion, (byte)_upaChannelForSocket.minorVersion);			
			}
						
			// Set ping info for UPAJConsumerConnection/UPAJProviderConnection
			_rfaUPATransportConsumerConnection.setPingInterval(_upaChannelForSocket.pingTimeout / 3);
			// The ping interval was just set to a third of the negotiated timeout, so 30 gives 10.
			// The connection is then told the transport is up, and a TransportException there
			// disconnects.
			try {
				_rfaUPATransportConsumerConnection.notifyTransportEstablished();
			} catch (TransportException e) {
				e.printStackTrace();
				disconnect(e.getMessage());
			}
		}
		
		/**
		 * ChannelMainLoop will call this method.
		 *
		 */
		/** Read data when the select is ready for read */
		public void readSelected()
		{
			// Branches on channel state. ACTIVE reads data, INITIALIZING advances the handshake,
			// CLOSED disconnects, and any other state is only traced. When the consumer connection
			// is not yet marked connected, startupRFAJ runs before the first read.
			if (_upaChannelForSocket.state == RsslChannelState.ACTIVE) // active
			{			
				if(!_rfaUPATransportConsumerConnection.isConnected())
				{
					startupRFAJ();
				}
				try
				{
					readFromActiveChannel();				
				}			
				catch(Exception e)
				{					
						// Any exception while reading disconnects. The reason is the exception
						// message with the transport's last error text appended.
						disconnect(e.getMessage() + "; " + _upaError.text);
				}
			} 
			else if (_upaChannelForSocket.state == RsslChannelState.INITIALIZING) // initializing
			{
				try {
					// A TransportException from the handshake step is only printed. The session is
					// not disconnected, and the next read event calls initializeUPAChannel again.
					initializeUPAChannel();
				} catch (TransportException e) {
					e.printStackTrace();
				}
			} 
			else if (_upaChannelForSocket.state == RsslChannelState.CLOSED) // closed
			{
				if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
						String.format("Disconnect Called; RsslChannelState.CLOSED; Reason = <%s>", _upaError.text));
				}
				disconnect(_upaError.text);
			}
			else
			{
				if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
						String.format("Other Codes; Channel State = %s; Reason = < %s >", 
								MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",_upaChannelForSocket.state), _upaError.text));
				}
			}
		}

		/**
		 * Reads data from UPA channel
		 * @throws OutOfBoundsException, DispatchException 
		 */
		void readFromActiveChannel() throws OutOfBoundsException, DispatchException, TransportException
		{
			if(_isMcastConsumer)
				_readArgs.clear();
					
			// Seeded with 1 so the loop is entered. Each readEx then overwrites it, and reading
			// continues while it stays positive.
			_upaReadReturnValue.readRet = 1;
			// To read until no more data is available.
			while (_upaReadReturnValue.readRet > 0)
			{
				if(_isMcastConsumer)
				{
					_upaReadBuffer = _upaChannelForSocket.readEx(_upaReadReturnValue, _upaReadOutArgs, _upaError);
					// Cleared for each message so fields from an earlier message do not carry
					// over. Only the fields whose bits are set in the out-args flags are copied.
					_readArgs.clear();
					if( _upaReadOutArgs.flags != 0)
					{
						if((_upaReadOutArgs.flags & RSSL_READ_OUT_SEQNUM) > 0)
							_readArgs.setSequenceNumber( _upaReadOutArgs.seqNum);
						if((_upaReadOutArgs.flags & RSSL_READ_OUT_FTGROUP_ID) > 0)
							_readArgs.setFTGroupId( _upaReadOutArgs.FTGroupId);
						if((_upaReadOutArgs.flags & RSSL_READ_OUT_NODE_ID) > 0 )
						_readArgs.setNodeId( _upaReadOutArgs.nodeId);
						if((_upaReadOutArgs.flags & RSSL_READ_OUT_HASH_ID) > 0 )
							_readArgs.setHashId( _upaReadOutArgs.hashId);
					}
		
				}
				else
				{
					_upaReadBuffer = _upaChannelForSocket.readEx(_upaReadReturnValue, _upaReadOutArgs, _upaError);
				}
				
				// A negative code breaks out before any processing, and a zero ends the loop after
				// this pass. Either way the final code is classified after the loop.
				if (_upaReadReturnValue.readRet < 0)
					break;
	
				_rfaUPATransportConsumerConnection.setBytesRead(_upaReadOutArgs.bytesRead);
	
				// A null buffer is skipped without notice; the loop still continues while readRet
				// is positive.
				if (_upaReadBuffer != null)
				{
					if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
					{
						MDJAVDevTools.printTrace(
								String.format("readBuffer available, RsslChannelState.ACTIVE, ReadRet=%s,  Reason = < %s >", 
										MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",_upaReadReturnValue.readRet), _upaError.text));
					}
							
					// The shared reader is pointed at this buffer's data and passed on together
					// with _readArgs, which is null unless this is a multicast consumer.
					_rfaReader.setData(_upaReadBuffer.getData());
					
					_rfaUPATransportConsumerConnection.readAndProcess(this, _rfaReader, _readArgs);
						
				}
			}
			// Reaching this point means readRet is zero or negative; only FAILURE and the
			// fd-change code change the session's state.
			if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.SUCCESS) // success
			{
				if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("readBuffer available, RsslChannelState.ACTIVE, ReadRet=RsslTransportReturnCodes.SUCCESS"));
				}
			}
			else if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.FAILURE) // failure
			{
				if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("Disconnect called; RsslChannelState.ACTIVE, ReadRet=RsslTransportReturnCodes.FAILURE,Reason = < %s >", _upaError.text));
				}
				disconnect(_upaError.text);
			}
			else if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.READ_PING) // ping received
			{   
				if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("Ping received"));
				}
				// Multicast consumers with any out-arg flag set are also told the group id the
				// ping came from. The plain ping notification follows in every case.
				if(_isMcastConsumer)
				{
					if( _upaReadOutArgs.flags != 0)
					{
						_rfaUPATransportConsumerConnection.notifyPingReceived(_upaReadOutArgs.FTGroupId);
					}
				}
				_rfaUPATransportConsumerConnection.notifyPingReceived();
				_upaReadReturnValue.readRet = 1;
			}
			else if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.READ_FD_CHANGE) // socket channel change
			{
				if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
							"READ_FD_CHANGE; RsslChannelState.ACTIVE; Channel Change - Old Channel: " + _upaChannelForSocket.oldScktChannel +  
									" New Channel: " + _socketChannel);						
				}
		
				// Here the session's current socket is the one whose key is cancelled, and the
				// transport's current socket is registered in its place.
				cancelOldChannelAndAddNewChannel(_socketChannel);				
			}
			else
			{
				// -62 slow reader, -61 packet gap detected, -63 congestion detected
				if (_upaReadReturnValue.readRet != RsslTransportReturnCodes.SLOW_READER &&
						_upaReadReturnValue.readRet != RsslTransportReturnCodes.PACKET_GAP_DETECTED &&
						_upaReadReturnValue.readRet != RsslTransportReturnCodes.CONGESTION_DETECTED) 
				{
					if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
					{
						MDJAVDevTools.printTrace(
								String.format("No Processing; RsslChannelState.ACTIVE; Read Return value = %s; Reason = < %s >", 
										MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",_upaReadReturnValue.readRet), _upaError.text));
					}
				}
				else
				{
					if ( (_trace&MainLoop.TRACE_READ_BUFFER) != 0)
					{
						if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.CONGESTION_DETECTED)
							MDJAVDevTools.printTrace(
									 "CONGESTION_DETECTED   "+ _upaError.text );
						if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.SLOW_READER)
							MDJAVDevTools.printTrace(
									 "SLOW_READER   "+ _upaError.text );
						if (_upaReadReturnValue.readRet == RsslTransportReturnCodes.PACKET_GAP_DETECTED)
							MDJAVDevTools.printTrace(
									 "PACKET_GAP_DETECTED   "+ _upaError.text );
					}
					_rfaUPATransportConsumerConnection.notifyGapDetected(_upaError.text);
				}						
			}
		}
		
		/** When FD is changed, it calls cancel for old channel and add channel
		 * for new channel */
		public void cancelOldChannelAndAddNewChannel(SocketChannel socketChannel)
		{
			// With a null channel nothing is cancelled, and the new socket is not registered
			// either.
			if(socketChannel == null)
				return;
			SelectionKey tempkey =  socketChannel.keyFor(_mainloopSelector);
			// Cancelling the key stops the selector from reporting the old socket. The selector
			// deregisters it during its next selection.
			tempkey.cancel();
			try {
				_socketChannel = _upaChannelForSocket.scktChannel;
				_socketChannel.configureBlocking(false);
				// The new channel is registered directly with the selector, with this session as
				// attachment, as addOption does, so the main loop calls readSelected for it.
				_socketChannel.register(_mainloopSelector, SelectionKey.OP_READ, this);
			} catch (Exception e) {
				// A registration failure is only printed. The session is then left without a
				// registered socket and gets no further read events.
				System.out.println("\nregister(testSelector) Exception: " + e.getMessage());
			}
		}

		/**
		 * Gets UPA write buffer based on size.
		 * @throws IOException 
		 */
		public DataWriter getWriter(int size) throws IOException
		{
			// Borrows one transport buffer for size bytes and keeps it in _upaWritebuffer until
			// write sends it.
			_upaWritebuffer = _upaChannelForSocket.getBuffer(size, false, _upaError);

			if (_upaWritebuffer == null)
			{
				if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("UPA Write Buffer = null for size %d, Reason = < %s >", size, _upaError.text));
				}
				// A missing buffer means no output buffer was free. The error quotes numOutBuf,
				// the guaranteed output buffer count set in initialize.
				throw new IOException(TransportMessageKey.WRITE_BUFFER_OVERFLOW.format(_rfaOptions.numOutBuf));
			}

			if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
			{

				MDJAVDevTools.printTrace(
						String.format("Get UPA Write Buffer; Size = %d", _upaWritebuffer.getLength()));
			}

			// The shared _rfaWriter is returned, pointed at the borrowed buffer, so only one
			// writer is in use at a time.
			_rfaWriter.setData(_upaWritebuffer.getData());
			return _rfaWriter;
		}
		
		/**
		 * Write the data in UPA write buffer.
		 * @param writer
		 * @throws IOException
		 */
		public void write(DataWriter writer) throws IOException
		{
			// For UPA
			int retval = 0;
			int flush_complete = 1;
			int bytesWritten = 0;
			int writeRetry = 0;

			// Only what the caller actually wrote is sent. A buffer obtained for 1024 bytes with
			// the writer at position 200 is trimmed to 200.
			_upaWritebuffer.setLength(writer.position());
			
			// The buffer is written once and the flush is retried at most _writeRetryMaxCount (10) times. An attempt counts as
			// incomplete only when write returns a positive value and the following flush is still
			// positive. Any other result, including a negative one, ends the loop at once.
			while (writeRetry < _writeRetryMaxCount)
			{
				flush_complete = 1;
				// Only the first pass writes; later passes only flush, because the buffer is
				// already handed to the transport.
				if (writeRetry == 0)
					retval = _upaChannelForSocket.write(_upaWritebuffer, bytesWritten, 0, _upaBytesWritten, _upaError);
				if (retval > 0)
				{
					retval  = _upaChannelForSocket.flush(_upaError);
					if (retval > 0)
					{
						flush_complete = 0;
						if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
						{
							MDJAVDevTools.printTrace( 
									String.format("Partial UPA Write, Written %d of %d", _upaBytesWritten.bytesWritten, _upaWritebuffer.getLength()));
						}
					}
				}

				// The transport's running byte count is reported after every pass, whether or not
				// the flush completed.
				_rfaUPATransportConsumerConnection.setBytesWritten(_upaBytesWritten.bytesWritten);

				if (flush_complete == 1)
				{
					break;				
				}
				writeRetry++;
			}

			// If the flush is still incomplete after the retries, the timer keeps flushing and
			// write returns without error.
			if (flush_complete == 0)
			{
				// schedule flush retry timer
				if (!_upaFlushRetryTimer.isActive()) 
				{		
					if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
					{
						MDJAVDevTools.printTrace("scheduleFlushRetryTimerTask()");
					}
					scheduleFlushRetryTimerTask();
 				}
				return;
			}
		
			// retval holds the write result, or the last flush result if the write returned a
			// positive value. SUCCESS is only traced.
			if (retval == RsslTransportReturnCodes.SUCCESS)
			{
				if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace(
							String.format("RsslTransportReturnCodes.SUCCESS, All %d bytes written", _upaBytesWritten.bytesWritten));
				}
			}
			else if (retval < 0)
			{
				// On failure the buffer goes back to the channel before disconnecting. The trace
				// shows the release return code, not the write code.
				int ret  = _upaChannelForSocket.releaseBuffer(_upaWritebuffer,_upaError);
				if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
				{
					MDJAVDevTools.printTrace( 
						String.format("UPA channel write failure; Disconnect called, Return Code = %s, Reason = < %s >", 
								MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
				disconnect(_upaError.text);
			}
		}
		
		/** Schedules flush retry timer when flush fails */
		void scheduleFlushRetryTimerTask() 
		{
			if ( (_trace&MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
			{
    			System.err.println("UPASession:: scheduleFlushRetryTimerTask() ");
			}
    		// Does nothing when the timer is already active, so repeated calls never push back a
    		// pending retry.
    		if (_upaFlushRetryTimer.isActive())
    			return;

    		// Fires after _upaFlushRetryTimerInterval (20 as set in initialize); timerDispatch
    		// then flushes again.
    		_upaFlushRetryTimer.setOffset(_upaFlushRetryTimerInterval);
    		_upaFlushRetryTimer.activate();
		}
		
		/** Schedules Component Info retrieval when the connection is up */
		void schedulePropertyRetrieveTimeTask() {
			
			if ( (_trace&MainLoop.TRACE_ALL_TIMERS) != 0)
			{
    			System.err.println("UPASession:: schedulePropertyRetrieveTimeTask() ");	
			}
    		// Uses the ComponentInfoTimer's own command, separate from the flush timer, with its
    		// offset taken from Options.propertyRetrieveInterval.
    		if (_componentInfoTimer._cmd.isActive())
    			return;
    		
    		_componentInfoTimer._cmd.setOffset(_rfaOptions.propertyRetrieveInterval);
    		_componentInfoTimer._cmd.activate();
		}

		/**
		 * Dispatch call for FlushRetry Channel.
		 */
		public void timerDispatch(TimerCmd tCmd)
		{
			 // For UPA
			int ret = _upaChannelForSocket.flush(_upaError);
 			
			if (ret < 0)
			{
				disconnect(_upaError.text);
				return;
			}
			// The timer is armed again, so flushing repeats each interval until flush returns zero
			// or a negative value.
			if (ret > 0)
			{
				if ( (_trace&MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
				{
					MDJAVDevTools.printTrace(
						String.format("for UPA Write buffers, Wrote %d of %d, Return Code = %s, Reason = < %s >", 
							_upaBytesWritten.bytesWritten, _upaWritebuffer.getLength(), 
							MDJAVDevTools.getString("com.dortevan.rssl.transport.RsslTransportReturnCodes",ret), _upaError.text));
				}
					// Keep flushing until successfully done
					if (!_upaFlushRetryTimer.isActive())
						scheduleFlushRetryTimerTask();
	
			}
		}

		/**
		 * Sends Ping to UPA channel.
		 */
		public void sendPing()
		{
			// Sends a transport-level ping; a negative result disconnects with the transport's
			// error text.
			int ret = _upaChannelForSocket.ping(_upaError);
			if ( ret < 0 )
			{
				if ( (_trace&MainLoop.TRACE_WRITE_BUFFER) != 0)
				{		
					MDJAVDevTools.printTrace( 
						String.format("rsslPing() failed with code %d", ret));
				}
				disconnect(_upaError.text);
			}
		}

		/**
		 * Disconnect connection to this device and perform required cleanups
		 */
		public void disconnect(String reason)
		{
 			// Returns at once when no consumer connection is attached. A second call after a
 			// completed disconnect, or a failure before connect stored a client, therefore does
 			// nothing.
 			if (_rfaUPATransportConsumerConnection == null)
 				return;

 			if ( (_trace&MainLoop.TRACE_CONNECT) != 0)
 				MDJAVDevTools.printTrace(reason);
 			
			// The selector registration is removed before the channel is closed. The channel and
			// both timers are torn down only when a socket was obtained.
			if (_socketChannel != null)
			{
				try {
					_rfaMainloop.removeOption(this, _socketChannel, SelectionKey.OP_READ);
				} catch (IOException e) {
					e.printStackTrace();
				}		
				_socketChannel = null;
				if (_upaChannelForSocket.close(_upaError) < 0)
				{
					System.out.println("upaChannelForSocket.close error: " + _upaError);
				}
				_upaChannelForSocket = null;
				_componentInfoTimer._cmd.cancel();
				_upaFlushRetryTimer.cancel();
			}
			if (_rfaUPATransportConsumerConnection != null)
			{
				// The consumer connection gets the reason through disconnectDispatch and is then
				// dropped, which makes any later disconnect call a no-op.
				_rfaUPATransportConsumerConnection.disconnectDispatch(null,null,reason);
				_rfaUPATransportConsumerConnection = null;
			}
			_rfaChannelServerSession = null;
			_rfaMainloop = null;
			
			// The component info timer is cancelled here too, which covers sessions that never
			// obtained a socket.
			if(_componentInfoTimer !=null)
			{
				_componentInfoTimer._cmd.cancel();
			}
		}
		
		/** Generates RsslTransportReturnCodes error string used for disconnecting the
		 * connection in case of Error */
		String convertRsslTransportReturnCode2Text(int ret)
		{
			// Names only the three gap-related codes; every other code yields the same generic
			// text.
			if (ret == RsslTransportReturnCodes.CONGESTION_DETECTED)
				return "RsslTransportReturnCodes.CONGESTION_DETECTED";
			else if (ret == RsslTransportReturnCodes.SLOW_READER)
				return "RsslTransportReturnCodes.SLOW_READER";
			else if (ret == RsslTransportReturnCodes.PACKET_GAP_DETECTED)
				return "RsslTransportReturnCodes.PACKET_GAP_DETECTED";
			else 	
				return "Unknown RsslTransportReturnCode";
		}

		/**
		 * These Session methods keep no state. Buffer pool sizes, session IDs and version updates
		 * are ignored, getSessionID returns 0, getRemoteHost returns null and
		 * isUpdatedReaderWriter returns false.
		 */
		@Override
		public void initBuffers(int initInputPoolCount, int maxInputPoolCount,
				int initOutputPoolCount, int maxOutputPoolCount) {
			
		}

		@Override
		public void setSessionID(int id) {
		}

		@Override
		public int getSessionID() {
			return 0;
		}

		@Override
		public String getRemoteHost() {
			return null;
		}

		@Override
		public void updateReaderWriters(byte majorVersion, byte minorVersion) {
			
		}

		@Override
		public boolean isUpdatedReaderWriter() {
			return false;
		}

		public void updateComponentInfo(boolean isStartTimer) 
		{
			// Reads the channel's component info and publishes it to
			// Options.clientComponentVersionInfo only when it differs from the previous list. With
			// isStartTimer true, a change also sends the connection an UP status. Any getInfo
			// result other than 0 leaves everything unchanged.
			RsslChannelInfo componentInfo = new RsslChannelInfo();
			if (_upaChannelForSocket == null)
				return;
			
			if (_upaChannelForSocket.getInfo(componentInfo, _upaError) != 0)
		    {
				return;
		    }

			// An empty list blanks the version string. If that is also a change from the previous
			// list, the branch below overwrites it with the empty list's toString.
			if (componentInfo.componentInfo.size() == 0)
				_rfaOptions.clientComponentVersionInfo = "";

			int count = componentInfo.componentInfoCount;
			boolean bChanged = false;
			// The size comparison is a quick test; equals then compares the contents.
			if ( componentInfo.componentInfo.size() != _lastComponentInfoList.size())
				bChanged = true;
			else if (!componentInfo.componentInfo.equals(_lastComponentInfoList))
				bChanged = true;
           
			if (bChanged)
			{
				_lastComponentInfoList.clear();
				_lastComponentInfoList.addAll(componentInfo.componentInfo);
				_rfaOptions.clientComponentVersionInfo = componentInfo.componentInfo.toString();
				if (isStartTimer)
					_rfaUPATransportConsumerConnection.notifyTransportVersionInfoUpdate(new ConnectionStatus(ConnectionStatus.UP, ConnectionStatus.NONE, ""));
			}
		}
		
		public int getHashAndRegister(OMMAttribInfo attribInfo, boolean register)
		{
			// The hash is computed from the item name and cast to int whether or not it is
			// registered. Callers can keep the returned ID and pass it to unregisterHash later.
			String name = attribInfo.getName();
			// calculate hash ID to use on transport read
			int hashID = (int) RsslTransport.getHash(name);
			if(register)
			{
				// submit hash ID to transport
				_upaChannelForSocket.ioctl(REGISTER_HASH, hashID, _upaError);
			}
			return hashID;
		}
		
		/**
		 * Sends the same kind of ioctl as registration, but with UNREGISTER_HASH, for an ID
		 * previously returned by getHashAndRegister.
		 */
		public void unregisterHash(int hashID)
		{
			// unregister hash ID with transport
			_upaChannelForSocket.ioctl(UNREGISTER_HASH, hashID, _upaError);
		}

}
