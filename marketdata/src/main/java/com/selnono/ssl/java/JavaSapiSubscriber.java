package com.selnono.ssl.java;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.Options;
import com.selnono.ipc.SubConnection;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLInputStream;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiSubscriber;
import com.selnono.ssl.SinkMountOptions;
import com.selnono.ssl.java.ipc.SipcProtocolManager;
import com.selnono.util.Now;
import com.selnono.util.ServerInfo;

import java.io.IOException;

/**
 * Subscriber side of an SSL sink mount. It owns one SubConnection at a time, parses the mount
 * response and then either PT1/PT4 or PT1BE messages, and walks _serverList on disconnect under
 * the limits kept by _theConnectionTracking.
 */
public final  class JavaSapiSubscriber implements SapiSubscriber, TransportClient
{
	private SapiClient _sclient;
	private TransportClient _tclient;
	SinkMountOptions _mountOptions;
	TraceLogger _logger;
	int _trace;
	boolean _traceMount = false;
	private String[] _serverList;
	private boolean _automount;
	private int _latencyMeasure;
	private int _portNumber;
	private int _id = 0;
	private ServiceTable _serviceTable;
	SSLMsg _sslPostMsg;
	DataReader _reader;
	private byte _protocolVersion;
	private String _hostName;
	private int _serverListIndex = 0;
	ReconnectDelayTimer _timerTask;
	private SubConnection _transport;
	private boolean _isMounted;
	private SSLMsg _msg;
	protected MainLoop _mainloop;
	static int Id = 0;
	private boolean _isCleanup;

	private boolean _isMountNAK = false;
	private SSL_Connection_Tracker _theConnectionTracking = null;

   /**
    *   This is a public class constructor.
    *   @param mainloop the MainLoop object used for callback dispatch
    */

	public JavaSapiSubscriber(MainLoop mainloop)
	{
		setMainLoop(mainloop);
		_serviceTable = new ServiceTable();
		_isMounted = false;
		_automount = false;
		_id = getNextId();
		_tclient = this;
		_timerTask = new ReconnectDelayTimer(this);
	}

	private void setMainLoop(MainLoop mainloop)
	{
		_mainloop = mainloop;
	}

   /**
    *   Performs cleanup with specified reason. After this method is called,
    *   SapiSubscriber callback methods will no longer be called.
    *   @param reason A string describing the reason why the SapiSubscriber
    *          is being cleaned up.
    */
	public void cleanup( String reason )
	{
		// The flag makes every later transport callback and postMsg call processCleanup and
		// return. The field release itself waits for the timer below.
		_isCleanup = true;
		TimerCmd timer = _mainloop.createTimerCmd( new TimerClient()
			{
				public void timerDispatch( TimerCmd c )
				{
					processCleanup();
				}
			});
		timer.setOffset( 0l ); // Can't cleanup right away because the transport's state could be on the stack
		timer.activate();
		cleanupSinkMount( true );
		_timerTask.cleanup();
	}

	private void processCleanup()
	{
		_serviceTable = null;
		_msg = null;
		_sslPostMsg = null;
		_reader = null;
		_mainloop = null;
		_tclient = null;
		_sclient = null;
		_serverList = null;
		_hostName = null;
		if ( _logger != null )
		{
			_logger.cleanup();
			_logger = null;
		}
		_mountOptions = null;
	}

	private void cleanupSinkMount( boolean isInternal )
	{
		cleanupTransport( isInternal );
		_isMounted = false;
	}

	private void cleanupTransport( boolean isInternal )
	{
		_hostName = "";
		if ( _transport != null )
		{
			// For an external cleanup the client is detached before disconnecting, so the
			// transport no longer has this subscriber as its client during the disconnect.
			if ( !isInternal )
				_transport.setClient( null );
			_transport.disconnect( "");
			_transport = null;
		}
	}

