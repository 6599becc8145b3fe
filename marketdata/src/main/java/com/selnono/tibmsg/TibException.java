package com.selnono.tibmsg;

/**
 * Thrown by the TibMsg calls that fail. error holds the status code (the values TibMsg.ErrorMsg
 * describes) and info the name of what failed, such as a field or a file.
 */
public class TibException extends Exception
{
    public int error;
    public String info;

    public TibException(String message, int error, String info)
    {
	super(message);
	this.error = error;
	this.info = info;
    }
}
