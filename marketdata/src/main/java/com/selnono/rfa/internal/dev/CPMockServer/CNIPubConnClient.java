/*
 * Plays the server end of one publisher connection. Each incoming buffer is decoded into a pooled
 * read-only message and dispatched by message model type, and the outcome is recorded as bits in
 * the server's shared _flags field, which test code polls. Login requests get a reply chosen by
 * the server's deny switches, while directory and item traffic is only counted, printed and
 * optionally traced. The constructor registers the instance as the connection's client.
 * setDumpOptions must be called before any directory or item message arrives, because those
 * handlers read _dumpOptions unconditionally, and cleanup disconnects before destroying the pool
 * that owns the encoder.
 */
package com.selnono.rfa.internal.dev.CPMockServer;

import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.connection.rssltrace.RSSLTrace;
import com.selnono.rfa.internal.dev.common.AppDumpOptions;
import com.selnono.rfa.internal.rssl.Tracer;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.session.event.ConnectionStatus;

import java.io.IOException;

// Mock ADH side of a publisher connection: answers logins and records what it receives
class CNIPubConnClient implements TransportClient {
	/**
	 * Last buffer received; the trace calls dump this raw buffer rather than the decoded message.
	 */
	TransportData tdata;
	RsslMockClientServer _cpmockServer;
	public Tracer tracer;
	/**
	 * Item refreshes seen since the connection started; compared with _expectedImageCount to tell
	 * start-up from steady state.
	 */
	int _overallImageCount;
	int _expectedImageCount;
	int _overallUpdateCount;
	/**
	 * Updates since the last refresh, or since the last 5000-update report once all expected
	 * images have arrived.
	 */
	int _runUpdateCount;
	/**
	 * Type of the previous item message, used only to start a new console line when refreshes give
	 * way to updates or back.
	 */
	short _prevMsgState = 0;
	 
	PubConnection _connection;
	TimerCmd _cmd;
	
	OMMPool _pool;
	OMMEncoder _encoder;
	
	AppDumpOptions _dumpOptions;
	
	CNIPubConnClient (PubConnection connection, RsslMockClientServer server)
	{
		_cpmockServer = server;
		_connection = connection;
		connection.setClient(this);
	
		// The pool and its encoder live as long as this client, and cleanup destroys the pool.
		_pool = OMMPool.create ();
		_encoder = _pool.acquireEncoder ();
		// The traceData calls cast tracer to RSSLTrace, so assigning another Tracer implementation
		// to this public field would make those casts fail.
		tracer = new RSSLTrace();
	}
	
	public void setDumpOptions (AppDumpOptions options)
	{
		_dumpOptions = options;
	}
	
	public void cleanup()
	{		
		System.out.println("CPubConnClient .. cleanup");
		_connection.disconnect("Disconnect CPub client..");
		
		_pool.destroy();
	}

	public void processTransportConnected() throws TransportException {
		System.out.println("RsslMockClientServer:  transport connected");
	}

	public void processTransportData(TransportData data) throws TransportException {
		tdata = data;
		// Only one message is decoded per callback, and an empty reader is ignored.
		if (data.getReader().available() != 0) {
	
			OMMMsgInt ommmi = ((OMMPoolInt)_pool).acquireReadOnlyMsg(data.getReader(), false);
			switch(ommmi.getMsgModelType())		
			{
				case RDMMsgTypes.LOGIN : // login					
					System.out.println("Received Login Request");
					processLoginReply (ommmi);
					break;
				case RDMMsgTypes.DIRECTORY : // directory
					System.out.println("Received Directory Image");
					processDirectory (ommmi);
					break;
				case RDMMsgTypes.MARKET_PRICE: // item domains
				case RDMMsgTypes.MARKET_BY_PRICE:
					processItem (ommmi);
					break;
				default:
					System.out.println("Received Unknown Image");
					break;
			}
			// Returns the read-only message to the pool whichever branch ran, unknown types
			// included.
			_pool.releaseMsg(ommmi);
		}
	}	
	