	void createTransport()
	{
		Options options = new Options();
		options.compressionType = 0;
		options.pingInterval = 30;
		options.connectionTimeout = 30;
		_hostName = _serverList[_serverListIndex];
		// "host:8101" gives port 8101. A plain "host" or an unparsable port falls back to
		// _portNumber, and the unparsable case is traced as an error.
		String host[] = _hostName.split(":");
		if (host.length == 1)
		{
			options.hostName = _hostName;
			options.portNumber = _portNumber;
		}
		else
		{
			options.hostName = host[0];
			try
			{
				options.portNumber = Integer.parseInt(host[1]);
			}
			catch (NumberFormatException exc)
			{
				options.portNumber = _portNumber;
				String message = "Invalid SSL port in " + _hostName + " will use port " + _portNumber;
				_logger.traceError(message);
			}
		}
		// If any lookup throws, the fields set before it keep their option values and the rest
		// keep the defaults above.
		try
		{
		    options.trace = _mountOptions.getInt((byte) 29);
		    options.numInBuf = _mountOptions.getInt((byte) 18);
		    options.numOutBuf = _mountOptions.getInt((byte) 19);
		    options.inBufSize = _mountOptions.getInt((byte) 30);
		    options.outBufSize = _mountOptions.getInt((byte) 31);
		    options.compressionType = _mountOptions.getInt((byte) 25);
		    options.pingInterval = _mountOptions.getInt((byte) 20);
		    options.connectionTimeout = _mountOptions.getInt((byte) 15);
		}
		catch (SapiException exc)
		{
		}
		options.id = _id;
		options.logger = _logger;
		// Bit 2 of the latency setting enables transport latency, while setLatency stamps local
		// time only when the setting is exactly 1. A value of 3 enables the first but not the
		// second.
		options.latencyMeasure = (_latencyMeasure & 2) != 0;
		ServerInfo serverInfo = new ServerInfo(options.hostName, options.portNumber);
		_theConnectionTracking.addConnection(_serverListIndex);
		_theConnectionTracking.setConnectedStatus(false);

		_transport = new SubConnection( options, _mainloop, new SipcProtocolManager(), serverInfo ); 
		// The client set through setTransportClient wins, and this subscriber is the fallback.
		if (_tclient != null)
			_transport.setClient(_tclient);
		else
			_transport.setClient(this);
	}

	private void dispatchPT1BEMessage() throws SapiException
	{
		if (_msg.msg_type == 5) // MessageType5
		{
			sendPing();
		}
		else if (_msg.msg_type == 11) // ServiceTableEntry
		{
			_serviceTable.addServiceTableEntry(_msg);
		}
		else if (_msg.msg_type == 13) // Mount Ack
		{
			if (_traceMount)
			{
				_logger.traceData(SSLMessageKey.RECEIVED_PT1BE_MOUNT_ACK.format());
			}
			// The mount ack returns here and is never dispatched to the client. The source table
			// request needs _isMounted to be true first, because requestSourceTable throws
			// otherwise.
			_isMounted = true;
			_timerTask.setConnected();
			requestSourceTable();
			_theConnectionTracking.reset(true);
			_mountOptions.setInt((byte) 35, _theConnectionTracking.getServerIdxToProcess ());     // store next index to attempt to connect.
			_sclient.processConnected();
			return;
		}
		// Multi-part messages are dispatched only when their last part has been parsed.
		if (_msg.moreData)
		{
			return;
		}
		if (_msg.shouldBeDispatched)
		{
			_serviceTable.populateServiceIdAndName(_msg);
			_msg.shouldBeDispatched = false;
			dispatch(_msg);
		}
	}

