/*
 * Provides a client for a length-framed message protocol over a non-blocking TCP SocketChannel,
 * exposing bind, send, receive and shutdown calls. c_bind turns a service or host list into an
 * ordered list of candidate hosts, drawing on an ipcroute config file and service-name port
 * lookups. It connects to the first host that completes a four-byte handshake, then registers the
 * channel with a Selector for reading. c_send wraps a payload in a header and trailer and writes
 * it, and c_recv polls the selector and reassembles one frame at a time in a buffer kept across
 * calls. The selector and the reassembly buffer are instance state, so c_bind must succeed before
 * c_recv, and any send or receive failure tears both down.
 */
package com.selnono.rfa.dacs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements SIPC functionality using the Java JRE.
 */
public class jSipcLib {
	/**
	 * Time budget in milliseconds for connecting and for awaiting the handshake reply. c_bind sets
	 * its start time once before trying hosts and resets it only when it begins waiting for a
	 * reply, so the connect wait is not restarted for each host.
	 */
	private static final int MAX_CONNECT_TIME = 15000;  

	public static final int CONNECTION_FAILURE  	= -1; 
	/**
	 * c_bind returns this on success; every failure is reported by an IOException instead.
	 */
	public static final int CONNECTION_SUCCESS 		= 1; 
	
	public static final int	DEFAULT_DACS_API_PORT   = 8211;

	/**
	 * c_recv returns CS_ERR with nbytes[0] set to 0 when no complete frame can be read yet, so
	 * callers poll again rather than treat it as fatal.
	 */
	public static final int CS_ERR = -1; 
	public static final int CS_OK  = 0; 
	/**
	 * The only send type c_send accepts; any other value throws before anything is written.
	 */
	public static final int CS_NO_WAIT  = 0; 
	
	/**
	 * Request code for c_ioctl; every other request code is a no-op that still returns CS_OK.
	 */
	public static final int CS_SHUT_DOWN = 6; 

	/**
	 * Reassembly buffer for the incoming frame, length header included, and the count of bytes
	 * already in it. They persist across c_recv calls, so a frame that arrives in pieces is
	 * completed by later calls. Every failure path replaces the buffer and zeroes the count, which
	 * discards any partial frame.
	 */
	private byte[] m_inCommingMessage = null;
	private int m_inCommingMessageSoFar;

	/**
	 * Caps the frame length c_recv accepts. It also sizes the reassembly buffer and the socket
	 * send and receive buffers set in c_bind.
	 */
	private int MAX_SIPC_MESSAGE = 65536;

	/**
	 * Opened by c_bind with the bound channel registered for reads. c_recv throws if it is null or
	 * closed, so after any teardown the caller must bind again before receiving.
	 */
	Selector m_selector;

	/**
	 * Maps a service name to a TCP port; the code treats -1 as "not found" and falls back to the
	 * default port.
	 */
	GetServiceByName m_getServiceByName;

	public jSipcLib()
	{
		m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
		m_inCommingMessageSoFar = 0;
		m_selector = null;
		m_getServiceByName = new GetServiceByName();
	}

	/**
	 * Frames nbytes of buf and writes the whole frame, returning CS_OK. A null or unconnected
	 * channel, or any write error, clears receive state, closes the channel and selector, and
	 * throws. A bad type or null buffer throws without closing anything, and a zero length returns
	 * CS_OK without writing.
	 */
	public int c_send(SocketChannel sockChannel, byte[] buf, int nbytes, int type) 
			throws IOException
	{
		if (sockChannel == null || (sockChannel.isConnected() == false))
		{
			m_inCommingMessage = null;
			m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
			m_inCommingMessageSoFar = 0;			
			if (sockChannel != null)
			{
				sockChannel.close();
			}
			if (m_selector != null)
			{
				m_selector.close();
				m_selector = null;
			}
			throw new IOException("Invalid File Descriptor");
		}

		if (type != CS_NO_WAIT)
		{
			throw new IOException("Type other then CS_NO_WAIT is not supported");
		}

		if (buf == null)
		{
			throw new IOException("Invalid buffer supplied");
		}

		if (nbytes == 0)
		{
			return CS_OK;
		}

		// For nbytes = 20 this yields a 30-byte frame: 4 length bytes, 2 flag bytes, 2 class
		// bytes, the 20 payload bytes and a 2-byte trailer.
		byte[] sendBytes = includeSipcSignature(buf, nbytes);

		ByteBuffer msg = ByteBuffer.allocateDirect(sendBytes.length);
		msg.clear();
		msg.put(sendBytes, 0, sendBytes.length); 
		msg.flip();

		try
		{
			int bytesWritten = 0;
			// A non-blocking write may take only part of the buffer, so this loops until
			// everything is written. It retries at once, without waiting, while the socket buffer
			// is full.
			while(msg.hasRemaining())
			{
				bytesWritten += sockChannel.write(msg);
			}

			if (bytesWritten != sendBytes.length)
			{
				m_inCommingMessage = null;
				m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
				m_inCommingMessageSoFar = 0;
				sockChannel.close();
				if (m_selector != null)
				{
					m_selector.close();
					m_selector = null;
				}
				throw new IOException("Send failure");
			}
		}
		catch(IOException ex)
		{
			// Write errors, including the short-write exception thrown just above, all end here.
			// They get the same teardown and the same "Send failure" message.
			m_inCommingMessage = null;
			m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
			m_inCommingMessageSoFar = 0;
			sockChannel.close();
			if (m_selector != null)
			{
				m_selector.close();
				m_selector = null;
			}
			throw new IOException("Send failure");
		}
		return CS_OK;
	}