	public void processLoginReply (OMMMsgInt ommmi)
	{
		try 
		{
			// The login-deny switch is checked before the permission-deny switch, and either one
			// answers every login message, close requests included, with a status instead of a
			// refresh.
			if (_cpmockServer._bSendLoginDeny)
			{
				System.out.println("Send Login Denied...");
				
				OMMMsg msg = _pool.acquireMsg();
				msg.setMsgModelType((short)1);
				msg.setMsgType((byte)7); // status
			    msg.setState ((byte)4, (byte)2, (short)0, "");					
				
				OMMAttribInfo attribInfo = ommmi.getAttribInfo();
				msg.setAttribInfo(attribInfo);
				// Each reply follows the same sequence: initialize the encoder, encode the message
				// with the request's attribute type, copy the bytes into a transport buffer of
				// exactly that length, send, then return the message to the pool.
				_encoder.initialize((short)270, 500);
				_encoder.encodeMsgInit(msg, attribInfo.getAttribType(), (short)128);
				byte[] bytes = _encoder.getBytes();
				TransportData data = _connection.getTransportData(bytes.length);
				data.getWriter().write(bytes);
				_connection.sendMessage(data);
				_pool.releaseMsg(msg);	
				
				// The flag is set only after the send returns; an IOException skips it and is only
				// printed.
				_cpmockServer._flags |= RsslMockClientServer.CLOSED_LOGIN;
			}	
			else if (_cpmockServer._bSendPermissionDeny)
			{
				System.out.println("Send Login Denied...");
				
				OMMMsg msg = _pool.acquireMsg();
				msg.setMsgModelType((short)1);
				msg.setMsgType((byte)7); // status
			    msg.setState ((byte)4, (byte)1, (short)3, "unknown system");					
				
				OMMAttribInfo attribInfo = ommmi.getAttribInfo();
				msg.setAttribInfo(attribInfo);
				_encoder.initialize((short)270, 500);
				_encoder.encodeMsgInit(msg, attribInfo.getAttribType(), (short)128);
				byte[] bytes = _encoder.getBytes();
				TransportData data = _connection.getTransportData(bytes.length);
				data.getWriter().write(bytes);
				_connection.sendMessage(data);
				_pool.releaseMsg(msg);
				
				_cpmockServer._flags |= RsslMockClientServer.CLOSED_LOGIN;
			}		
			else {			
				// A close request tears down the whole connection instead of getting a reply.
				if (ommmi.getMsgType() != OMMMsg.MsgType.CLOSE_REQ) // not a close request
				{
					System.out.println("processLoginReply...");
					OMMAttribInfo attribInfo = ommmi.getAttribInfo();
			    	_encoder.initialize ((short)270, 500);
			
			    	OMMMsg msg = _pool.acquireMsg();
			    	msg.setMsgType((byte)6); // refresh
			    	msg.setMsgModelType((short)1);				 			
					msg.setIndicationFlags(4); 				
			    	msg.setState ((byte)1, (byte)1, (short)0, "login accepted for RsslMockClientServer");					
					msg.setAttribInfo(attribInfo);
					
					_encoder.encodeMsgInit(msg, attribInfo.getAttribType(), (short)128);
					byte[] bytes = _encoder.getBytes();
					TransportData data = _connection.getTransportData(bytes.length);
					data.getWriter().write(bytes);
					_connection.sendMessage(data);
					_pool.releaseMsg(msg);
					
					_cpmockServer._flags |= RsslMockClientServer.LOGGED_IN;
				}
				else
				{
					System.out.println("processLogin close..");
					_connection.disconnect("Login close");
					_cpmockServer._flags |= RsslMockClientServer.CLOSED_LOGIN;
				}		
			}
	    } 
	    catch (IOException e) 
	    {
			e.printStackTrace();
		}			
	}	
		
