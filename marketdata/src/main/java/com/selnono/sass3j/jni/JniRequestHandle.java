package com.selnono.sass3j.jni;

/**
 * A request registered with the callback router: its closure number, the client that gets its
 * callbacks, the user's closure, and the handle the native adapter gave the request.
 */
class JniRequestHandle {

	protected int _sequenceNumber;
	protected Object _client;
	protected Object _userClosure;
	protected int _nativeRequestHandle = 0;

	JniRequestHandle(int sequenceNumber, Object client, Object userClosure) {
		_sequenceNumber = sequenceNumber;
		_client = client;
		_userClosure = userClosure;
	}
}