	/**
	 * Non-blocking receive of one frame. It returns CS_OK once a full frame is assembled, with the
	 * payload in buf and its length in nbytes[0]. It returns CS_ERR with nbytes[0] = 0 when
	 * nothing more is readable now, and keeps any partial frame for the next call. End of stream,
	 * a bad length or a bad trailer tears down the connection, and because the catch below rewraps
	 * them, every such failure reaches the caller as "Connection closed".
	 */
	public int c_recv(SocketChannel sockChannel, byte[] buf, int[] nbytes, long timerValue) 
			throws IOException
	{
		if (sockChannel == null || (sockChannel.isConnected() == false))
		{
			m_inCommingMessage = null;
			m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
			m_inCommingMessageSoFar = 0;            
			if (sockChannel != null)
			{
				sockChannel.close();
			}
			if (m_selector != null)
			{
				m_selector.close();
				m_selector = null;
			}
			throw new IOException("Invalid File Descriptor");
		}
		if (buf == null)
		{
			throw new IOException("Invalid buffer supplied");
		}

		if (nbytes == null || nbytes.length < 1)
		{
			throw new IOException("Invalid Buffer length argument");
		}

		//timer parameter is ignored for java...

		try
		{
			// Each pass reads one piece, first completing the 4-byte length header and then the
			// body. It leaves only on a full frame, when no data is ready, or by throwing.
			while(true)
			{
				if (m_selector == null || m_selector.isOpen() == false)
				{
					m_inCommingMessage = null;
					m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
					m_inCommingMessageSoFar = 0;
					sockChannel.close();
					if (m_selector != null)
					{
						m_selector.close();
						m_selector = null;
					}
					throw new IOException("Connection selector closed");
				}					
				// selectNow never blocks; zero ready keys means no data has arrived, so the call
				// returns at once.
				if (m_selector.selectNow() == 0)
				{
					nbytes[0] = 0;
					return CS_ERR;
				}

				// Selected keys are removed so the next selectNow reports the channel again when
				// new data arrives. Only one channel is registered, so the key itself is not
				// inspected.
				Iterator m_it = m_selector.selectedKeys().iterator();
				while (m_it.hasNext())
				{
					SelectionKey key = (SelectionKey)m_it.next();
					m_it.remove();
				}

				if (m_inCommingMessageSoFar < 4)
				{
					// Reads only the missing part of the header. If 1 byte arrived earlier, this
					// buffer is 3 bytes, so no body bytes are mixed into the header.
					ByteBuffer msg = ByteBuffer.allocateDirect(4 - m_inCommingMessageSoFar);
					msg.clear();
					int bytesread = sockChannel.read(msg);
					if (bytesread == -1)
					{
						//throw error
						m_inCommingMessage = null;
						m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
						m_inCommingMessageSoFar = 0;
						sockChannel.close();
						if (m_selector != null)
						{
							m_selector.close();
							m_selector = null;
						}
						throw new IOException("Connection closed");
					}
					else if (bytesread == 0)
					{
						nbytes[0] = 0;
						return CS_ERR;
					}
					else
					{
						msg.flip();
						int i = 0;
						while(i < msg.limit())
						{
							m_inCommingMessage[m_inCommingMessageSoFar + i] = msg.get();
							i++;
						}
						m_inCommingMessageSoFar += msg.limit();
					}
				}
				else 
				{
					//length header received, read the rest of the message
					int msgLen = (int)jIpcUtil.get4Bytes(m_inCommingMessage, 0);
					// The length counts the whole frame: 8 header bytes, the payload and the
					// 2-byte trailer. So 10 is an empty payload, and a length of 30 carries 20
					// payload bytes. The frame is rejected if the payload would not fit in the
					// caller's buf.
					if (msgLen < 10 || msgLen > MAX_SIPC_MESSAGE || (msgLen - 10) > buf.length)
					{
						throw new IOException("Bad message length received");
					}

					int chunksize = 65536;
					// Asks for no more than the rest of this frame, so bytes of the next frame
					// stay in the socket. For example, with msgLen 30 and 4 bytes held, the buffer
					// is 26 bytes.
					ByteBuffer msg = ByteBuffer.allocateDirect((msgLen - m_inCommingMessageSoFar) < chunksize 
							? msgLen - m_inCommingMessageSoFar 
							: chunksize);
					msg.clear();
					int bytesread = sockChannel.read(msg);
					if (bytesread == -1)
					{
						//throw error
						m_inCommingMessage = null;
						m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
						m_inCommingMessageSoFar = 0;
						sockChannel.close();
						if (m_selector != null)
						{
							m_selector.close();
							m_selector = null;
						}
						throw new IOException("Connection closed");
					}
					else if (bytesread == 0)
					{
						nbytes[0] = 0;
						return CS_ERR;
					}
					else
					{
						msg.flip();
						int i = 0;
						while(i < msg.limit())
						{
							m_inCommingMessage[m_inCommingMessageSoFar + i] = msg.get();
							i++;
						}
						m_inCommingMessageSoFar += msg.limit();
					}

					// Because reads are capped at the remaining length, the count reaches msgLen
					// exactly and never goes past it.
					if (m_inCommingMessageSoFar >= msgLen)
					{
						//have it all
						//check that we terminate correctly
						int term = jIpcUtil.get2Bytes(m_inCommingMessage, msgLen - 2);
						// The last two bytes of the frame must read as 773, the value the sender's
						// trailer bytes are checked against. Any other value means framing was
						// lost, so the connection is dropped.
						if (term == 773)
						{
							// Skips the 8 header bytes and leaves out the 2-byte trailer.
							System.arraycopy(m_inCommingMessage, 8, buf, 0, msgLen - 10);
							nbytes[0] = (msgLen - 10);
							//start again
							m_inCommingMessageSoFar = 0;
							return CS_OK;
						}
						else
						{
							//throw error
							m_inCommingMessage = null;
							m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
							m_inCommingMessageSoFar = 0;
							sockChannel.close();
							if (m_selector != null)
							{
								m_selector.close();
								m_selector = null;
							}
							throw new IOException("Bad message closure received");
						}
					}
				}
			}
		}
		catch(IOException ex)
		{
			m_inCommingMessage = null;
			m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
			m_inCommingMessageSoFar = 0;
			sockChannel.close();
			if (m_selector != null)
			{
				m_selector.close();
				m_selector = null;
			}
			throw new IOException("Connection closed");
		}
	} 

