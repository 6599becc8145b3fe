package com.selnono.sass3j.jni.message;

/**
 * A request to the native Sass3J adapter. Every request carries its type, the handle of the
 * connection it belongs to, the handle the adapter gave it and the closure number under which
 * the callback router finds its callbacks (the same four values that start each callback
 * message). The type of a request is also the code of the NAK that answers it.
 */
public abstract class JMessage {

	public static final int CONNECTION_REQUEST = 0;
	public static final int CONNECTION_TERMINATION_REQUEST = 1;
	public static final int ITEM_SUBSCRIPTION_REQUEST = 2;
	public static final int ITEM_CLOSE_REQUEST = 3;
	public static final int ITEM_PUBLICATION_REQUEST = 4;
	public static final int ITEM_CONTRIBUTION_REQUEST = 5;
	public static final int DATA_DICTIONARY_REQUEST = 6;

	protected int _msgType;
	protected int _connectionHandle = 0;
	protected int _requestHandle = 0;
	protected int _closure = 0;

	protected JMessage(int msgType) {
		_msgType = msgType;
	}

	public void setConnectionHandle(int connectionHandle) {
		_connectionHandle = connectionHandle;
	}

	/** Set by the adapter with the handle the native side gave this request. */
	public void setRequestHandle(int requestHandle) {
		_requestHandle = requestHandle;
	}

	public void setClosure(int closure) {
		_closure = closure;
	}
}
