package com.selnono.sass3j.jni.message;

/**
 * Ends the connection named by the connection handle.
 */
public class JConnectionTerminationRequestMessage extends JMessage {

	public JConnectionTerminationRequestMessage() {
		super(CONNECTION_TERMINATION_REQUEST);
	}
}