	/**
	 * Only CS_SHUT_DOWN does anything. It discards receive state, closes the selector, shuts down
	 * both directions of the socket and closes the channel. I/O errors during this are swallowed,
	 * so the caller always gets CS_OK.
	 */
	public int c_ioctl(SocketChannel sockChannel, int request)
	{
		switch(request)
		{
			case CS_SHUT_DOWN:
				m_inCommingMessage = null;
				m_inCommingMessage = new byte[MAX_SIPC_MESSAGE];
				m_inCommingMessageSoFar = 0;
				if (sockChannel != null)
				{
					try
					{
						if (m_selector != null)
						{
							m_selector.close();
							m_selector = null;
						}
						sockChannel.socket().shutdownInput();
						sockChannel.socket().shutdownOutput();
						sockChannel.close();
					}
					catch(IOException ex)
					{
					}
				}
				return CS_OK;
		}
		return CS_OK;
	}	

	/**
	 * Builds an ordered list of candidate hosts and ports, then tries each until one connects and
	 * passes the handshake. On success it stores the channel in sockarray[0] and the server's
	 * maximum message size in max_message_size_array[0], and opens a fresh selector. If every host
	 * fails, it throws with the first error recorded. Both output arrays must have length 1.
	 */
	public int c_bind(String serviceName, SocketChannel sockarray[], int[] max_message_size_array, int[] work_around) 
			throws IOException
	{
		m_inCommingMessageSoFar = 0;

		String[] inputServiceName	= new String[1];
		String[] inputClientType	= new String[1];
		String[] inputClientHostname = new String[1];
		
		// Defaults that stay in place when the name yields no tokens; an empty client type makes
		// the config lookup fall back to localhost only.
		inputServiceName[0]    	= "dacs_lib";
		inputClientType[0]     	= "";
		inputClientHostname[0] 	= ""; 
		
		if (sockarray.length != 1)
		{
			throw new IOException("Invalid File Descriptor argument");
		}

		if (max_message_size_array.length != 1)
		{
			throw new IOException("Invalid Maximum Message Size argument");
		}			   
		SocketChannel sock = null;


		// Shared deadline start for the connect waits of all hosts.
		long startTime = System.currentTimeMillis();
		int portNumber = -1;
		String hostName = null;
		int port = -1;

		if (validate_server_name(serviceName) == false)
		{
			throw new IOException("Invalid Server Name argument");
		}

		Vector remoteHosts = new Vector();

		//2 types of values……
		//1) servername:port - directly connect to
		//2) <servicename>.<servicetype>   or  <servicename>
		//Go through ipcroute entries getting the remote hosts
		//Go through remote hosts looking up each /etc/services port
		if (serviceName.indexOf(":") != -1)
		{
			//handle with_server_name case
			parse_old_server_name(serviceName, remoteHosts);                     
		}
		else
		{
			// A name without ':' is split on '.', so "svc.type" gives service "svc" and client
			// type "type".
			parse_server_name(serviceName, inputServiceName, inputClientType);
			try
			{
				// The local host name is matched against the client-hostname field of ipcroute
				// lines.
				inputClientHostname[0] = InetAddress.getLocalHost().getHostName();
			}
			catch(UnknownHostException ex)
			{
				inputClientHostname[0] = "localhost";
			}
			// Returns false only when the config file cannot be found or read; localhost is then
			// the sole candidate.
			boolean remoteHost = lookup_remote_hosts(inputServiceName[0], inputClientType[0], inputClientHostname[0], remoteHosts);
			if (remoteHost == false)
			{
				//since we have nothing else to do but try localhost so add it in
				RemoteHostRecord remote = new RemoteHostRecord();
				remote.setRemoteHostname("localhost");
				remoteHosts.add(remote);
			}
			//handle service name => look up port number (only once)
			port = m_getServiceByName.getServiceByName(inputServiceName[0], "tcp");
			if (port == -1)
			{
				//since we have no entry to use hard code
				port = DEFAULT_DACS_API_PORT;
			}
			//update all elements with port number
			Enumeration en = remoteHosts.elements();
			while(en.hasMoreElements())
			{
				RemoteHostRecord remote = (RemoteHostRecord)en.nextElement();
				remote.setPort(port);
			}
		}
		//make sure we have something to connect to !!!!!!!!!!!!!!!!!
		if (remoteHosts.isEmpty())
		{
			// Reached when parsing produced no records, for example a name made only of
			// separators.
			parse_old_server_name("localhost:dacs_lib", remoteHosts);
		}
		//finally go through all remote hosts in order trying to connect
		boolean sockConnected = false;
		// Only the first failure message is kept; later hosts do not overwrite it.
		String messages = null;
		Enumeration hostEnum = remoteHosts.elements();
		while(hostEnum.hasMoreElements() && (sockConnected == false ))
		{
			RemoteHostRecord remoteHost = (RemoteHostRecord)hostEnum.nextElement();
			hostName = remoteHost.getRemoteHostname();
			portNumber = remoteHost.getPort();
			try
			{
				// Returns a non-blocking channel whose connect is in progress; finishConnect is
				// then polled every 50 ms until it succeeds or the time budget runs out.
				sock = createSocketChannel(hostName, portNumber);
				sock.socket().setReceiveBufferSize(MAX_SIPC_MESSAGE);
				sock.socket().setSendBufferSize(MAX_SIPC_MESSAGE);
				boolean connected = sock.finishConnect();
				while(connected == false)
				{
					if (System.currentTimeMillis() - startTime > MAX_CONNECT_TIME)
					{
						sock.close();
						sock = null;
						if (messages == null)
						{
							messages = "Socket[addr=" + hostName +
									",port=" + portNumber + "] " + "Connection timeout";
						}
						break;
					}
					else
					{
						connected = sock.finishConnect();
						try
						{
							Thread.sleep(50);
						}
						catch(InterruptedException ex)
						{
						}
					}
				}

				if (connected)
				{
					//send handshake 0x00000010
					ByteBuffer reqbuff = ByteBuffer.allocateDirect(12);
					reqbuff.clear();
					reqbuff.put((byte)0x00);
					reqbuff.put((byte)0x00);
					reqbuff.put((byte)0x00);
					reqbuff.put((byte)0x10);
					reqbuff.flip();                   
					int bytesWritten = 0;
					while(reqbuff.hasRemaining())
					{
						bytesWritten += sock.write(reqbuff);
					}
					try
					{
						// Pauses before reading so the server has time to reply.
						Thread.sleep(100);
					}
					catch(InterruptedException ex)
					{
					}
					//handshake fail close socket and try next host in the list
					if (bytesWritten != 4)
					{
						sock.close();
						sock = null;
						if (messages == null)
						{
							messages = "Socket[addr=" + hostName +
									",port=" + portNumber + "] " + "Connection write error";
						}
						continue;
					}
					//read response
					startTime = System.currentTimeMillis();
					while(true)
					{
						// Cleared before each read so the reply lands at offset 0. A zero-byte
						// read loops again at once, without pausing, until data or timeout.
						reqbuff.clear();
						int bytesRead = sock.read(reqbuff);
						if (bytesRead == -1)
						{
							//read failed so close socket and try next host in the list
							sock.close();
							sock = null;
							if (messages == null)
							{
								messages = "Socket[addr=" + hostName +
										",port=" + portNumber + "] " + "Connection read error";
							}
							break;
						}
						reqbuff.flip();
						if (bytesRead == 0)
						{
							if (System.currentTimeMillis() - startTime > MAX_CONNECT_TIME)
							{
								//timed out so close socket and try next host in the list
								sock.close();
								sock = null;
								if (messages == null)
								{
									messages = "Socket[addr=" + hostName +
											",port=" + portNumber + "] " + "Connection read error";
								}
								break;
							}
						}
						else
						{
							// The reply must arrive whole in one read; fewer than 12 bytes is
							// treated as a rejection rather than accumulated.
							if (reqbuff.limit() < 12)
							{
								//nak so close socket and try next host in the list
								sock.close();
								sock = null;
								if (messages == null)
								{
									messages = "Socket[addr=" + hostName +
											",port=" + portNumber + "] " + "Connection read length incorrect";
								}
								break;
							}
							//get complete packet
							byte[] receivedBytes = new byte[reqbuff.limit()];
							for(int i = 0; i < receivedBytes.length; i++)
							{
								receivedBytes[i] = reqbuff.get();
							}
							//verify response size
							if (receivedBytes[3] != receivedBytes.length)
							{
								//nak so close socket and try next host in the list
								sock.close();
								sock = null;
								if (messages == null)
								{
									messages = "Socket[addr=" + hostName +
											",port=" + portNumber + "] " + "Connection read length incorrect";
								}
								break;
							}
							//response word
							int response = ((receivedBytes[4] & 0xFF) << 8 | (receivedBytes[5] & 0xFF));
							//check for Ack otherwise, nak close socket and try next host in the list
							if (response != 2)
							{
								sock.close();
								sock = null;
								if (messages == null)
								{
									messages = "Socket[addr=" + hostName +
											",port=" + portNumber + "] " + "Connection nak received";
								}
								break;
							}

							//get max message size
							int max_msg =
									(((receivedBytes[10] & 0xFF) << 8) | (receivedBytes[11] & 0xFF));
							//check maximum message size otherwise, nak close socket and try next host in the list
							if (max_msg > 65535)
							{
								sock.close();
								sock = null;
								if (messages == null)
								{
									messages = "Socket[addr=" + hostName +
											",port=" + portNumber + "] " + "Connection maximum message size incorrect";
								}
								break;
							}
							//store final values
							max_message_size_array[0] = max_msg;
							sockarray[0] = sock;
							//open the non blocking reader
							if (m_selector != null)
							{
								m_selector.close();
								m_selector = null;
							}
							m_selector = Selector.open();
							sock.register(m_selector, SelectionKey.OP_READ);

							sockConnected = true;
							break;
						}
					}
				}
			}
			catch(UnresolvedAddressException ex)
			{
				// Records the failure, keeps only the first message, and moves on to the next
				// host.
				if (messages == null)
				{
					messages = "Socket[addr=" + hostName +
							",port=" + portNumber + "]";
					if (ex.getMessage() != null)
					{
						messages = messages + " " + ex.getMessage();
					}
				}
			}
			catch(IOException ex)
			{
				// Closes the half-open channel so it does not leak before the next host is tried.
				if (sock != null)
				{
					try
					{
						sock.close();
					}
					catch(IOException ex2)
					{
						//ignore
					}
					sock = null;
				}
				if (messages == null)
				{
					messages = "Socket[addr=" + hostName +
							",port=" + portNumber + "] Connection failure";
					if (ex.getMessage() != null)
					{
						messages = messages + " - " + ex.getMessage();
					}
				}
			}
		}
		//fail with the first recorded error if no host could be connected
		if (sockConnected != true)
		{
			throw new IOException(messages);
		}                    
		return CONNECTION_SUCCESS;
	}

