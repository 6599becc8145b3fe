/*
 * Defines the closed set of message keys that the transport layer uses for trace lines, status
 * text and errors, each tied to one shared resource bundle. Every key is a private-constructor
 * instance of this class held in a public constant and typed as the base key class. Callers use a
 * constant's inherited format method, with no argument, a single string or a string array, to
 * produce text. The bundle is loaded once when the class initializes, before any constant is
 * built.
 */
package com.selnono.ipc;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

/**
* ResourceBundle for Transport Message Constants
*/

public class TransportMessageKey
	extends MsgKey
{
	/**
	 * Base name handed to ResourceBundle.getBundle, which resolves it with the default locale to a
	 * bundle class or a .properties file of that name on the class path.
	 */
	static String ResourceFile = "com.selnono.ipc.TransportMessages";
	/**
	 * Static initializers run in textual order, so this bundle is loaded before any key constant
	 * below is constructed. If the bundle cannot be found, getBundle throws
	 * MissingResourceException, and the first use of the class fails with
	 * ExceptionInInitializerError, leaving every key unusable.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle(ResourceFile);

	/**
	 * Private, so the only keys that exist are the constants declared here. The string is the
	 * lookup key, and in each constant below it is spelled exactly like the constant's own name.
	 */
	private TransportMessageKey(String key)
	{
	    super(key);
	}

	/**
	 * Every instance returns the same static bundle, so all keys in this class resolve against one
	 * resource file.
	 */
	@Override
	public ResourceBundle getBundle()
	{
		return Bundle;
	}

	// Session Protocol Messages
	public static final MsgKey TIMER_INTERVALS					= new TransportMessageKey("TIMER_INTERVALS");
	/**
	 * Used when an incoming buffer has zero available bytes, which the consumer connection treats
	 * as a ping, and only when ping tracing is enabled.
	 */
	public static final MsgKey RECEIVED_PING 					= new TransportMessageKey("RECEIVED_PING");
	public static final MsgKey MISSED_PING 						= new TransportMessageKey("MISSED_PING");
	public static final MsgKey PACKED_COUNT 					= new TransportMessageKey("PACKED_COUNT");
	public static final MsgKey PACKED_SIZE 						= new TransportMessageKey("PACKED_SIZE");
	public static final MsgKey PACKED_DISPATCH 					= new TransportMessageKey("PACKED_DISPATCH");

	// SubTransport tracing
	public static final MsgKey TRYING_TO_CONNECT 				= new TransportMessageKey("TRYING_TO_CONNECT");
	/**
	 * Connection-attempt tracing keys, covering which protocol is being tried and when none are
	 * left.
	 */
	public static final MsgKey NO_MORE_PROTOCOLS_TO_TRY 		= new TransportMessageKey("NO_MORE_PROTOCOLS_TO_TRY");
	public static final MsgKey PROTOCOL_FAILED 					= new TransportMessageKey("PROTOCOL_FAILED");
	public static final MsgKey TRYING_TO_READ_CONNECT_REPLY 	= new TransportMessageKey("TRYING_TO_READ_CONNECT_REPLY");
	public static final MsgKey READING_CONNECT 					= new TransportMessageKey("READING_CONNECT");
	public static final MsgKey PING_RESET 						= new TransportMessageKey("PING_RESET");

	//socket layer
	public static final MsgKey RECEIVED_TRANSPORT_CONNECT = new TransportMessageKey("RECEIVED_TRANSPORT_CONNECT");

	// SubConnection tracing
	public static final MsgKey TRANSPORT_HEADER = new TransportMessageKey("TRANSPORT_HEADER");
	/**
	 * Keys for tracing framing and compression of transport messages.
	 */
	public static final MsgKey COMPRESSED_LENGTH = new TransportMessageKey("COMPRESSED_LENGTH");
	public static final MsgKey COMPRESSION_ON = new TransportMessageKey("COMPRESSION_ON");
	public static final MsgKey COMPRESSION_OFF = new TransportMessageKey("COMPRESSION_OFF");
	public static final MsgKey NO_MORE_MESSAGES = new TransportMessageKey("NO_MORE_MESSAGES");
	public static final MsgKey TRANSPORT_MESSAGE_SIZE = new TransportMessageKey("TRANSPORT_MESSAGE_SIZE");

	/**
	 * Keys for tracing the state of the read buffer while messages are parsed.
	 */
	public static final MsgKey NOT_ENOUGH_DATA_IN_BUFFER = new TransportMessageKey("NOT_ENOUGH_DATA_IN_BUFFER");
	public static final MsgKey BEFORE_CLIENT = new TransportMessageKey("BEFORE_CLIENT");
	public static final MsgKey AFTER_CLIENT = new TransportMessageKey("AFTER_CLIENT");
	/**
	 * Formatted with a three-element string array holding the buffer's position, limit and
	 * available byte count, in that order. For example, position 0 and limit 512 give
	 * {"0","512","512"}.
	 */
	public static final MsgKey BUFFER_STATE3 = new TransportMessageKey("BUFFER_STATE3");
	public static final MsgKey BUFFER_AVAILABLE = new TransportMessageKey("BUFFER_AVAILABLE");
	public static final MsgKey DATA_CHECK = new TransportMessageKey("DATA_CHECK");
	public static final MsgKey BUFFER_RESET = new TransportMessageKey("BUFFER_RESET");
	public static final MsgKey BUFFER_POSITION = new TransportMessageKey("BUFFER_POSITION");

//	SocketSubTransport Specific Messages
	public static final MsgKey SOCKET_CONNECTED = new TransportMessageKey("SOCKET_CONNECTED");
	/**
	 * Formatted with the disconnect message string when connect tracing is enabled.
	 */
	public static final MsgKey SOCKET_DISCONNECTED = new TransportMessageKey("SOCKET_DISCONNECTED");
	public static final MsgKey FRAGMENT_FOUND = new TransportMessageKey("FRAGMENT_FOUND");
	public static final MsgKey FRAGMENT_CREATED = new TransportMessageKey("FRAGMENT_CREATED");
	public static final MsgKey DETECTED_IPC_MESSAGE = new TransportMessageKey("DETECTED_IPC_MESSAGE");

//	Tracing Ipc
	public static final MsgKey DISPATCHING_TRANSPORT_CLIENT = new TransportMessageKey("DISPATCHING_TRANSPORT_CLIENT");
	/**
	 * Keys for tracing IPC traffic in both directions and the connect and accept handshake.
	 */
	public static final MsgKey SEND_MESSAGE = new TransportMessageKey("SEND_MESSAGE");
	/**
	 * Header line placed before a hex dump of all bytes available in an incoming buffer.
	 */
	public static final MsgKey READ_DISPATCH_IPC_DATA = new TransportMessageKey("READ_DISPATCH_IPC_DATA");
	public static final MsgKey PREPARING_IPC_DATA = new TransportMessageKey("PREPARING_IPC_DATA");
	public static final MsgKey PREPARING_IPC_FRAGMENTED_DATA = new TransportMessageKey("PREPARING_IPC_FRAGMENTED_DATA");
	public static final MsgKey READ_PUB_CONNECT_IPC_DATA = new TransportMessageKey("READ_PUB_CONNECT_IPC_DATA");
	public static final MsgKey READ_CONNECT_REQUEST = new TransportMessageKey("READ_CONNECT_REQUEST");
	public static final MsgKey ACCEPTING_CONNECTION = new TransportMessageKey("ACCEPTING_CONNECTION");
	public static final MsgKey SENDING_IPC_ACCEPT = new TransportMessageKey("SENDING_IPC_ACCEPT");
	public static final MsgKey RECEIVED_CONNECTION_REPLY = new TransportMessageKey("RECEIVED_CONNECTION_REPLY");
	public static final MsgKey READ_SUB_CONNECT_IPC_DATA = new TransportMessageKey("READ_SUB_CONNECT_IPC_DATA");
	public static final MsgKey ACCEPT_DISCONNECTED_SOCKET = new TransportMessageKey("ACCEPT_DISCONNECTED_SOCKET");


	/**
	 * Keys from here to the end describe errors and failure conditions rather than routine trace
	 * events.
	 */
	public static final MsgKey INVALID_TRANSPORT_SIZE = new TransportMessageKey("INVALID_TRANSPORT_SIZE");
	public static final MsgKey NO_PROTOCOL_SPECIFIED = new TransportMessageKey("NO_PROTOCOL_SPECIFIED");
	public static final MsgKey TRANSPORT_PARSING_ERROR = new TransportMessageKey("TRANSPORT_PARSING_ERROR");

	public static final MsgKey TRANSPORT_ENCODING_ERROR = new TransportMessageKey("TRANSPORT_ENCODING_ERROR");
	public static final MsgKey ERROR_SENDING_DATA = new TransportMessageKey("ERROR_SENDING_DATA");
	public static final MsgKey HTTP_DISCONNECT_FAILED = new TransportMessageKey("HTTP_DISCONNECT_FAILED");
	public static final MsgKey HTTP_CONNECT_FAILED = new TransportMessageKey("HTTP_CONNECT_FAILED");
	public static final MsgKey COULD_NOT_READ_FULL_MESSAGE = new TransportMessageKey("COULD_NOT_READ_FULL_MESSAGE");
	public static final MsgKey TCP_DISCONNECT_FAILED = new TransportMessageKey("TCP_DISCONNECT_FAILED");
	public static final MsgKey TCP_CONNECT_FAILED = new TransportMessageKey("TCP_CONNECT_FAILED");
	public static final MsgKey DECOMPRESSION_FAILED = new TransportMessageKey("DECOMPRESSION_FAILED");
	public static final MsgKey UNRESOLVED_INTERFACE = new TransportMessageKey("UNRESOLVED_INTERFACE");
	public static final MsgKey NO_HOST = new TransportMessageKey("NO_HOST");
	public static final MsgKey NO_DELIMITER = new TransportMessageKey("NO_DELIMITER");
	public static final MsgKey MESSAGE_TOO_BIG = new TransportMessageKey("MESSAGE_TOO_BIG");
	public static final MsgKey ILLEGAL_PROTOCOL = new TransportMessageKey("ILLEGAL_PROTOCOL");
	/**
	 * Ping and connect timeout keys, reported when a peer stays silent longer than the configured
	 * interval.
	 */
	public static final MsgKey CONNECTION_PING_TIMEOUT = new TransportMessageKey("CONNECTION_PING_TIMEOUT");
	public static final MsgKey CONNECT_ATTEMPT_TIMEOUT = new TransportMessageKey("CONNECT_ATTEMPT_TIMEOUT");
	public static final MsgKey DECOMPRESSION_NOT_SUPPORTED = new TransportMessageKey("DECOMPRESSION_NOT_SUPPORTED");
	public static final MsgKey UNSUPPORTED_TRANSPORT_VERSION = new TransportMessageKey("UNSUPPORTED_TRANSPORT_VERSION");
	public static final MsgKey COULD_NOT_DETERMINE_TRANPSPORT = new TransportMessageKey("COULD_NOT_DETERMINE_TRANPSPORT");
	public static final MsgKey CONNECT_WITH_SIPC = new TransportMessageKey("CONNECT_WITH_SIPC");
	public static final MsgKey CONNECT_WITH_HTTP = new TransportMessageKey("CONNECT_WITH_HTTP");
	public static final MsgKey UNSUPPORTED_COMPRESSION_TYPE = new TransportMessageKey("UNSUPPORTED_COMPRESSION_TYPE");

	/**
	 * Handshake and version-negotiation errors, plus write-side overflow.
	 */
	public static final MsgKey UNSUPPORTED_CONNECT_REPLY_FLAG = new TransportMessageKey("UNSUPPORTED_CONNECT_REPLY_FLAG");
	public static final MsgKey VERSION_MISMATCH = new TransportMessageKey("VERSION_MISMATCH");
	public static final MsgKey DISCONNECTED = new TransportMessageKey("DISCONNECTED");
	public static final MsgKey WRITE_BUFFER_OVERFLOW = new TransportMessageKey("WRITE_BUFFER_OVERFLOW");
	public static final MsgKey PROTOCOL_TYPE_NOT_SUPPORTED = new TransportMessageKey("PROTOCOL_TYPE_NOT_SUPPORTED");

	/**
	 * Keys for a malformed handshake, a short read and a failure to open a listening socket.
	 */
	public static final MsgKey INVALID_HANDSHAKE_MESSAGE = new TransportMessageKey("INVALID_HANDSHAKE_MESSAGE");
	public static final MsgKey INSUFFICIENT_LENGTH = new TransportMessageKey("INSUFFICIENT_LENGTH");
	public static final MsgKey COULD_NOT_OPEN_SERVER_SOCKET = new TransportMessageKey("COULD_NOT_OPEN_SERVER_SOCKET");
}