	private void dispatchPT1Message() throws SapiException, IOException
	{
		if (_msg.moreData)
		{
			return;
		}
		if (isPing(_msg.msg_type, _protocolVersion))
		{
			sendPing();
			return;
		}
		// The flag is cleared before any branch, so a message is handled at most once even if a
		// branch throws.
		if (!_msg.shouldBeDispatched)
		{
			return;
		}
		_msg.shouldBeDispatched = false;
		if (_automount && _msg.mount_flags != 0)
		{
			// The flag bits are remapped only on automount, where the server chose the protocol.
			// For protocol 5, bit 0 moves to bit 7: 0x03 becomes 0x82. The subtraction only runs
			// when the bit is set, so it clears exactly that bit.
			if (_protocolVersion == 5)
			{
				//switch bits 0 and 7
				if ((_msg.mount_flags & 1) != 0)
				{
					_msg.mount_flags = (short)(_msg.mount_flags - 1);
					_msg.mount_flags |= 0x80;
				}
			}
			else
			{
				//switch bits 7 and 0 (protocol version 4)
				if ((_msg.mount_flags & 0x80) != 0)
				{
					// For protocol 4 the mapping is reversed, bit 7 to bit 0, and then bit 8 is
					// dropped. For example 0x181 becomes 0x101 and then 0x001.
					_msg.mount_flags = (short)(_msg.mount_flags - 0x80);
					_msg.mount_flags |= 1;
				}
				//get rid of PT5 flags
				if ((_msg.mount_flags & 0x100) != 0)
				{
					_msg.mount_flags = (short)(_msg.mount_flags - 0x100);
				}
			}
		}
		if (_msg.msg_type == 25) // MessageType25
		{
			dispatchPT1ServiceInfos();
		}
		else if (_msg.eventType == 21) // session rejected
		{

			if ( _traceMount)
			{
				_logger.traceData(SSLMessageKey.SESSION_REJECTED_REASON.format(_msg.text));
			}
			_mountOptions.setInt((byte) 35, _theConnectionTracking.getServerIdxToProcess ());     // store next index to attempt to connect.
			_sclient.processDisconnected(_msg.text);
		}
		else if (_msg.eventType == 19)  //Disconnect
		{
			if ( _traceMount )
			{
				_logger.traceData(SSLMessageKey.SESSION_DISMOUNT_REASON.format(_msg.text));
			}
			// The disconnect is deferred to a zero-offset timer for the same reason as in cleanup.
			// The timer reads _transport and _msg.text when it fires, not when it is created.
			TimerCmd timer = _mainloop.createTimerCmd( new TimerClient()
				{
					public void timerDispatch( TimerCmd c )
					{
						_transport.disconnect(_msg.text);
					}
				} );
			timer.setOffset( 0l );
			timer.activate();
		}
		else
		{
			if ( _msg.eventType == 45)
			{
				_serviceTable.addServiceTableEntry(_msg);
			}
			else
			{
				_serviceTable.populateServiceIdAndName(_msg);
			}
			dispatch(_msg);
		}
	}

	private void dispatchPT1ServiceInfos()throws IOException
	{

		// The payload is a count byte, then for each service a name string, a format byte and a
		// state byte. State 1 gives "Service Up" and 0 gives "Service Down". Any other state
		// leaves the text as it was after reset.
		SSLInputStream input = new SSLInputStream(_msg.data, 0, _msg.dataLength);
		int cnt = (int) input.readByte();
		for (int i = 0; i < cnt; i++)
		{
			SSLMsg svcMsg = _sclient.getSSLMsg();
			svcMsg.reset();
			svcMsg.eventClass = 0;
			svcMsg.eventType = 45;
			svcMsg.serviceName = input.readString(false);
			svcMsg.dataTypeFormat = (short)input.readByte();
			svcMsg.statusState = input.readByte();
			if (svcMsg.statusState == 1)
			{
				svcMsg.text = "Service Up";
			}
			else if (svcMsg.statusState == 0)
			{
				svcMsg.text = "Service Down";
			}
			_serviceTable.addServiceTableEntry(svcMsg);
			// Each service is added to the table and dispatched as its own event-type 45 message
			// taken from the client's pool.
			dispatch(svcMsg);
		}
	}

   /**
    *   Gets the host name of the server used for the mount.
    *   @return String containing the host name.
    */
	public String getHostName()
	{
		return _hostName;
	}

