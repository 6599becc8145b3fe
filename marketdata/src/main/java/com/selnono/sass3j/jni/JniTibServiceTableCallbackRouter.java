/*
 * Routes each message decoded from the sass3j adapter to the client that made the matching
 * request. Before the service table puts a request, it calls an add or register method here; that
 * method takes a fresh closure number from a static counter shared by every router, stores the
 * client under it and stamps the number on the message. processMessage reads a fixed header,
 * switches on the message type and finds the client by closure or by native connection handle.
 * Connection and subscription entries stay until removed explicitly, while dictionary and
 * contribution-closure entries are dropped once they are answered.
 */
package com.selnono.sass3j.jni;

import com.selnono.sass3j.ContributionClient;
import com.selnono.sass3j.DictionaryClient;
import com.selnono.sass3j.PublicationClient;
import com.selnono.sass3j.Sass3JKeys;
import com.selnono.sass3j.SubscriptionClient;
import com.selnono.sass3j.jni.adapter.ByteArrayDeserializer;
import com.selnono.sass3j.jni.adapter.JSass3PushAdapterClient;
import com.selnono.sass3j.jni.message.JConnectionRequestMessage;
import com.selnono.sass3j.jni.message.JDataDictionaryRequestMessage;
import com.selnono.sass3j.jni.message.JItemSubscriptionRequestMessage;
import com.selnono.sass3j.jni.message.JMessage;

import java.util.HashMap;

/**
 * This class handles the callback messages from the sass3j adapter.
 *
 */
class JniTibServiceTableCallbackRouter implements JSass3PushAdapterClient {


	/** the closure sequence number */
	static int _closureSequenceNumber = 0;

	/**
	 * Connection handles and subscription handles share this map, so processMessage relies on the
	 * message type to cast _client to the right interface.
	 */
	protected HashMap<Integer,JniRequestHandle> _closureMap = new HashMap<Integer,JniRequestHandle>();
	protected HashMap<Integer,Object> _contributionClosureMap;
	/**
	 * Keyed by the native connection handle, not by closure, so each connection has at most one
	 * contribution client.
	 */
	protected HashMap<Integer,ContributionClient> _contributionClientMap = new HashMap<Integer,ContributionClient>();
	protected HashMap<Integer,PublicationClient> _publicationClientMap;
	protected HashMap<Integer,DictionaryClient> _dictionaryClientMap;

	/** public constructor */
	public JniTibServiceTableCallbackRouter() {
		_contributionClosureMap = new HashMap<Integer,Object>();
		_publicationClientMap = new HashMap<Integer,PublicationClient>();
		_dictionaryClientMap = new HashMap<Integer,DictionaryClient>();
	}