	/**
	 * Opens a non-blocking channel, checks the port (1 to 65535) and the host name length (1 to
	 * 255), resolves the host and starts the connect. Any failure closes the channel and rethrows
	 * as an IOException carrying the original message. The caller completes the connect with
	 * finishConnect.
	 */
	private SocketChannel createSocketChannel(String hostname, int port) 
			throws IOException, UnresolvedAddressException
	{
		SocketChannel sock = SocketChannel.open();
		sock.configureBlocking(false);
		if (port < 1 || port > 65535)
		{
			sock.close();
			sock = null;
			throw new IOException("Invalid connection port supplied");
		}
		if (hostname == null || hostname.length() < 1 || hostname.length() > 255)
		{
			sock.close();
			sock = null;
			throw new IOException("Invalid connection hostname supplied");
		}

		try
		{
			InetSocketAddress remote  = new InetSocketAddress(hostname, port);
			if (remote.isUnresolved())
			{
				sock.close();
				sock = null;
				throw new IOException("Unresolvable hostname supplied");
			}
			sock.connect(remote);
		}
		catch(Exception ex)
		{
			String errMsg = ex.getMessage();

			if (sock != null)
			{
				sock.close();
				sock = null;
			}
			throw new IOException(errMsg);
		}
		return sock;
	}

