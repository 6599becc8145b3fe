package com.selnono.sass3j.jni.message;

import com.selnono.sass3j.jni.adapter.ByteArraySerializer;

/**
 * Writes a request as the bytes that the native Sass3J adapter reads. The layout:
 * <pre>
 * int type, int connectionHandle, int requestHandle, int closure   (every request)
 * 0 connection:          string service, string network, string daemon,
 *                        int useSeparateUpdateSession, string updateService, string updateNetwork, string updateDaemon,
 *                        int useSeparatePublishSession, string publishService, string publishNetwork, string publishDaemon,
 *                        string instance
 * 1 connection end:      (nothing more)
 * 2 item subscription:   string subject, int snapshot, int timeout
 * 3 item close:          int originalRequestHandle
 * 4 item publication:    int msgType, int recStatus, string subject, string dataStatus, int groupId, int publisherId,
 *                        buffer data, buffer entitlementData
 * 5 item contribution:   string subject, buffer data
 * 6 data dictionary:     int dictionaryType, int timeout, int dictionarySass3
 * </pre>
 * An int is four bytes, most significant first; a boolean is the int 1 or 0; a string is its length
 * in bytes as an int, then its UTF-8 bytes (null as the empty string); a buffer is its length as an
 * int, then its bytes (the first dataLen bytes of the data; null data as length 0).
 */
public class JMessageConverter {

	public static void serialize(JMessage msg, ByteArraySerializer out) {
		out.writeInt(msg._msgType);
		out.writeInt(msg._connectionHandle);
		out.writeInt(msg._requestHandle);
		out.writeInt(msg._closure);

		switch (msg._msgType) {
		case JMessage.CONNECTION_REQUEST:
			JConnectionRequestMessage conn = (JConnectionRequestMessage)msg;
			out.writeString(conn._service);
			out.writeString(conn._network);
			out.writeString(conn._daemon);
			out.writeInt(conn._useSeparateUpdateSession ? 1 : 0);
			out.writeString(conn._updateService);
			out.writeString(conn._updateNetwork);
			out.writeString(conn._updateDaemon);
			out.writeInt(conn._useSeparatePublishSession ? 1 : 0);
			out.writeString(conn._publishService);
			out.writeString(conn._publishNetwork);
			out.writeString(conn._publishDaemon);
			out.writeString(conn._instance);
			break;
		case JMessage.CONNECTION_TERMINATION_REQUEST:
			break;
		case JMessage.ITEM_SUBSCRIPTION_REQUEST:
			JItemSubscriptionRequestMessage sub = (JItemSubscriptionRequestMessage)msg;
			out.writeString(sub._subject);
			out.writeInt(sub._snapshot ? 1 : 0);
			out.writeInt(sub._timeout);
			break;
		case JMessage.ITEM_CLOSE_REQUEST:
			out.writeInt(((JItemCloseRequestMessage)msg)._originalRequestHandle);
			break;
		case JMessage.ITEM_PUBLICATION_REQUEST:
			JItemPublicationRequestMessage pub = (JItemPublicationRequestMessage)msg;
			out.writeInt(pub._pubMsgType);
			out.writeInt(pub._recStatus);
			out.writeString(pub._subject);
			out.writeString(pub._dataStatusStr);
			out.writeInt(pub._groupId);
			out.writeInt(pub._publisherId);
			out.writeBuffer(pub._data, pub._dataLen);
			out.writeBuffer(pub._entitlementData, pub._entitlementDataLen);
			break;
		case JMessage.ITEM_CONTRIBUTION_REQUEST:
			JItemContributionRequestMessage cont = (JItemContributionRequestMessage)msg;
			out.writeString(cont._subject);
			out.writeBuffer(cont._data, cont._dataLen);
			break;
		case JMessage.DATA_DICTIONARY_REQUEST:
			JDataDictionaryRequestMessage dict = (JDataDictionaryRequestMessage)msg;
			out.writeInt(dict._dictionaryType);
			out.writeInt(dict._timeout);
			out.writeInt(dict._dictionarySass3 ? 1 : 0);
			break;
		}
	}
}