	public synchronized JniRequestHandle addSubscriptionCallback(JItemSubscriptionRequestMessage requestMsg, SubscriptionClient subscriptionClient, Object userClosure) {
		// Pre-incrementing means the first closure handed out is 1, so no request is ever tagged
		// 0.
		JniRequestHandle requestHandle = new JniRequestHandle(++_closureSequenceNumber, subscriptionClient, userClosure);
		_closureMap.put(Integer.valueOf(requestHandle._sequenceNumber), requestHandle);
		requestMsg.setClosure(requestHandle._sequenceNumber);
		return requestHandle;
	}
	public synchronized void removeSubscriptionCallback(JniRequestHandle handle) {
		_closureMap.remove(Integer.valueOf(handle._sequenceNumber));
	}
	public synchronized JniRequestHandle addConnectionCallback(JConnectionRequestMessage requestMsg, InternalConnectionClient connectionClient) {
		JniRequestHandle requestHandle = new JniRequestHandle(++_closureSequenceNumber, connectionClient, null);
		_closureMap.put(Integer.valueOf(requestHandle._sequenceNumber), requestHandle);
		requestMsg.setClosure(requestHandle._sequenceNumber);
		return requestHandle;
	}
	public synchronized void removeConnectionCallback(JniRequestHandle handle) {
		_closureMap.remove(Integer.valueOf(handle._sequenceNumber));
	}
	/**
	 * A later call for the same connection handle replaces the earlier client.
	 */
	public synchronized void addContributionClient(int nativeConnectionHandle, ContributionClient contributionClient) {
		Integer key = Integer.valueOf(nativeConnectionHandle);
		_contributionClientMap.remove(key);
		_contributionClientMap.put(key, contributionClient);
	}
	public synchronized void removeContributionClient(int nativeConnectionHandle) {
		_contributionClientMap.remove(Integer.valueOf(nativeConnectionHandle));
	}
	public synchronized void addPublicationClient(int nativeConnectionHandle, PublicationClient publicationClient) {
		Integer key = Integer.valueOf(nativeConnectionHandle);
		_publicationClientMap.remove(key);
		_publicationClientMap.put(key, publicationClient);
	}
	public synchronized void removePublicationClient(int nativeConnectionHandle) {
		_publicationClientMap.remove(Integer.valueOf(nativeConnectionHandle));
	}
	public synchronized void addDictionaryClient(JDataDictionaryRequestMessage requestMsg, DictionaryClient dictionaryClient) {
		// Dictionary requests draw from the same counter, so their closures never collide with
		// subscription or contribution closures.
		int closure = ++_closureSequenceNumber;
		_dictionaryClientMap.put(Integer.valueOf(closure), dictionaryClient);
		requestMsg.setClosure(closure);
	}
	/**
	 * Contribute stamps the returned number on its message, and the stored object comes back to
	 * the contribution client with the response or failure.
	 */
	public synchronized int registerContributionClosure(Object userClosure) {
		int closure = ++_closureSequenceNumber;
		_contributionClosureMap.put(Integer.valueOf(closure), userClosure);
		return closure;
	}
	/**
	 * processMessage itself is not synchronized, so each map access goes through these helpers to
	 * take the router lock, while client callbacks run without holding it.
	 */
	private synchronized <V> V lookup(HashMap<Integer,V> map, int key) {
		return map.get(Integer.valueOf(key));
	}
	private synchronized <V> V take(HashMap<Integer,V> map, int key) {
		return map.remove(Integer.valueOf(key));
	}
	/**
	 * The deserializer reads in sequence, so the header order (type, connection handle, an ignored
	 * int, closure) and each case's field reads must match the serialized layout exactly.
	 */
	public void processMessage(ByteArrayDeserializer msg) {
		int msgType = msg.readInt();
		int connectionHandle = msg.readInt();
		msg.readInt();
		int closure = msg.readInt();

		JniRequestHandle requestHandle = null;

		switch (msgType) {
		case 101: // connection acknowledged
			// The connection handle is only looked up, not removed, because later status,
			// source-table and service messages arrive under the same closure.
			requestHandle = lookup(_closureMap, closure);
			if (requestHandle==null)
				return;
			((InternalConnectionClient)requestHandle._client).processConnectionAck();
			break;
		case 100: // negative acknowledgement, the code tells which request failed
			int nakCode = msg.readInt();
			String nakText = msg.readString();
			switch(nakCode) {
			case JMessage.CONNECTION_REQUEST:
				requestHandle = lookup(_closureMap, closure);
				if (requestHandle==null)
					return;
				((InternalConnectionClient)requestHandle._client).processConnectionNak(nakText);
				break;
			case JMessage.ITEM_SUBSCRIPTION_REQUEST:
				requestHandle = lookup(_closureMap, closure);
				if (requestHandle==null)
					return;
				((SubscriptionClient)requestHandle._client).processItemSubscriptionFailure(nakText, requestHandle._userClosure);
				// The handle is removed after the failure callback, so later messages for that
				// closure are silently dropped.
				take(_closureMap, closure);
				break;
			case JMessage.ITEM_PUBLICATION_REQUEST:
				PublicationClient publicationClient = lookup(this._publicationClientMap, connectionHandle);
				if (publicationClient==null)
					return;
				publicationClient.processPublicationFailure(nakText);
				break;
			case JMessage.ITEM_CONTRIBUTION_REQUEST:
				ContributionClient contributionClient = lookup(this._contributionClientMap, connectionHandle);
				if (contributionClient==null)
					return;
				// The user closure is fetched for the callback and then removed; if no
				// contribution client is registered, the method returns early and the closure
				// entry stays in the map.
				contributionClient.processContributionFailure(nakText, lookup(_contributionClosureMap, closure));
				take(_contributionClosureMap, closure);
				break;
			case JMessage.DATA_DICTIONARY_REQUEST:
				// take removes the dictionary client in the same step as the lookup, so each
				// dictionary request is answered at most once.
				DictionaryClient dictionaryClient = take(_dictionaryClientMap, closure);
				if (dictionaryClient==null)
					return;
				dictionaryClient.processDictionaryError(nakText);
				break;
			// An unrecognised nak code makes processMessage throw RuntimeException back to its
			// caller.
			default:
				String s = Sass3JKeys.RECEIVED_UNEXPECTED_NAK.format("JniTibServiceTableCallbackRouter:processMessage()");
				throw new RuntimeException(s);
			}
			break;
		case 102: // source table
			int status = msg.readInt();
			// The body fields are read before the lookup, so the reads follow the serialized
			// layout whether or not a client is found.
			byte[] table = msg.readBuffer();
			requestHandle = lookup(_closureMap, closure);
			if (requestHandle==null)
				return;
			((InternalConnectionClient)requestHandle._client).processSourceTable(status, table);
			break;
		case 103: // connection status: 0 up, 1 down, 2 info
			int statusCode = msg.readInt();
			String statusText = msg.readString();
			requestHandle = lookup(_closureMap, closure);
			if (requestHandle==null)
				return;
			InternalConnectionClient connectionClient = (InternalConnectionClient)requestHandle._client;
			switch(statusCode) {
			case 0:
				connectionClient.processConnectionUp(statusText);
				break;
			case 1:
				connectionClient.processConnectionDown(statusText);
				break;
			case 2:
				connectionClient.processConnectionInfo(statusText);
				break;
			default:
				String s = Sass3JKeys.RECEIVED_UNEXPECTED_CONNECTION_STATUS.format("JniTibServiceTableCallbackRouter.processConnectionStatus()");
				throw new RuntimeException(s);
			}
			break;
		case 104: // item subscription response
			int code = msg.readInt();
			int flags = msg.readInt();
			String subject = msg.readString();
			String dataStatus = msg.readString();
			String tsString = msg.readString();
			// All seven body fields are consumed before the null check for the same reason.
			byte[] data = msg.readBuffer();
			byte[] dataStatusRes = msg.readBuffer();
			requestHandle = lookup(_closureMap, closure);
			if (requestHandle==null)
				return;
			((SubscriptionClient)requestHandle._client).processItemSubscriptionResponse(requestHandle, code, flags, subject, dataStatus, tsString, data, dataStatusRes, requestHandle._userClosure);
			break;
		case 105: // item contribution response
			// code and data are the variables declared in the 104 case, reused here because all
			// cases share one switch scope.
			code = msg.readInt();
			data = msg.readBuffer();
			ContributionClient contributionClient =  lookup(this._contributionClientMap, connectionHandle);
			if (contributionClient==null)
				return;
			contributionClient.processContributionResponse(code, data, lookup(_contributionClosureMap, closure));
			take(_contributionClosureMap, closure);
			break;
		case 106: // data dictionary response
			data = msg.readBuffer();
			DictionaryClient dictionaryClient = take(_dictionaryClientMap, closure);
			if (dictionaryClient==null)
				return;
			dictionaryClient.processDictionary(data);
			break;
		case 107: // service status: 1 up, 2 down
			int serviceStatus = msg.readInt();
			String serviceName = msg.readString();
			requestHandle = lookup(_closureMap, closure);
			if (requestHandle==null)
				return;
			connectionClient = (InternalConnectionClient)requestHandle._client;
			// Service status values other than 1 or 2 are ignored, unlike connection status, which
			// throws on an unknown code.
			switch(serviceStatus) {
			case 1:
				connectionClient.processServiceUp(serviceName);
				break;
			case 2:
				connectionClient.processServiceDown(serviceName);
				break;
			}
			break;
		default:
			// Any message type outside 100 to 107 throws RuntimeException.
			String s = Sass3JKeys.RECEIVED_UNEXPECTED_MSGTYPE.format("JniTibServiceTableCallbackRouter.processMessage()");
			throw new RuntimeException(s);
		}
	}
}