	protected int getId()
	{
		return _id;
	}

	protected TraceLogger getLogger()
	{
		return _logger;
	}

   /**
    *   Get SinkMountOptions object from SapiSubscriber, to be passed in
    *   SapiSubscriber.sinkMount(). This method must be implemented by the SapiSubscriber.
    *   @return SinkMountOptions object. This is a subclass of MountOptions.
    */
	public SinkMountOptions getSinkMountOptions()
	{
		return new SinkMountOptions (false);
	}

   /**
    *   Acquiring an SSL message object
    *   @return SSLMsg available for use
    */

	synchronized public SSLMsg getSSLMsg()
	{
		// This is a single-slot pool shared with release. Both methods are synchronized so that
		// application threads and the main loop can use it.
		SSLMsg msg = null;
		if (_sslPostMsg != null)
		{
			msg = _sslPostMsg;
			_sslPostMsg = null;
		}
		else
			msg = new SSLMsg();
		return msg;
	}

	private void getSSLMsg( TransportData transbuffer )
	{
		// A new message is started only after the previous one is complete. Continuation parts
		// keep filling the same _msg, and only the first part gets the latency stamp.
		if (_msg == null || !_msg.moreData)
		{
			_msg = _sclient.getSSLMsg();
			_msg.reset();
			setLatency(transbuffer);
		}
		else
			_msg.firstPart = false;
	}

   /**
    *   Query whether SapiSubscriber in connected state
    *   @return true if connected
    */

	public boolean isConnected()
	{
		return _isMounted;
	}

   /**
    *   Always returns false.
    *   The Java SSL implementation does not support criteria request messages.
    *   @return false Always returns false
    */

	public boolean isCriteriaRequestSupported() { return false; }

   /**
    *   Querying whether this source supports dictionary downloads.
    *   @return true if supported
    *
    */
	public boolean isDictionaryDownloadSupported()
	{
		// Only PT1BE (protocol 6) supports dictionary downloads.
		return _protocolVersion == 6;
	}

	/**
	 * The ping message types depend on the protocol: 22 and 23 for version 4, 11 and 12 for
	 * version 5.
	 */
	private boolean isPing( byte msgType, short protocolVersion )
	{
		return( protocolVersion == 4 && (msgType == 23 || msgType == 22)
				  || ( protocolVersion == 5 && (msgType == 12 || msgType == 11)));
	}

	private void parseMessage( DataReader content ) throws IOException, SapiException
	{
		switch ( _protocolVersion )
		{
		case 4:
		case 5:
			byte actualVersion
				= Pt1Pt4Parser.parsePT1Message( content, _msg );
			if ( _protocolVersion == 0 )
				_protocolVersion = actualVersion;
			dispatchPT1Message();
			break;
		// Version 6, as negotiated in the mount response, goes to the PT1BE parser.
		default:     // any other version uses the PT1BE parser
			Pt1beParser.parseMessage( content, _msg );
			dispatchPT1BEMessage();
		}
	}

