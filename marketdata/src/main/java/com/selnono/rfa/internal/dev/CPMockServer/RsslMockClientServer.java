/*
 * Hosts a mock RSSL server on its own thread and lets test code check what a connected client
 * sent. initServer starts run(), which builds the main loop and the server and then blocks in the
 * loop. Each accepted session gets a CNIPubConnClient, which sets bits in the static _flags field
 * from the loop thread. The verify methods and isReday poll those bits from the calling thread
 * through waitUntil, and a verify method fails the test when its bit does not appear in time.
 * Setters should be called before initServer and before a client connects, because the options are
 * read when the server is created and the image count and dump options are copied into each new
 * client.
 */
package com.selnono.rfa.internal.dev.CPMockServer;

import com.selnono.ipc.PubConnection;
import com.selnono.ipc.ServerClient;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.dev.common.AppDumpOptions;
import com.selnono.rfa.internal.rssl.RsslServer;
import com.selnono.rfa.internal.rssl.RsslServerOptions;

import java.io.IOException;

import junit.framework.Assert;

public class RsslMockClientServer implements ServerClient, Runnable
{
	private RsslServer _server;    
    private RsslServerOptions _options;
    private Thread _serverThread;
    private MainLoop _mainloop;
      
    /**
     * Only the most recent session's client is kept, and shutDown cleans up only this one.
     */
    private CNIPubConnClient _cpubClient;
    
    /**
     * Copied into each new client, so changing it afterward does not affect a client that is
     * already connected.
     */
    int _expectedImageCount;
    AppDumpOptions dumpOptions;    
    
    /**
     * Bit values combined in _flags; each is a distinct power of two, so waitUntil can test them
     * independently.
     */
    static final short READY                        = 0x01;
	static final short LOGGED_IN					= 0x02;
	static final short LOGIN_REISSUE				= 0x04;
	static final short DIR_REFRESH                  = 0x08;
	static final short DIR_UPDATE                   = 0x10;
	static final short ITEM_REFRESH                 = 0x20;
	static final short ITEM_UPDATE                  = 0x40;
	static final short CLOSED_STATUS				= 0x80;
	static final short CLOSED_RECOVER_STATUS		= 0x100;
	static final short CLOSED_LOGIN                 = 0x200;
	static final short GENERIC_MESSAGE				= 0x400;
	
	/**
	 * Static, so every server instance in the JVM shares these bits; volatile, so the polling
	 * thread sees writes made on the main-loop thread.
	 */
	static volatile short _flags = 0;
	
	/**
	 * Read by the client when a login arrives; setting either switch after the login has been
	 * answered does not change that reply.
	 */
	boolean _bSendLoginDeny = false;
	boolean _bSendPermissionDeny = false;
	
    public RsslMockClientServer ()
    {		
    	_options = new RsslServerOptions();
    	
		_options.compressionType = 0;		
		_options.pingInterval = 50000;
		_options.minPingInterval = 50000;		
		// Default port; setPortNumber overrides it only if called before run creates the server.
		_options.portNumber = 14003;    		
		_options.numInBuf = 2;
		_options.numOutBuf = 2;
		_options.inBufSize = 65535; 
		_options.outBufSize = 65535;
		_options.maxUserMsgSize = 6144;
		_options.latencyMeasure = false;
		_options.connectionTimeout = 5;
		_options.tunnelingType = "None";
		_options.tunnelingKeystoreType = "JKS";
		_options.tunnelingKeystoreFile = "myKeystore.jks";
		_options.tunnelingKeystorePasswd = "";
		_options.tunnelingSecurityProvider = "SunJSSE";
		_options.tunnelingTrustManagerAlgorithm = "";
		_options.tunnelingKeyManagerAlgorithm = "";
		_options.tunnelingHTTPproxy = false;
		_options.tunnelingHTTPproxyHostName = "proxyhost.example";
		_options.tunnelingHTTPproxyPort = 8080;		
    }
    
    void setDumpOptions (AppDumpOptions dumpOptions)
    {
    	this.dumpOptions = dumpOptions;
    }
    
    void setPortNumber (int portNumber)
    {
    	_options.portNumber = portNumber;    	
    }
    
    void setImageCount (int imageCount)
    {
    	_expectedImageCount = imageCount;
    }
    
    void createServer (MainLoop mainloop)
    	throws TransportException 
    {    	
    	_server = new RsslServer (_options, mainloop);
		_server.setClient(this);    			
    	_server.connect();
    }

	public void sendLoginDeny()
	{
		_bSendLoginDeny = true;		
	}
	
	public void sendPermissionDenied()
	{
		_bSendPermissionDeny = true;		
	}
	
	public void setNewSession(PubConnection arg0, PubConnection arg1) 
	{/* do nothing */}

	//callback for PubConnection
	public void processNewSession(PubConnection connection) 
	{
		try 
		{
			// If accept throws, no client is created for this connection and the previous client
			// reference stays.
			connection.accept();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return;
		}
		
		_cpubClient = new CNIPubConnClient (connection, this);
		_cpubClient._expectedImageCount = _expectedImageCount;
		_cpubClient.setDumpOptions(dumpOptions);
	}

	public void processNewSessionHTTP(PubConnection arg0) 
	throws TransportException
	{/* do nothing */}
	
