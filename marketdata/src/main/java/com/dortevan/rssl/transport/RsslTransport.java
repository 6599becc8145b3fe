/*
 * Static entry point to a native transport library: each public method except main forwards to a
 * package-private native method, and only connect adds its own handling, turning any thrown
 * Exception into a filled RsslError and a null channel. Results come back as int codes compared
 * against RsslTransportReturnCodes or as returned objects, with failure details left in the
 * caller's RsslError. main exercises the API in a fixed order: initialize, client connect with a
 * selector-driven init and read loop, channel queries, ioctl, buffer and write calls and close,
 * then the same on a bound server and an accepted channel, and finally uninitialize. One
 * RsslError, both selectors, the selection key and the in-progress and read-result holders are
 * shared across all these steps.
 */
package com.dortevan.rssl.transport;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class RsslTransport
{
	/**
	 * Protocol type and version pair that main copies into both its connect options and its bind
	 * options, so client and server request the same settings.
	 */
	public static final int RWF_PROTOCOL_TYPE = 0;
	public static final int RWF_MAJOR_VERSION = 14;  
	public static final int RWF_MINOR_VERSION = 1;  
	
	/**
	 * Loads the native library during class initialization, before any native method below can be
	 * linked; if the library cannot be loaded, class initialization fails and no method here is
	 * usable.
	 */
	static
	{
		System.loadLibrary("rsslRsslJNI");
	}
	
	// class is non-instantiable
	private RsslTransport()
	{
		// A private constructor alone can still be reached through reflection; throwing here stops
		// even that, so the class stays static-only.
		throw new AssertionError();
	}
	
	/**
	 * Adds nothing to the native lookup: whatever the native side returns or throws reaches the
	 * caller unchanged.
	 */
	public static InetSocketAddress hostByName(String hostName)
	{
		return rsslHostByName(hostName);
	}
	
	/**
	 * The native methods are package-private, so classes in this package can call them directly
	 * and skip the public wrappers.
	 */
	static native InetSocketAddress rsslHostByName(String hostName);
	
	public static String getUserName()
	{
		return rsslGetUserName();
	}
	
	static native String rsslGetUserName();
	
	/**
	 * main calls this before any connect or bind; the return code is compared with SUCCESS, and on
	 * failure the details are in error.
	 */
	public static int initialize(int lockingModel, RsslError error)
	{
		return rsslInitialize(lockingModel, error);
	}
	
	static native int rsslInitialize(int lockingModel, RsslError error);
	
	/**
	 * Takes no error holder, so a failure shows only in the return code; main calls it on every
	 * exit path after initialize, including the early returns when connect or bind fails.
	 */
	public static int uninitialize()
	{
		return rsslUninitialize();
	}
	
	static native int rsslUninitialize();
	
	
	/**
	 * The only wrapper that guards its native call: any Exception from rsslConnect becomes a
	 * FAILURE code plus text in error and a null return, so callers need test only for null.
	 * Throwables that are not Exceptions still propagate, and error must be non-null on this path
	 * because its fields are written directly.
	 */
	public static RsslChannel connect(RsslConnectOptions connectOpts, RsslError error)
	{
		try
		{
			return rsslConnect(connectOpts, error);
		}
		catch(Exception e)
		{
			// A failed connect leaves no channel, so the error holds no channel reference.
			error.channel = null;
			error.errorId = RsslTransportReturnCodes.FAILURE;
			// If the exception has no message, getLocalizedMessage returns null and the text ends
			// with the word null.
			error.text = "rsslConnect() exception: " + e.getLocalizedMessage();
			
			return null;
		}
		
	}
	
	static native RsslChannel rsslConnect(RsslConnectOptions connectOpts, RsslError error);
	
	/**
	 * Unlike connect, exceptions from the native bind are not caught here.
	 */
	public static RsslServer bind(RsslBindOptions bindOpts, RsslError error)
	{
		return rsslBind(bindOpts, error);
	}
	
	static native RsslServer rsslBind(RsslBindOptions bindOpts, RsslError error);
	
	/**
	 * Fills the caller's object in place; there is no return value and no error holder.
	 */
	public static void queryVersion(RsslLibraryVersionInfo rsslLibraryVersionInfo)
	{
		rsslQueryTransportLibraryVersion(rsslLibraryVersionInfo);
	}
	
	static native void rsslQueryTransportLibraryVersion(RsslLibraryVersionInfo rsslLibraryVersionInfo);
	
	/**
	 * Runs the API end to end and prints each step's result; most failures are printed and the run
	 * goes on, but a failed connect or bind uninitializes the transport and returns early.
	 */
	public static void main(String[] args)
	{
		// testing the api
		
		RsslError rsslError = new RsslError();
		
		// One selector waits for channel read readiness and the other for server accept readiness;
		// both start as null so they are definitely assigned even if opening fails.
		Selector rsslChannelSelector = null;
		Selector rsslServerSelector = null;
		try
		{
			rsslChannelSelector = Selector.open();
			rsslServerSelector = Selector.open();
		} 
		catch (Exception e)
		{
			System.out.println("Selector() Exception: " + e.getMessage());
		}
		
		RsslChannel chnlConnect = null;	
		RsslChannel chnlAccept = null;	
		RsslServer srvr = null;
		
		// Only serviceName is set on this endpoint before it is wrapped in the connection info;
		// its other fields stay null.
		RsslUnifiedNetwork connectTo = new RsslUnifiedNetwork();
		
		int retVal;
		
		// rsslInitialize
		int lockingModel = RsslLockingTypes.GLOBAL;
		
		System.out.println("\nrsslInitialize() test");
			// Initialization comes first; every later call in main runs after it.
			retVal = initialize(lockingModel, rsslError);
			if (retVal == RsslTransportReturnCodes.SUCCESS)
				System.out.println("retVal: " + retVal);
			else
				System.out.println("error: " + rsslError);
		
		// rsslQueryTransportLibraryVersion
		System.out.println("\nrsslQueryTransportLibraryVersion() test");	
		RsslLibraryVersionInfo versionInfo = new RsslLibraryVersionInfo();
		queryVersion(versionInfo);
		System.out.println("versionInfo: " + versionInfo);
		
		// rsslHostByName
		System.out.println("\nrsslHostByName() test");	
		InetSocketAddress socketAddr = hostByName("testhost.example");
		System.out.println("socketAddr: " + socketAddr.getAddress().getHostAddress());
		
		// rsslGetUserName
		System.out.println("\nrsslGetUserName() test");	
		String userName = getUserName();
		System.out.println("userName: " + userName);
		
		// rsslConnect	
		System.out.println("\nrsslConnect() test");		
		RsslConnectOptions connectOpts = new RsslConnectOptions();
		connectOpts.userSpecObject = new String("TEST CHANNEL");	
		connectTo.serviceName = "14002";
		connectOpts.connectionInfo = new RsslConnectionInfo(connectTo);
		connectOpts.majorVersion = RWF_MAJOR_VERSION;
		connectOpts.minorVersion = RWF_MINOR_VERSION;
		connectOpts.protocolType = RWF_PROTOCOL_TYPE;
			chnlConnect = connect(connectOpts, rsslError);
			if (chnlConnect != null)
				System.out.println("chnlConnect: " + chnlConnect);
			else
			{
				System.out.println("error: " + rsslError);
				// Undo initialize before leaving, since every remaining client step needs the
				// channel.
				uninitialize();
				return;
			}
		
		// rsslReconnectClient
		System.out.println("\nrsslReconnectClient() test");
			// The result is only printed; the test goes on to the init loop whatever it returns.
			retVal = chnlConnect.reconnectClient(rsslError);
			System.out.println("rsslReconnectClient() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);
		
		// register socketChannel with channel selector
		try
		{
			// The channel object is attached to the key and OP_READ is watched, so select wakes
			// when the socket has handshake or message data.
			chnlConnect.scktChannel.register(rsslChannelSelector, SelectionKey.OP_READ, chnlConnect);
		}
		catch (Exception exc)
		{
			System.out.println("\nregister(rsslChannelSelector) Exception: " + exc.getMessage());
		}
		
		// rsslInitChannel and rsslRead
		System.out.println("\nrsslInitChannel() and rsslRead() test");
			RsslInProgInfo inProgInfo = new RsslInProgInfo();
			RsslReadReturnValue readRetVal = new RsslReadReturnValue();
			RsslBuffer readBuffer;
			// key is reused by every later cancel step in main.
			SelectionKey key = null;
			// The loop ends after one successful read, a failed read or a failed init. Only
			// READ_WOULD_BLOCK goes back to select.
			while(true)
			{
				// wait for read #1
				try
				{
					// Blocks until a registered channel is ready; the channel state checked next
					// decides whether this wake-up drives the handshake or a read, and a state
					// that is neither INITIALIZING nor ACTIVE does nothing and returns to select.
					rsslChannelSelector.select();
				} 
				catch (Exception e)
				{
					System.out.println("\nrsslChannelSelector.select() Exception: " + e.getMessage());
				}
				
				// state 1: channel still initializing
				if (chnlConnect.state == RsslChannelState.INITIALIZING)
				{
					// Advances the handshake and records in inProgInfo what happened during this
					// step.
					retVal = chnlConnect.init(inProgInfo, rsslError);
					System.out.println("retVal: " + retVal);
					// SUCCESS alone does not end the loop; if the state is not yet ACTIVE, the
					// next pass selects again.
					if (retVal == RsslTransportReturnCodes.SUCCESS)
					{
						// state 2: channel active
						if (chnlConnect.state == RsslChannelState.ACTIVE)
							System.out.println("Channel ACTIVE...");
						else
						{
							System.out.println("chnlConnect.state: " + chnlConnect.state);
							System.out.println("inProgInfo: " + inProgInfo);
						}
					}
					else if (retVal == RsslTransportReturnCodes.CHAN_INIT_IN_PROGRESS)
					{
						// flag 1: underlying socket channel was replaced
						if (inProgInfo.flags == RsslInProgFlags.CHNL_CHANGE)
						{
							// The handshake swapped in a new socket, so the old socket's key is
							// cancelled and the new socket registered; otherwise select would keep
							// watching the old channel and never report the new one.
							System.out.println("\nChannel In Progress - New Channel: " + chnlConnect.scktChannel + " Old Channel: " + inProgInfo.oldScktChannel);
							try
							{
								// If the old socket was never registered, keyFor returns null and
								// the resulting NullPointerException is caught and printed.
								key = inProgInfo.oldScktChannel.keyFor(rsslChannelSelector);
								key.cancel();
							}
							catch(Exception exc)
							{
								System.out.println("\nkey.cancel() Exception: " + exc.getMessage());
							}
							
							try
							{
								chnlConnect.scktChannel.register(rsslChannelSelector, SelectionKey.OP_READ, chnlConnect);
							}
							catch (Exception exc)
							{
								System.out.println("\nregister(testSelector) Exception: " + exc.getMessage());
							}
						}
						else
							System.out.println("\nChannel " + chnlConnect.scktChannel + " In Progress...");
					}
					else
					{
						// Any other init result, such as CHAN_INIT_REFUSED or FAILURE, ends the
						// loop.
						System.out.println("error: " + rsslError);
						break;
					}
				}
				else if (chnlConnect.state == RsslChannelState.ACTIVE)
				{	
					// Worked cases: readRet -11 (READ_WOULD_BLOCK) goes back to select, -1
					// (FAILURE) prints the error and leaves, and 0 or more prints the returned
					// buffer and leaves.
					readBuffer = chnlConnect.read(readRetVal, rsslError);
					System.out.println("readRetVal: " + readRetVal.readRet);
					if (readRetVal.readRet < 0)
					{
						if (readRetVal.readRet != RsslTransportReturnCodes.READ_WOULD_BLOCK)
						{
							System.out.println("error: " + rsslError);
							break;
						}
						continue;
					}
					
					System.out.println("readBuffer: " + readBuffer.getAsString());
					break;
				}
			}
		
		
		// rsslGetChannelInfo
		System.out.println("\nrsslGetChannelInfo() test");		
		// The same info object is filled again after the ioctl calls, so the two printouts can be
		// compared.
		RsslChannelInfo chnlInfo = new RsslChannelInfo();
		
			retVal = chnlConnect.getInfo(chnlInfo, rsslError);
			if (retVal == RsslTransportReturnCodes.SUCCESS)
				System.out.println("chnlInfo: " + chnlInfo);
			else
				System.out.println("error: " + rsslError);
			
		// rsslIOCtl
		System.out.println("\nrsslIoctl() test");	

			// The value object's type depends on the code: a String for the flush order and an
			// Integer for the two codes that follow.
			retVal = chnlConnect.ioctl(
					RsslIoctlCodes.PRIORITY_FLUSH_ORDER, 
					new String("HMLHHH"),
					rsslError);
			System.out.println("rsslIoctl() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);
			
			retVal = chnlConnect.ioctl(
					RsslIoctlCodes.SYSTEM_READ_BUFFERS, 
					new Integer(10000),
					rsslError);
			System.out.println("rsslIoctl() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);
			
			retVal = chnlConnect.ioctl(
					RsslIoctlCodes.NUM_GUARANTEED_BUFFERS, 
					new Integer(111),
					rsslError);
			System.out.println("rsslIoctl() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);

			// rsslGetChannelInfo again to see if ioctl worked
			System.out.println("\nrsslGetChannelInfo() test 2");	
				retVal = chnlConnect.getInfo(chnlInfo, rsslError);
				if (retVal == RsslTransportReturnCodes.SUCCESS)
					System.out.println("chnlInfo: " + chnlInfo);
				else
					System.out.println("error: " + rsslError);
			
		// rsslGetBuffer, rsslBufferUsage, and rsslWrite
		System.out.println("\nrsslGetBuffer(), rsslBufferUsage(), and rsslWrite() test");
			// Requests a 100-byte buffer; if none comes back, the whole fill, pack and write step
			// is skipped.
			RsslBuffer buffer = chnlConnect.getBuffer(100, true, rsslError);
			// Declared outside the null check so the accepted-channel write later reuses them.
			String testString = "Hello World!";
			String packTestString = "Hello World2!";
			
			// Also reused by the accepted-channel write, which overwrites its counts.
			RsslBytesWritten bytesWritten = new RsslBytesWritten();
			if (buffer != null)
			{
				testString = "Hello World!";
				buffer.setToString(testString);
				// The length is set from the string so it matches the text written, for example 12
				// for Hello World!.
				buffer.setLength(testString.length());
				
				// check for packTest
				RsslBuffer packBuf = chnlConnect.packBuffer(buffer, rsslError);
				// After packing, the buffer returned by packBuffer, not the original, takes the
				// second string and is the one written.
				packTestString = "Hello World2!";
				packBuf.setToString(packTestString);
				packBuf.setLength(packTestString.length());
				
				// A negative result is an error code; anything else is printed as the usage value.
				retVal = chnlConnect.bufferUsage(rsslError);
				System.out.println("rsslBufferUsage() retVal: " + retVal);
				if (retVal < 0)
					System.out.println("error: " + rsslError);
				
				bytesWritten = new RsslBytesWritten();
				// Any non-negative return counts as success, and only then are the byte counts
				// printed.
				retVal = chnlConnect.write(packBuf, RsslWriteFlags.NO_FLAGS, RsslWritePriorities.LOW, bytesWritten ,rsslError);
				if (retVal >= 0)
				{
					System.out.println("bytesWritten.bytesWritten: " + bytesWritten.bytesWritten);
					System.out.println("bytesWritten.uncompressedBytesWritten: " + bytesWritten.uncompressedBytesWritten);
				}
				else
					System.out.println("error: " + rsslError);
			}
			

		// rsslFlush
		System.out.println("\nrsslFlush() test");
			retVal = chnlConnect.flush(rsslError);
			System.out.println("rsslFlush() retVal: " + retVal);
			if (retVal < 0)
				System.out.println("error: " + rsslError);	
			
		// rsslPing
		System.out.println("\nrsslPing() test");
			retVal = chnlConnect.ping(rsslError);
			System.out.println("rsslPing() retVal: " + retVal);
			if (retVal < 0)
				System.out.println("error: " + rsslError);
			
		// rsslReleaseBuffer
		System.out.println("\nrsslReleaseBuffer() test");
			// A fresh buffer is taken and released unused, so release is tested on its own.
			buffer = chnlConnect.getBuffer(100, true, rsslError);
			retVal = chnlConnect.rsslReleaseBuffer(buffer, rsslError);
			System.out.println("rsslReleaseBuffer() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);
			
		// rsslCloseChannel
		System.out.println("\nrsslCloseChannel() test");
			try
			{
				// The selector key is cancelled before close so the selector stops tracking a
				// socket that is about to be closed.
				key = chnlConnect.scktChannel.keyFor(rsslChannelSelector);
				key.cancel();
			}
			catch(Exception e)
			{
				System.out.println("\nkey.cancel() Exception: " + e.getMessage());
			}
			
			retVal = chnlConnect.close(rsslError);
			if (retVal >= 0)
				System.out.println("Channel closed...");
			else
				System.out.println("error: " + rsslError);
		
		
		// rsslBind	
		System.out.println("\nrsslBind() test");
		RsslBindOptions bindOpts = new RsslBindOptions();
		bindOpts.userSpecObject = new String("TEST SERVER");
		bindOpts.serviceName = "14005"; 
		bindOpts.majorVersion = RWF_MAJOR_VERSION;
		bindOpts.minorVersion = RWF_MINOR_VERSION;
		bindOpts.protocolType = RWF_PROTOCOL_TYPE;
			// By now the client channel is closed, so a failed bind needs only uninitialize before
			// returning.
			srvr = bind(bindOpts, rsslError);
			if (srvr != null)
				System.out.println("srvr: " + srvr);
			else
			{
				System.out.println("error: " + rsslError);
				uninitialize();
				return;
			}
			
		// rsslServerIoctl
		System.out.println("\nrsslServerIoctl() test");
			retVal = srvr.ioctl(RsslIoctlCodes.SERVER_NUM_POOL_BUFFERS, new Integer(12345), rsslError);
			System.out.println("rsslServerIoctl() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);
			
			retVal = srvr.ioctl(RsslIoctlCodes.SERVER_PEAK_BUF_RESET, new Integer(0), rsslError);
			System.out.println("rsslServerIoctl() retVal: " + retVal);
			if (retVal != RsslTransportReturnCodes.SUCCESS)
				System.out.println("error: " + rsslError);
			
		// register socketChannel with server selector
		try
		{
			// The server socket is watched for OP_ACCEPT with the server attached to its key.
			srvr.srvrScktChannel.register(rsslServerSelector, SelectionKey.OP_ACCEPT, srvr);
		}
		catch (Exception exc)
		{
			System.out.println("\nregister(rsslServerSelector) Exception: " + exc.getMessage());
		}
			
		// rsslAccept	
		System.out.println("\nrsslAccept() test");
			RsslAcceptOptions acceptOps = new RsslAcceptOptions();
				try
				{
					// A single blocking select, with no loop, waits for one incoming connection
					// before accept runs once.
					rsslServerSelector.select();
				} 
				catch (Exception e)
				{
					System.out.println("\nrsslServerSelector.select() Exception: " + e.getMessage());
				}
			// On null, the whole accepted-channel block is skipped and the run moves on to closing
			// the server.
			chnlAccept = srvr.accept(acceptOps , rsslError);
			if (chnlAccept != null)
				System.out.println("chnlAccept: " + chnlAccept);
			else
				System.out.println("error: " + rsslError);
			
			// register socketChannel with channel selector
			if (chnlAccept != null)
			{
				try
				{
					chnlAccept.scktChannel.register(rsslChannelSelector, SelectionKey.OP_READ, chnlConnect);
				}
				catch (Exception exc)
				{
					System.out.println("\nregister(rsslChannelSelector) Exception: " + exc.getMessage());
				}
				
				// rsslInitChannel and rsslRead
				System.out.println("\nrsslInitChannel() and rsslRead() test 2");

					// This loop repeats the client loop's steps on the accepted channel and reuses
					// inProgInfo, readRetVal and readBuffer, which init and read overwrite.
					key = null;
					while(true)
					{
						// wait for read #1
						try
						{
							rsslChannelSelector.select();
						} 
						catch (Exception e)
						{
							System.out.println("\nrsslChannelSelector.select() Exception: " + e.getMessage());
						}
						
						// state 1: channel still initializing
						if (chnlAccept.state == RsslChannelState.INITIALIZING)
						{
							retVal = chnlAccept.init(inProgInfo, rsslError);
							System.out.println("retVal: " + retVal);
							if (retVal == RsslTransportReturnCodes.SUCCESS)
							{
								// state 2: channel active
								if (chnlAccept.state == RsslChannelState.ACTIVE)
									System.out.println("Channel ACTIVE...");
								else
								{
									System.out.println("chnlAccept.state: " + chnlAccept.state);
									System.out.println("inProgInfo: " + inProgInfo);
								}
							}
							else if (retVal == RsslTransportReturnCodes.CHAN_INIT_IN_PROGRESS)
							{
								// flag 1: underlying socket channel was replaced
								if (inProgInfo.flags == RsslInProgFlags.CHNL_CHANGE)
								{
									System.out.println("\nChannel In Progress - New Channel: " + chnlAccept.scktChannel + " Old Channel: " + inProgInfo.oldScktChannel);
									try
									{
										key = inProgInfo.oldScktChannel.keyFor(rsslChannelSelector);
										key.cancel();
									}
									catch(Exception exc)
									{
										System.out.println("\nkey.cancel() Exception: " + exc.getMessage());
									}
									
									try
									{
										// Re-registered with the accepted channel attached to the
										// new key.
										chnlAccept.scktChannel.register(rsslChannelSelector, SelectionKey.OP_READ, chnlAccept);
									}
									catch (Exception exc)
									{
										System.out.println("\nregister(testSelector) Exception: " + exc.getMessage());
									}
								}
								else
									System.out.println("\nChannel " + chnlAccept.scktChannel + " In Progress...");
							}
							else
							{
								System.out.println("error: " + rsslError);
								break;
							}
						}
						else if (chnlAccept.state == RsslChannelState.ACTIVE)
						{	
							readBuffer = chnlAccept.read(readRetVal, rsslError);
							System.out.println("readRetVal: " + readRetVal.readRet);
							if (readRetVal.readRet < 0)
							{
								if (readRetVal.readRet != RsslTransportReturnCodes.READ_WOULD_BLOCK)
								{
									System.out.println("error: " + rsslError);
									break;
								}
								continue;
							}
							
							System.out.println("readBuffer: " + readBuffer.getAsString());
							break;
						}
					}
					
				// rsslGetBuffer, rsslBufferUsage, and rsslWrite
				System.out.println("\nrsslGetBuffer(), rsslBufferUsage(), and rsslWrite() test 2");
					// Reuses the two test strings from the client write, which hold the same text
					// whether or not that write ran.
					RsslBuffer chnlBuffer = chnlAccept.getBuffer(100, true, rsslError);
					chnlBuffer.setToString(testString);
					chnlBuffer.setLength(testString.length());
					
					// check for packTest
					RsslBuffer chnlPackBuf = chnlAccept.packBuffer(chnlBuffer, rsslError);
					chnlPackBuf.setToString(packTestString);
					chnlPackBuf.setLength(packTestString.length());
					
					retVal = chnlAccept.bufferUsage(rsslError);
					System.out.println("rsslBufferUsage() retVal: " + retVal);
					if (retVal < 0)
						System.out.println("error: " + rsslError);
					
						// Server-wide usage is checked alongside the accepted channel's own usage.
						retVal = srvr.bufferUsage(rsslError);
						System.out.println("rsslServerBufferUsage() retVal: " + retVal);
						if (retVal < 0)
							System.out.println("error: " + rsslError);
					
					retVal = chnlAccept.write(chnlPackBuf, RsslWriteFlags.NO_FLAGS, RsslWritePriorities.LOW, bytesWritten ,rsslError);
					if (retVal >= 0)
					{
						System.out.println("bytesWritten.bytesWritten: " + bytesWritten.bytesWritten);
						System.out.println("bytesWritten.uncompressedBytesWritten: " + bytesWritten.uncompressedBytesWritten);
					}
					else
						System.out.println("error: " + rsslError);
				
				// rsslGetServerInfo
				System.out.println("\nrsslGetServerInfo() test");		
				RsslServerInfo srvrInfo = new RsslServerInfo();
				
					retVal = srvr.getInfo(srvrInfo, rsslError);
					if (retVal == RsslTransportReturnCodes.SUCCESS)
						System.out.println("srvrInfo: " + srvrInfo);
					else
						System.out.println("error: " + rsslError);
				
				// rsslCloseChannel
				System.out.println("\nrsslCloseChannel() test 2");
					try
					{
						key = chnlAccept.scktChannel.keyFor(rsslChannelSelector);
						key.cancel();
					}
					catch(Exception e)
					{
						System.out.println("\nkey.cancel() Exception: " + e.getMessage());
					}
					
					retVal = chnlAccept.close(rsslError);
					if (retVal >= 0)
						System.out.println("Channel closed...");
					else
						System.out.println("error: " + rsslError);
			}
			
		// rsslCloseServer
		System.out.println("\nrsslCloseServer() test");
			try
			{
				// The server's accept key is cancelled before the server is closed, as was done
				// for each channel.
				key = srvr.srvrScktChannel.keyFor(rsslServerSelector);
				key.cancel();
			}
			catch(Exception e)
			{
				System.out.println("\nkey.cancel() Exception: " + e.getMessage());
			}
			
			retVal = srvr.close(rsslError);
			if (retVal >= 0)
				System.out.println("Server closed...");
			else
				System.out.println("error: " + rsslError);
			
		// rsslUninitialize
		System.out.println("\nrsslUninitialize() test");
			// Uninitialize runs last, after the channel and server close calls.
			retVal = uninitialize();
			System.out.println("retVal: " + retVal);
	}
	
	/**
	 * Forwards the key string to the native hash and returns its 64-bit result unchanged.
	 */
	public static long getHash(String keyString)
	{
		
		return rsslGetHash(keyString);
	}
	static native long rsslGetHash(String keyString);
}
