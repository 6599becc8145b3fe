package com.dortevan.rssl.transport;

/**
 * Return value of read: greater than 0 when more data is waiting, 0 when all was read, and a
 * negative RsslTransportReturnCodes value otherwise.
 */
public class RsslReadReturnValue
{
	public int readRet;
}