	private void parseMountResponse( DataReader content ) throws IOException, SapiException
	{
		if (_traceMount)
		{
			_logger.traceData(SSLMessageKey.PARSING_MOUNT_RESPONSE.format());
		}
		short headerLength  = content.readShort();
		// skip four header bytes
		content.readByte();
		content.readByte();
		content.readByte();
		content.readByte();
		_protocolVersion = content.readByte();
		byte status = content.readByte();
		_isMountNAK = false;
		if ( _traceMount )
		{
			_logger.traceData(SSLMessageKey.MOUNT_RESPONSE_VERSION.format(IpcMsgs.protocolVersionString( _protocolVersion )));
		}
		// The mount version plus 3 must equal the protocol version: mount 1 gives protocol 4, 2
		// gives 5 and 3 gives 6 (PT1BE). Automount accepts whatever version the server answers
		// with.
		int version = _mountOptions.getInt( (byte) 11 );
		if ( ! _automount && (version + 3) != _protocolVersion )
		{
			throw new SapiException( SSLMessageKey.VERSION_MISMATCH.format(
					SSL.mountVersionString( (byte)version ),
					IpcMsgs.protocolVersionString( _protocolVersion )));
		}
		// The acknowledge status differs by protocol: 8 for version 5 and 15 for every other
		// version.
		if (_protocolVersion == 5)
		{
			_isMounted = (status == 8);
		}
		else
		{
			_isMounted = status == 15;
		}
		if (_isMounted )
		{
			_timerTask.setConnected();
			if ( _traceMount )
			{
				_logger.traceData(SSLMessageKey.RECEIVED_MOUNT_ACK.format());
			}
		}
		else
		{
			_isMountNAK = true;      // Note that a programmatic reject occurred
			if ( _traceMount )
			{
				_logger.traceData(SSLMessageKey.RECEIVED_MOUNT_NAK.format());
			}
		}
		// The fixed header read above is 2 + 4 + 1 + 1 = 8 bytes, so a zero length means exactly
		// that. The reader is reset because headerLength is counted from the start of the
		// response.
		if (headerLength == 0)
		{
			headerLength = 8;
		}
		content.reset();
		content.skipBytes( headerLength );

	}

   /**
    *   Send SubMsg. This method is only valid on a sink connection.
    *   Ownership of the message is passed back to the library.
	 *   The application should not access the message after passing it to postMsg.
    *   @param m SSLMsg object with SubMsg to be sent.
    *   @throws SapiException if a failure occurs
    */
	public void postMsg (SSLMsg m) throws SapiException
	{                
		if (_isCleanup)
		{
			processCleanup();
			return;
		}
		if (!_isMounted)
			throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		if (_logger.shouldTrace( _trace, SSL.TRACE_MSG_OUT ))
		{
			_logger.traceData( m.toString(2, _trace ));
		}
		// Only PT1BE maps the service name to the id learned from the service table.
		if (_protocolVersion == 6)
		{
			if (m.serviceName != null)
			{
				m.serviceId = _serviceTable.getServiceId(m.serviceName);
			}
			Pt1beEncoder.encodeSubMsg(_transport, m);
		}
		else
		{
			Pt1Pt4Encoder.encodeSubMsg( _transport, _protocolVersion, m );
		}
		// The message returns to the pool right after encoding, so the caller must not touch it
		// afterwards. Cleanup is checked again here so that a cleanup flagged during the send is
		// completed before returning.
		release( m );
		if ( _isCleanup )
		{
			processCleanup();
			return;
		}
	}

   /**
    *   This method is called when the transport is connected.
    *   A sinkMount is sent.
    *   @throws TransportException if a failure occurs
    */
	public void processTransportConnected() throws TransportException
	{
		if (_isCleanup)
		{
			processCleanup();
			return;
		}
		// A null transport means the mount was torn down before this callback ran.
		if ( _transport == null )
			return;
		if ( _traceMount )
		{
			_logger.traceData(SSLMessageKey.TRANSPORT_CONNECTED.format(_hostName));
		}
		try
		{
			sinkMountImpl ();
		}
		catch ( SapiException e )
		{
			throw new TransportException( e );
		}
		if ( _isCleanup )
		{
			processCleanup();
			return;
		}
	}

   /**
    *   This method is called when messages are received from server.
    *   The method will parse the TransportData received in a dataBuffer.
    *   Server messages are parsed and dispatched as they are parsed.
    *   @param transbuffer TransportData object providing data received from Transport
    *   @throws TransportException if a failure occurs
    */