	/**
	 * Builds the outgoing frame: a 4-byte total length (nbytes + 10), flag bytes 0x00 0x04, class
	 * bytes 0x00 0x00, the payload from offset 8, and the trailer bytes 0x03 0x05.
	 */
	private byte[] includeSipcSignature(byte[] actualMessage, int nbytes)
	{
		//add header as well
		byte[] holdingbuff = new byte[nbytes + 8 + 2];
		//total length
		jIpcUtil.put4Bytes(holdingbuff, 0, holdingbuff.length);
		// flags
		holdingbuff[4] = 0x00;
		holdingbuff[5] = 0x04;
		//class
		holdingbuff[6] = 0x00;
		holdingbuff[7] = 0x00;

		//tack on the rest of the message
		System.arraycopy(actualMessage, 0, holdingbuff, 8, nbytes);

		//tack on the end tag
		holdingbuff[nbytes + 8] = 0x03;
		holdingbuff[nbytes + 9] = 0x05;
		return holdingbuff;
	}

	/**
	 * Only the first two dot-separated tokens are used and later ones are ignored; a missing token
	 * leaves the caller's default in place.
	 */
	private void parse_server_name(String serverName, String[] inputServiceName, String[] inputClientType)
	{
		StringTokenizer serverNameTokens = new StringTokenizer(serverName, ".");
		if (serverNameTokens.hasMoreTokens())
		{
			inputServiceName[0] = serverNameTokens.nextToken().trim();
		}
		if (serverNameTokens.hasMoreTokens())
		{
			inputClientType[0] = serverNameTokens.nextToken().trim();
		}
	}

