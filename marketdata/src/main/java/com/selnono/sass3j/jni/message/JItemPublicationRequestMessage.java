package com.selnono.sass3j.jni.message;

/**
 * Publishes the first dataLen bytes of data to an item, with its entitlement data.
 */
public class JItemPublicationRequestMessage extends JMessage {

	protected int _pubMsgType;
	protected int _recStatus;
	protected String _subject;
	protected String _dataStatusStr;
	protected int _groupId;
	protected int _publisherId;
	protected byte[] _data;
	protected int _dataLen;
	protected byte[] _entitlementData;
	protected int _entitlementDataLen;

	public JItemPublicationRequestMessage() {
		super(ITEM_PUBLICATION_REQUEST);
	}

	/** The type of the published message (not the type of this request). */
	public void setMsgType(int msgType) {
		_pubMsgType = msgType;
	}

	public void setRecStatus(int recStatus) {
		_recStatus = recStatus;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setDataStatusStr(String dataStatusStr) {
		_dataStatusStr = dataStatusStr;
	}

	public void setGroupId(int groupId) {
		_groupId = groupId;
	}

	public void setPublisherId(int publisherId) {
		_publisherId = publisherId;
	}

	public void setData(byte[] data) {
		_data = data;
	}

	public void setDataLen(int dataLen) {
		_dataLen = dataLen;
	}

	public void setEntitlementData(byte[] entitlementData) {
		_entitlementData = entitlementData;
	}

	public void setEntitlementDataLen(int entitlementDataLen) {
		_entitlementDataLen = entitlementDataLen;
	}
}