	public void processTransportData(TransportData transbuffer ) throws TransportException
	{
		_reader = transbuffer.getReader();

		try
		{
			// A remainder of 5 bytes or fewer is left unparsed in this call.
			while (_reader.available() > 5)
			{
				if (_isCleanup)
				{
					processCleanup();
					return;
				}
				// Until mounted, the buffer is read as a mount response and the call returns
				// afterwards, so later bytes in the same buffer are not parsed here. PT1BE
				// (version 6) reports connected only when its mount ack message (type 13) arrives.
				if (!_isMounted)
				{
					parseMountResponse( _reader );
					if (_isMounted)
					{
						if ( _protocolVersion == 4 )
						{
							requestSourceTable();
							_theConnectionTracking.reset(true);
							_mountOptions.setInt((byte) 35, _theConnectionTracking.getServerIdxToProcess ());     // store next index to attempt to connect.
							_sclient.processConnected();
						}
						else if ( _protocolVersion == 5 )
						{
							_theConnectionTracking.reset(true);
							_mountOptions.setInt((byte) 35, _theConnectionTracking.getServerIdxToProcess ());     // store next index to attempt to connect.
							_sclient.processConnected();
						}
					}
					else
					{
						// mount rejected: parse the reject message and disconnect
						_reader.reset();
						_protocolVersion = 4;
						getSSLMsg(transbuffer);
						parseMessage( _reader );
						processTransportDisconnected (_msg.text);
						_isMountNAK = false;
					}
					if ( _isCleanup )
					      processCleanup();
					return;
				}
				else
				{
					getSSLMsg( transbuffer );      // Acquire MSG
					parseMessage( _reader );
				}
			}
		}
		catch ( IOException ex )
		{
			throw new TransportException( ex );
		}
		catch ( SapiException ex )
		{
			throw new TransportException( ex );
		}
		if ( _isCleanup )
		{
			processCleanup();
			return;
		}
	}

	public void processTransportDataAvoidTryCatch (TransportData data, ReadArgs readArgs) throws OutOfBoundsException, TransportException
	{
	}

	public void processTransportStatus (String status)
	{
	}

	public void processConnectionStatus (ConnectionStatus status)
	{
	}

   /**
    *   This method is called when TCP disconnects.
    *   @param reason String containing reason disconnected.
    */
	public void processTransportDisconnected (String reason )
	{
		if (_traceMount)
		{
			if (_hostName != null && _hostName.length() > 0)
				_logger.traceData(SSLMessageKey.NOT_CONNECTED_TRACE_REASON.format(_hostName, reason));
			else
				_logger.traceData(SSLMessageKey.NOT_CONNECTED_REASON.format(reason));
		}
		// The retry count is updated before the next index is stored in option 35 and before the
		// retry decision, so isRetryConnect sees this failure.
		if (! _isMountNAK)    // No source states change events for MountNAK
			_sclient.processDisconnected(SSLMessageKey.NOT_CONNECTED_REASON.format(reason));
		// Before attempting any reconnect, update the retry count for the current server
		_theConnectionTracking.addUpdateConnectionMaxRetryCount(_serverListIndex);
		try
		{
			_mountOptions.setInt((byte) 35, _theConnectionTracking.getServerIdxToProcess ());     // store next index to attempt to connect.
		}
		catch(SapiException exc)
		{
		    System.err.println(" Unable to update serverlistCount: " + exc.getMessage());
		}
		if (_theConnectionTracking.isRetryConnect())
		{
			// A session that had been mounted reconnects immediately to the same server.
			if (_isMounted)
			{
				//  set to reconnect immediately if was mounted
				_timerTask.setDisconnected(true);
				cleanupSinkMount(false);
			}
			else
			{
				if (! _isMountNAK)
				{
					//  advance to next host
					_serverListIndex = (_serverListIndex + 1) % _serverList.length;
					boolean immediate = true;
					if (_serverListIndex == 0)
						immediate = false;

					checkAndSetServerListIdx ();  // Check before connecting
					_timerTask.setDisconnected(immediate);   // Reconnect immediately until the list wraps
					cleanupSinkMount(false);
				}
				else
				{
					// Mount rejected - delay before next retry
					setNextServerListIdx ();
					_timerTask.setDisconnected(false);
					cleanupSinkMount(false);
				}
			}
		}
		else
		{      // Max Retries limit exceeded.
			_sclient.processDisconnected(SSLMessageKey.MAX_RETRY_CONNECT_LIMIT.format(_theConnectionTracking.getMaxRetryCount ()));
			cleanupTransport(false);
		}
	}

