package com.dortevan.rssl.transport;

/**
 * Plain holder for the values readEx returns besides the buffer. flags tells which of
 * seqNum, FTGroupId, nodeId and hashId were set by the read.
 */
public class RsslReadOutArgs
{
	public int flags;
	public int seqNum;
	public int FTGroupId;
	/** Filled in place by the read. */
	public RsslNodeId nodeId = new RsslNodeId();
	public int hashId;
	public int bytesRead;
}
