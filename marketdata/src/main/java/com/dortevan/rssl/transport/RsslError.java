package com.dortevan.rssl.transport;

/** 
 * The rssl error.
 * This is the error structure used/filled out as a result of an error from a Rssl call.
 *
 * Note: channel is the channel of the stream
 *
 */
public class RsslError {
	
	/** The Channel associated with this error. */
	public RsslChannel channel;
	
	/** The Error id. */
	public int errorId;
	
	/** The Sys error. */
	public int sysError;
	
	/** The Error text. */
	public String text;
	
	/**
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
	    // channel prints through its own multi-line toString, so the channel dump appears inside
	    // the error text.
	    return "" + "RsslError" + "\n" +
			   "\tchannel: " + channel + "\n" +
	    	   "\trsslErrorId: " + errorId + "\n" +
	    	   "\tsysError: " + sysError + "\n" +
	    	   "\ttext: " + text;
	}

}
