/*
 * Plain mutable holder of three int fields: flags and two written-byte counts.
 */
package com.dortevan.rssl.transport;

public class RsslWriteOutArgs
{
	public int flags;
	public int bytesWritten;
	public int uncompressedBytesWritten;
}
