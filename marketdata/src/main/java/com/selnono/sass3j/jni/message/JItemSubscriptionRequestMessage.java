package com.selnono.sass3j.jni.message;

/**
 * Subscribes to an item, or asks for a snapshot of it.
 */
public class JItemSubscriptionRequestMessage extends JMessage {

	protected String _subject;
	protected boolean _snapshot;
	protected int _timeout;

	public JItemSubscriptionRequestMessage() {
		super(ITEM_SUBSCRIPTION_REQUEST);
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setSnapshot(boolean snapshot) {
		_snapshot = snapshot;
	}

	/** In seconds. */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}
}
