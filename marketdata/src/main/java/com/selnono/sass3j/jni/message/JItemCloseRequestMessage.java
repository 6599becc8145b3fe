package com.selnono.sass3j.jni.message;

/**
 * Closes the item subscription that the adapter gave the original request handle.
 */
public class JItemCloseRequestMessage extends JMessage {

	protected int _originalRequestHandle;

	public JItemCloseRequestMessage() {
		super(ITEM_CLOSE_REQUEST);
	}

	public void setOriginalRequestHandle(int originalRequestHandle) {
		_originalRequestHandle = originalRequestHandle;
	}
}
