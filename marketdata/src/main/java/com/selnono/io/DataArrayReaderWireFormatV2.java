package com.selnono.io;

/**
 * Array reader for wire format V2, which encodes every value as V1 does; only the version it
 * reports differs.
 */
public class DataArrayReaderWireFormatV2 extends DataArrayReaderWireFormatV1
{
	public DataArrayReaderWireFormatV2(byte majorVersion, byte minorVersion)
	{
		super(majorVersion, minorVersion);
	}

	public DataArrayReaderWireFormatV2(byte[] data, byte majorVersion, byte minorVersion)
	{
		super(data, majorVersion, minorVersion);
	}
}
