package com.selnono.sass3j.jni.message;

/**
 * Contributes the first dataLen bytes of data to an item.
 */
public class JItemContributionRequestMessage extends JMessage {

	protected String _subject;
	protected byte[] _data;
	protected int _dataLen;

	public JItemContributionRequestMessage() {
		super(ITEM_CONTRIBUTION_REQUEST);
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setData(byte[] data) {
		_data = data;
	}

	public void setDataLen(int dataLen) {
		_dataLen = dataLen;
	}
}
