package com.selnono.tibmsg;

/**
 * Receives the configuration parser's messages. This default one writes errors to
 * Tib.errWriter and drops the information messages (0 file opened, 1 file closed); a subclass
 * can do otherwise.
 */
public class TibCfileReporter
{
    public void Error(int code, String message, String fileName, int fileLine)
    {
	Tib.errWriter.println(fileName + ":" + fileLine + ": " + message);
    }

    public void Info(int code, String fileName, String fullName)
    {
    }
}
