/*
 * Plain mutable holder of three int fields: flags, seqNum and hashId.
 */
package com.dortevan.rssl.transport;

public class RsslWriteInArgs
{
	public int flags;
	public int seqNum;
	public int hashId;
}