	//precondition server name has been verified
	//spec. "<host_name>:<port:service_name>[,...]"
	//my specification "<host_nam>:<[port | service_name]>[,...]"
	private void parse_old_server_name(String serverName, Vector remoteHosts)
	{
		// For example, "hostA:8300,hostB:svc,hostC" yields three records: port 8300; svc's
		// looked-up port; and the port of "dacs_lib". A failed lookup, or a parsed value of -1,
		// becomes DEFAULT_DACS_API_PORT.
		int portNumber = -1;

		StringTokenizer listTokens = new StringTokenizer(serverName, ",");
		while(listTokens.hasMoreTokens())
		{
			StringTokenizer hostTokens = new StringTokenizer(listTokens.nextToken(), ":");
			if (hostTokens.hasMoreTokens() == true)
			{				
				RemoteHostRecord remote = new RemoteHostRecord();
				remote.setRemoteHostname(hostTokens.nextToken().trim()); 
				if (hostTokens.hasMoreTokens() == true)
				{
					//port number or service name
					String servicename = hostTokens.nextToken().trim();
					int port = -1;
					try
					{
						//try port number 
						port = Integer.parseInt(servicename);
					}
					catch(NumberFormatException ex)
					{
						//try service name
						port = m_getServiceByName.getServiceByName(servicename, "tcp");
					}
					portNumber = (port == -1 ? DEFAULT_DACS_API_PORT : port);
				}
				else
				{
					//no port or service name so default
					int port = m_getServiceByName.getServiceByName("dacs_lib", "tcp");
					portNumber = (port == -1 ? DEFAULT_DACS_API_PORT : port);
				}
				remote.setPort(portNumber);
				remoteHosts.add(remote);
			}
		}
	}

