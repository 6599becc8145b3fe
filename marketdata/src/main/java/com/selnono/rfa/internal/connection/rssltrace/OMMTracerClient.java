/*
 * Callbacks for emitting a decoded OMM message piece by piece: start and end pairs for the
 * message, header, data formats, entries, key data and data body, and typed property calls that
 * each carry a display name and an int key. Error reporting, raw trace output and indentation
 * control complete the set.
 */
package com.selnono.rfa.internal.connection.rssltrace;

import java.util.Calendar;

public interface OMMTracerClient
{
    public void processStartOfMessage(int messageType, int modelType, int indicationFlags);
    
    public void processMessageExtendedHeader(String hexData);
    
	/** Process the end of OMM message. */
	public void processEndOfMessage();
	public void processEndOfMessage(String msg);

	public void processEndOfHeader();

	public void processMessageHeaderProperty(String key, int intKey, String value, long flag);
	
	public void processMessageHeaderProperty(String key, int intKey, long value);
	public void processMessageHeaderProperty(String key, int intKey, String value);

    public void processPropertyLong(String key, int intKey, long value);
	public void processPropertyString(String key, int intKey, String value);
    public void processPropertyDouble(String key, int intKey, double value);
	/**
	 * Permissions are passed as raw bytes, with their own name and key.
	 */
	public void processPropertyPermission(String permKey, int permIntKey, byte[] permValue);
	public void processPropertyStringAndLong(String key, int intKey, String value, long flag);
	/**
	 * A real value arrives as display text plus its mantissa and exponent, so an implementer need
	 * not parse the text to get the number.
	 */
	public void processPropertyStringAndReal(String key, int intKey, String value,
											              long mantissa, byte exponent);
	public void processPropertyStringAndCalendar(String key, int intKey, String value,
													         Calendar c);

	public void processStartOfDataformat(String opaqueName, boolean isList, int modelType);
	public void processEndOfDataformat(String opaqueName);
	public void processStartOfEntry(String actionStr, int action);
	public void processEndOfEntry(String fieldName);
    public void processEndOfEntry();
	public void processKeyData();
    public void processEndOfKeyData(String str);
    public void processEndOfKeyData();
	public void processStartOfDataBody();
	public void processEndOfDataBody();
	public void processError(String errStr);
	public void trace(String s);
	public void trace(int i);
	public void increaseIndent();
	public void decreaseIndent();

	public void start();
	public void complete();
}
