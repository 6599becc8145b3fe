package com.selnono.io;

import java.nio.ByteBuffer;

/**
 * BufferWriter for wire format V1 (RWF 14.0 and 14.1). The values are encoded as in V2, so only
 * the version it reports differs.
 */
public class DataBufferWriterWireFormatV1 extends DataBufferWriterWireFormatV2
{
	public DataBufferWriterWireFormatV1(byte majorVersion, byte minorVersion)
	{
		super(majorVersion, minorVersion);
	}

	/**
	 * Copies the written contents of buf, as DataBufferWriterWireFormatV2(ByteBuffer) does.
	 */
	public DataBufferWriterWireFormatV1(ByteBuffer buf, byte majorVersion, byte minorVersion)
	{
		super(buf, majorVersion, minorVersion);
	}
}