	private boolean validate_server_name(String name)
	{
		// c - ' ' >= 0x5f holds exactly when c >= 0x7f. Control characters below the space give a
		// negative difference and pass.
		char[] cbuffer = name.toCharArray();
		//reject characters from DEL (0x7f) upwards

		for(int i = 0; i < cbuffer.length; i++)
		{
			if ((cbuffer[i] - ' ') >= 0x5f)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Searches for the file in order: the working directory, then the directory in the IPCROUTE
	 * system property (trailing separator stripped), then a fixed default directory. On Windows
	 * that directory is on the drive taken from WINDIR, for example "C:\WINDOWS" gives "C".
	 * Returns null if none of these opens.
	 */
	private BufferedReader getConfigFile(String configFileName)
	{
		BufferedReader buffReader = null;
		StringBuffer filePath;
		//try under current working dir
		try
		{
			buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(configFileName)));
		}
		catch(IOException ex)
		{
			//try IPCROUTE
			String ipcroute = System.getProperty("reuters.triarch.IPCROUTE");
			if (ipcroute != null)
			{
				//strip a trailing file separator
				if (ipcroute.endsWith("\\") == true || ipcroute.endsWith("/") == true)
				{
					filePath = new StringBuffer(ipcroute);
					filePath.deleteCharAt(filePath.length() - 1);       
					ipcroute = filePath.toString();
				}
				try
				{
					buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(ipcroute + System.getProperty("file.separator") + configFileName)));
				}
				catch(IOException ex1)
				{
					//ignore    
				}
			}
		}
		if (buffReader == null)
		{
			String rootDir = "";
			//try other possibly default locations
			if (System.getProperty("file.separator").equals("\\"))
			{
				String driveLetter = System.getenv("WINDIR");
				//take the drive letter from e.g. C:\WINDOWS or C:\WINNT
				if (driveLetter != null)
				{                     
					int i;
					if ((i = driveLetter.indexOf(":\\")) != -1)
						driveLetter = driveLetter.substring(0, i);
					else if ((i = driveLetter.indexOf(":")) != -1)
						driveLetter = driveLetter.substring(0, i);
					else if ((i = driveLetter.indexOf("\\")) != -1)
						driveLetter = driveLetter.substring(0, i);
					rootDir = driveLetter + ":\\var\\triarch\\";
				}
				else
				{
					//not WINDOWS dir so just use default
					rootDir = "c:\\var\\triarch\\";
				}
			}
			else
			{
				rootDir = "/var/triarch/";
			}
			try
			{
				buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(rootDir + configFileName)));
			}
			catch(IOException ex)
			{
				//ignore
			}
		}      
		return buffReader;
	}

	/**
	 * An empty client type skips the file and replaces the list with localhost alone. Otherwise
	 * every line whose service, client type and client host all match appends its remote hosts in
	 * file order. If nothing matches, localhost is added. Returns false only when the file is
	 * missing or a read fails.
	 */
	private boolean lookup_remote_hosts(String serviceName, 
			String endianess, 
			String hostName, 
			Vector remoteHosts)
	{
		if (endianess == null ||
				endianess.equals("") == true)
		{
			remoteHosts.removeAllElements();
			RemoteHostRecord remote = new RemoteHostRecord();
			remote.setRemoteHostname("localhost");
			remoteHosts.add(remote);
			return true;
		}

		//open file from current directory then IPCROUTE then /VAR/TRIARCH
		BufferedReader buffreader = getConfigFile("ipcroute");
		//but can't find file so return false
		if (buffreader == null)
			return false;

		try
		{
			//read by line    
			String thisline;
			String newline;
			while((thisline = buffreader.readLine()) != null)
			{
				if (thisline.length() == 0)
					continue;
				if (thisline.charAt(0) == '#')
					continue;
				// Lines containing '/' have following lines appended until end of file, an empty
				// line or a '#' line. That terminating line is consumed and not parsed on its own.
				if (thisline.indexOf('/') != -1)
				{
					//join continuation lines
					int loc = 0;
					boolean continuation = true;
					while(continuation)
					{
						loc = thisline.indexOf('/');
						if (loc != -1)
						{
							if ((newline = buffreader.readLine()) == null)
								break;
							if (newline.length() == 0 ||
									newline.charAt(0) == '#')
								break;
							StringBuffer inputline = new StringBuffer(thisline);
							inputline.append(newline);
							thisline = inputline.toString();
						}
						else
						{
							break;
						}
					}
				}
				// A fresh record per line keeps fields from one line out of the next match test.
				ConfigRecord configlist = new ConfigRecord();
				parse_conf_line(thisline, configlist);
				//check to see if line we are on contains what we want
				if (serviceName.equals(configlist.getServiceName()) &&
						endianess.equals(configlist.getClientType()) && 
						hostName.equals(configlist.getClientHostname()))
				{
					Enumeration remoteEnum = configlist.getRemoteHostnames().elements();
					while(remoteEnum.hasMoreElements())
					{
						String name = (String)remoteEnum.nextElement();
						RemoteHostRecord remote = new RemoteHostRecord();
						remote.setRemoteHostname(name);
						remoteHosts.add(remote);
					}
				}
			}
			//for readline returns a null when eof so know we are done close file
			if (remoteHosts.isEmpty() == true)
			{
				RemoteHostRecord remoteHost = new RemoteHostRecord();
				remoteHost.setRemoteHostname("localhost");
				remoteHosts.add(remoteHost);
			}
			buffreader.close();
			return true;
		}
		catch(IOException ex)
		{
			try
			{
				buffreader.close();
			}
			catch(IOException ex2)
			{
				//ignore
			}
			return false;
		}
	}

	/**
	 * Expected form "service.type:clienthost:remote1 remote2". For example, "svc.le:myhost:hostA
	 * hostB" gives service "svc", type "le", client host "myhost" and remotes hostA and hostB. A
	 * blank line leaves the record empty, so it never matches.
	 */
	private void parse_conf_line(String thisline, ConfigRecord configlist)
	{
		//check the length of fresh copy remove the whitespace
		thisline = thisline.trim();
		if (thisline.length() == 0)
			return;
		//split around the :
		StringTokenizer tokens = new StringTokenizer(thisline, ":");
		if (tokens.hasMoreTokens() == true)
		{
			//split around the . to get service name and endianess
			StringTokenizer serviceToken = new StringTokenizer(tokens.nextToken(), ".");
			if (serviceToken.hasMoreTokens() == true)
			{
				configlist.setServiceName(serviceToken.nextToken().trim());
			}
			if (serviceToken.hasMoreTokens() == true)
			{
				configlist.setClientType(serviceToken.nextToken().trim());
			}
		}
		//get clienthostname
		if (tokens.hasMoreTokens() == true)
		{
			configlist.setClientHostname(tokens.nextToken().trim());
		}
		//split around the space to get remotehosts
		if (tokens.hasMoreTokens() == true)
		{
			// Remote hosts are split on runs of whitespace, so tabs and repeated spaces between
			// names are allowed.
			String[] remotes = tokens.nextToken().trim().split("\\s+");
			for(int i = 0; i < remotes.length; i++)
			{
				if (remotes[i].length() > 0)
					configlist.setRemoteHostname(remotes[i].trim());
			}
		}
	}
}