	public void processDirectory (OMMMsgInt ommmi)
	{		
		// Other message types leave the flags unchanged but can still be traced below.
		if (ommmi.getMsgType() == OMMMsg.MsgType.REFRESH_RESP) // refresh
		{
			_cpmockServer._flags |= RsslMockClientServer.DIR_REFRESH;	
		}
		else if (ommmi.getMsgType() == OMMMsg.MsgType.UPDATE_RESP) // update
		{
			_cpmockServer._flags |= RsslMockClientServer.DIR_UPDATE;	
		}
		
		// processNewSession calls setDumpOptions right after constructing the client, so
		// _dumpOptions is set by the time messages arrive.
		if (_dumpOptions.isDumpDirectory())
			((RSSLTrace)tracer).traceData(tdata);
	}
	
	public void processItem (OMMMsgInt ommmi)
	{		
		if (ommmi.getMsgType() == OMMMsg.MsgType.REFRESH_RESP) // refresh
		{
			_cpmockServer._flags |= RsslMockClientServer.ITEM_REFRESH;
			// Printing a newline when the message type changes keeps runs of refresh and update
			// counters on separate console lines.
			if (_prevMsgState != ommmi.getMsgType())
			{
				_prevMsgState = (short)ommmi.getMsgType();
				System.out.println();
			}			
			_overallImageCount++;
			System.out.print(", Img " + _overallImageCount );
			// Restarting the run counter here means start-up updates are numbered from the most
			// recent image.
			_runUpdateCount = 0;
			
			if (_dumpOptions.isDumpItemRefresh())
				((RSSLTrace)tracer).traceData(tdata);
		}
		else if (ommmi.getMsgType() == OMMMsg.MsgType.UPDATE_RESP) // update
		{
			_cpmockServer._flags |= RsslMockClientServer.ITEM_UPDATE;
			if (_prevMsgState != ommmi.getMsgType())
			{
				_prevMsgState = (short)ommmi.getMsgType();
				System.out.println();
			}			
			_overallUpdateCount++;
			// While fewer refreshes than expected have arrived, every update is printed with its
			// run number; afterwards only every 5000th update prints the overall total. For
			// example, with 100 expected images, updates after the 100th image print nothing until
			// the run reaches 5000, then print ", steadyU." with the overall count and restart the
			// run.
			if (_overallImageCount < _expectedImageCount)
			{
				_runUpdateCount++;
				System.out.print(", startU." + _runUpdateCount);
			}
			else
			{
				_runUpdateCount++;
				if (_runUpdateCount == 5000)
				{
					System.out.print(", steadyU." + _overallUpdateCount );
					_runUpdateCount = 0;
				}
			}
			if (_dumpOptions.isDumpItemUpdate())
				((RSSLTrace)tracer).traceData(tdata);			
		}
		else if (ommmi.getMsgType() == OMMMsg.MsgType.GENERIC) // generic
		{
			_cpmockServer._flags |= RsslMockClientServer.GENERIC_MESSAGE;
		}
		else if (ommmi.getMsgType() == OMMMsg.MsgType.STATUS_RESP) // status
		{
			// Status messages with any other stream state set no flag.
			if (ommmi.getState().getStreamState() == OMMState.Stream.CLOSED)
				_cpmockServer._flags |= RsslMockClientServer.CLOSED_STATUS;
			else if (ommmi.getState().getStreamState() == OMMState.Stream.CLOSED_RECOVER)
				_cpmockServer._flags |= RsslMockClientServer.CLOSED_RECOVER_STATUS;
		}		
	}

	public void processTransportDisconnected(String reason) {
		System.out.println("RsslMockClientServer disconnected: " + reason);
	}

	public void processTransportStatus(String status_message) {
	}

	public void processTransportDataAvoidTryCatch(TransportData data, ReadArgs readArgs)
			throws OutOfBoundsException, TransportException {
	} 

	public void processConnectionStatus(ConnectionStatus status) {
	}
}