    protected void initServer()
    {    	
    	_serverThread = new Thread (this);
    	_serverThread.start();
    }
    
    protected void shutDown()
    {
    	 // Clearing the flags first means later waits see only events that happen after shutdown
    	 // began.
    	 _flags = 0;
    	
    	TimerClient timerClient = new TimerClient()
    	{
    		public void timerDispatch(TimerCmd timerCmd) 
    		{
    			System.out.println("Shutting down server...");    		
    			
    			if (_cpubClient != null)
    				_cpubClient.cleanup();    			
    			
    			_server.cleanup();
    		}
    	};	

    	// Cleanup is scheduled as a zero-offset timer so that it runs on the main-loop thread
    	// rather than the caller's thread; the 200 ms sleep gives it time to run before the loop
    	// is stopped.
    	TimerCmd timerCmd = _mainloop.createTimerCmd(timerClient);
    	timerCmd.setOffset(0);
    	timerCmd.activate();    	

    	try {
    		Thread.sleep(200);      	
    	}catch (InterruptedException e){
    		e.printStackTrace();
    	}
    	
    	try {
    		_mainloop.stop();
    	}catch (NullPointerException e){
    	}    	
    }
	
	public void run() 
	{    		
		// The main loop is created on the server thread, so shutDown's use of _mainloop relies on
		// run having started.
		_mainloop = MainLoop.create("Channel");		
		
    	try {
    		createServer(_mainloop); 		
    		System.out.println("RsslMockClientServer server initializing..");
    		// READY is set only when the server was created without a TransportException; the loop
    		// runs either way, so a failed setup leaves isReday returning false.
    		_flags |= READY;
    	}catch (TransportException e) {
    		e.printStackTrace();		
    	}
    	
    	_mainloop.run();
	}
    
    protected boolean waitUntil (int maxTries, int flag)
    {
    	int counter = 0;
        // Polls about once a second and returns true as soon as any bit of flag is set. With
        // maxTries 5 the caller waits at most about five seconds, and the check after the loop
        // still catches a bit set during the last sleep.
        while (((flag & _flags) == 0) && counter < maxTries) 
        {
        	counter++;
        	try
        	{
        		Thread.sleep(1 * 1000);
        	}
        	catch (InterruptedException e)
        	{
        		e.printStackTrace();
        	}   
        }
        
        if ((flag & _flags) == 0)
        	return false;
        else
        	return true;    	    	
    }
    
    protected boolean isReday()
    {
    	return waitUntil (3, RsslMockClientServer.READY);
    }
    
    protected void verifyLoginRequest()
    {
    	// Assert.fail throws, so the message that follows prints only when the bit arrived.
    	if (!waitUntil (5, RsslMockClientServer.LOGGED_IN))
        	Assert.fail("Login verification failed");
        	
        System.out.println("RsslMockClientServer : LOGGED_IN received");    
    }
    
    protected void verifyLoginReissue()
    {
    	if (!waitUntil (5, RsslMockClientServer.LOGIN_REISSUE))
        	Assert.fail("RsslMockClientServer : Login reissue verification failed");        	
    }       
    
    protected void verifyDirRefresh()
    {
    	if (!waitUntil (5, RsslMockClientServer.DIR_REFRESH))
        	Assert.fail("Directory verification failed");       	
        System.out.println("RsslMockClientServer : DIR_REFRESH received");
    }    
    
    protected void verifyDirUpdate()
    {
    	if (!waitUntil (10, RsslMockClientServer.DIR_UPDATE))
        	Assert.fail("Directory verification failed");        	
        System.out.println("RsslMockClientServer : DIR_UPDATE received");
    }    
    
    protected void verifyItemRefresh()
    {
    	if (!waitUntil (10, RsslMockClientServer.ITEM_REFRESH))
        	Assert.fail("Item refresh verification failed");        	
        System.out.println("RsslMockClientServer : ITEM_REFRESH received");
    }    
    
    protected void verifyItemUpdate()
    {
    	if (!waitUntil (10, RsslMockClientServer.ITEM_UPDATE))
        	Assert.fail("Item update verification failed");        	
        System.out.println("RsslMockClientServer : ITEM_UPDATE received");
    }
    
    protected void verifyClosedStatus()
    {
        if (!waitUntil (10, RsslMockClientServer.CLOSED_STATUS))
        	Assert.fail("Item status verification failed");        	
    	System.out.println("RsslMockClientServer : CLOSED_STATUS received");	
    }

    protected void verifyClosedRecoverStatus()
    {
    	if (!waitUntil (10, RsslMockClientServer.CLOSED_RECOVER_STATUS))
        	Assert.fail("Item status verification failed");        	
    	System.out.println("RsslMockClientServer : CLOSED_RECOVER_STATUS_STATUS received");
    }   
    
    protected void verifyClosedLogin()
    {
    	if (!waitUntil (10, RsslMockClientServer.CLOSED_LOGIN))
        	Assert.fail("Login close request verification failed");        	
    	System.out.println("RsslMockClientServer : CLOSED_LOGIN received");
    } 
    
    protected void verifyGenericMessage()
    {
    	if (!waitUntil (10, RsslMockClientServer.GENERIC_MESSAGE))
        	Assert.fail("Generic message verification failed");        	
    	System.out.println("RsslMockClientServer : GENERIC_MESSAGE received");
    } 
}