   /**
    *   Allows an SSLMsg object to be re-used.
    *   @param msg SSLMsg object to be released.
    */
	synchronized public void release( SSLMsg msg )
	{
		// Only one released message is kept, reset for reuse. Any further released message is left
		// to the garbage collector.
		if ( _sslPostMsg == null )
		{
			msg.reset();
			_sslPostMsg = msg;
		}
	}

   /**
    *   Request a source table from the server.
    *   The server must support source tables for this call to succeed.
    *   @throws SapiException if a failure occurs
    */
	public void requestSourceTable() throws SapiException
	{
		if (! _isMounted)
			throw new SapiException( 
					SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		try
		{
			if ( _protocolVersion == 6 )
			{
				Pt1beEncoder.encodeSourceTableReq(_transport);
			}
			else
			{
				Pt1Pt4Encoder.encodeSourceTableReq(_protocolVersion, _transport);
			}
		}
		catch (java.io.IOException ex )
		{
			throw new SapiException( ex );
		}
	}

	private void saveSinkMountOptions( SinkMountOptions options ) throws SapiException
	{
		options.validate();
		_mountOptions = options;
		transportProtocol();
		// Servers are separated by spaces, for example "hostA hostB:8101" gives two entries. The
		// tracker is sized to match.
		_serverList = options.getString( (byte) 13 ).split(" ");
		_portNumber = options.getInt( (byte) 12 );
		_latencyMeasure = options.getInt( (byte) 32 );
		_traceMount = options.getBoolean( (byte) 14 );
		_trace = options.getInt( (byte) 28 );
		_logger = new TraceLogger("com.selnono.ssl", _id, options.logFileName());
		setSSLConnectionTracker (options.getInt ((byte) 34), _serverList.length); 
	}

	private void sendPing()throws SapiException
	{
		if (! _isMounted)
			throw new SapiException( 
					SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		try
		{
			if ( _protocolVersion == 6 )
			{
				Pt1beEncoder.encodePing(_transport);
			}
			else
			{
				Pt1Pt4Encoder.encodePing(_protocolVersion, _transport);
			}
		}
		catch (IOException ex)
		{
			throw new SapiException(
				SSLMessageKey.SSL_SEND_MESSAGE_FAILED.format(), ex);
		}
	}


	private void setLatency( TransportData buf )
	{
		long creationTime = buf.getCreationTime();
		if ( creationTime > 0)
		{
			_msg.creationTime = creationTime;
		}
		else if ( _latencyMeasure == 1)
		{
			_msg.creationTime = Now.now();
		}
	}

   /**
    *   Sets the source of mount related callback events.
    *   This method must be called before sinkMount().
    *   @param c SapiClient callback class. Virtual functions must be implemented.
    */

	public void setSapiSubscriberClient( SapiClient c )
	{

		_sclient = c;
	}

   /**
    *   Allows a different transport client callback class to be used.
    *   The method must be called before sinkMount().
    *   The default is this subscriber.
    *   @param c TransportClient callback class.
    */

	public void setTransportClient( TransportClient c )
	{
		_tclient = c;
	}

   /**
   *   Send Sink Mount
   *   @param options SinkMountOptions object.
   *   @throws SapiException if a fault occurs
   */

	public void sinkMount(SinkMountOptions options) throws SapiException
	{
		// Only one mount per subscriber while a transport exists. Options must be saved first,
		// because that creates the logger and the tracker used by the steps below.
		if ( _transport != null )
			throw new SapiException(
					SSLMessageKey.SINK_MOUNT_ALREADY_CALLED .format());
		saveSinkMountOptions( options );
		_theConnectionTracking.reset(false);
		_mountOptions.setInt((byte) 35, _theConnectionTracking.getServerIdxToProcess ());     // store current index being processed.
		_timerTask.init();
		if (_traceMount)
		{
			_logger.traceData(SSLMessageKey.JAVASAPISUBSCRIBER_SINKMOUNT.format());
		}
		createTransport();
	}

	private void sinkMountImpl() throws SapiException
	{
		int version = _mountOptions.getInt((byte) 11);
		try
		{
			if (_traceMount)
			{
				_logger.traceData(SSLMessageKey.ENCODING_SINKMOUNT.format(SSL.mountVersionString((byte) version)));
			}
			// Automount sends a version 3 (PT1BE) mount and accepts the server's protocol.
			// Clearing _isMounted makes the next incoming data parse as a mount response.
			if (version == 4)  //Automount
			{
				_automount = true;
				version = 3;
				if (_traceMount)
				{
					_logger.traceData(SSLMessageKey.AUTOMOUNTING_VERSION.format(SSL.mountVersionString((byte) version)));
				}
			}
			if (version == 3)
			{
				Pt1beEncoder.encodeSinkMount(_transport, version, _mountOptions);
			}
			else
			{
				Pt1Pt4Encoder.encodeSinkMount(_transport, version, _mountOptions);
			}
		}
		catch (IOException ex)
		{
			throw new SapiException(SSLMessageKey.ENCODING_ERROR.format("SinkMount"), ex);
		}

		_isMounted = false;
		if (_traceMount)
		{
			_logger.traceData(SSLMessageKey.SENDING_SINKMOUNT.format());
		}
	}

	private String transportProtocol()
	{
		String protocol = "tcp";
		try
		{
			if (_mountOptions.isSet((byte) 24))
			{
				protocol = _mountOptions.getString((byte) 24);
				// Keeps the text up to and including the first colon: "ssl:x" gives "ssl:", and a
				// string without a colon is kept whole.
				int endPos = protocol.indexOf(':') + 1;
				if (endPos == 0)
				{
					endPos = protocol.length();
				}
				protocol = protocol.substring(0, endPos);
			}
		}
		catch (SapiException exc)
		{
		}
		return protocol;
	}

	private void dispatch( SSLMsg msg )
	{
		if ( _logger.shouldTrace( _trace, SSL.TRACE_MSG_IN ))
		     _logger.traceData( msg.toString( 1, _trace ));
		_sclient.processDataReceived( msg );
	}

	/**
	 * Synchronized and static so every instance in the process gets a distinct id, starting from
	 * 0.
	 */
	static synchronized int getNextId()
	{
		return ( Id++ );
	}

	private void setSSLConnectionTracker (int maxRetryCount, int serverListCount)
	{
		_theConnectionTracking = new SSL_Connection_Tracker (maxRetryCount, serverListCount);
	}

	//
	//  Function to check for next host on the list to connect to
	//  This routine is called if there is a failure on the previous connect.
	//

	private void checkAndSetServerListIdx ()
	{
		// The loop ends when setNextServerListIdx returns false or the running index matches
		// _serverListIndex again.
		int checkedServerListIdx = _serverListIndex;
		while (setNextServerListIdx ())
		{
			checkedServerListIdx = (checkedServerListIdx + 1) % _serverList.length;
			if (checkedServerListIdx == _serverListIndex)     //  Wrapped around list
				break;
		}
	}

	//
	//  Function to get Next Server List Index to try with connection setup.
	//  Advances the index when the tracker reports 1; returns false when it reports 0.
	//
	private boolean setNextServerListIdx ()
	{
		// Returns false only when the tracker reports 0. The index advances only on 1, and any
		// other report, or disabled retries, returns true without moving.
		if (_theConnectionTracking.getMaxRetryCount () > -1)  // Retries enabled
		{
			int bretVal = _theConnectionTracking.isMaxRetryCountLimitExceed (_serverListIndex);
			if (bretVal == 1)
				_serverListIndex = (_serverListIndex + 1) % _serverList.length;
			else if (bretVal == 0)
				return false;
		}
		return true;
	}
}
