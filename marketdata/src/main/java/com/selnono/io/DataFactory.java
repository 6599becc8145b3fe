package com.selnono.io;

import com.selnono.common.RwfDataConstants;

import java.nio.ByteBuffer;

/**
 * DataFactory is a factory  class used to  obtain data
 * implementation instances  of Reader  and Writer using
 * factory methods.
 * 
 * A java application can create reader and writer using
 * this factory.
 * 
 * Major version 14 with minor version 0 or 1 selects wire format V1.
 * Any other version selects wire format V2; a version that does not match
 * the current V2 version replaces it.
 */

public final class DataFactory
{
	private DataFactory() {}

	/**
	 * Create default writer that matches default version of data used by RWF
	 * 
	 * @return default array writer with RWF major, minor versions
	 */
	public static ArrayWriter createDefaultArrayWriter()
	{
		return createDataArrayWriter(RwfDataConstants.DEFAULT_MAJOR_VERSION, RwfDataConstants.DEFAULT_MINOR_VERSION);
	}

	/**
	 * create default reader that matches default version of data used by RWF
	 * 
	 * @return default array reader with RWF major, minor versions
	 */
	public static ArrayReader createDefaultArrayReader()
	{
		return createDataArrayReader(RwfDataConstants.DEFAULT_MAJOR_VERSION, RwfDataConstants.DEFAULT_MINOR_VERSION);
	}

	/**
	 * Create an array based writer with the default RWF versions
	 *
	 * @param initialCapacity initial array capacity
	 * @return an array based writer
	 */
	public static ArrayWriter createArrayWriter(int initialCapacity)
	{
		return createDataArrayWriter(initialCapacity, RwfDataConstants.DEFAULT_MAJOR_VERSION,
				RwfDataConstants.DEFAULT_MINOR_VERSION);
	}

	/**
	 * Create a default buffer based array writer
	 * @return a default buffer based writer
	 */
	public static BufferWriter createDefaultBufferWriter()
	{
		return createDataBufferWriter(RwfDataConstants.DEFAULT_MAJOR_VERSION, RwfDataConstants.DEFAULT_MINOR_VERSION);
	}

	/**
	 * Create a default buffer based reader 
	 * @return a default buffer based reader 
	 */
	public static BufferReader createDefaultBufferReader()
	{
		return createDataBufferReader(RwfDataConstants.DEFAULT_MAJOR_VERSION, RwfDataConstants.DEFAULT_MINOR_VERSION);
	}

	
	/**
	 * Create an array based writer
	 *
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return an array based writer
	 */
	public static ArrayWriter createDataArrayWriter(byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataArrayWriterWireFormatV1(majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataArrayWriterWireFormatV2(majorVersion,minorVersion);
		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataArrayWriterWireFormatV2(majorVersion,minorVersion);
	}

	/**
	 * Create an array based writer
	 *
	 * @param initialCapacity initial array capacity
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return an array based writer
	 */
	public static ArrayWriter createDataArrayWriter(int initialCapacity, byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataArrayWriterWireFormatV1(initialCapacity);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataArrayWriterWireFormatV2(initialCapacity);
		
		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataArrayWriterWireFormatV2(initialCapacity);
	}

	/**
	 * Create an array based writer
	 * @param data initial array of bytes to which this writer will append to.
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return an array based writer
	 */
	public static ArrayWriter createDataArrayWriter(byte [] data, byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataArrayWriterWireFormatV1(data,majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataArrayWriterWireFormatV2(data,majorVersion,minorVersion);

		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataArrayWriterWireFormatV2(data,majorVersion,minorVersion);
	}

	/**
	 * Create an array based reader
	 * 
	 * @param data bytes to be used as array
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return array based reader
	 */
	public static ArrayReader createDataArrayReader(byte[] data, byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataArrayReaderWireFormatV1(data,majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataArrayReaderWireFormatV2(data,majorVersion,minorVersion);

		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataArrayReaderWireFormatV2(data,majorVersion,minorVersion);
	}

	/**
	 * Create an array based reader using no array to initialize.
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return RWF array based reader
	 */
	public static ArrayReader createDataArrayReader(byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataArrayReaderWireFormatV1(majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataArrayReaderWireFormatV2(majorVersion,minorVersion);

		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataArrayReaderWireFormatV2(majorVersion,minorVersion);
	}

	/**
	 * Create a buffered writer.
	 * 
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return BufferWriter instance
	 */
	public static BufferWriter createDataBufferWriter(byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataBufferWriterWireFormatV1(majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataBufferWriterWireFormatV2(majorVersion,minorVersion);
		
		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataBufferWriterWireFormatV2(majorVersion,minorVersion);
	}

	/**
	 * Create a buffered writer.
	 * @param buffer writer's to append to.
	 * 
	 * @param majorVersion RWF major version
	 * @param minorVersion RWF minor version
	 * @return BufferWriter instance
	 */
	public static BufferWriter createDataBufferWriter(ByteBuffer buffer, byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataBufferWriterWireFormatV1(buffer,majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataBufferWriterWireFormatV2(buffer,majorVersion,minorVersion);

		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataBufferWriterWireFormatV2(buffer,majorVersion,minorVersion);
	}

	/**
	 * Create buffered reader with data
	 * @param majorVersion RWF major version used to initialize array and write
	 * @param minorVersion RWF minor version used to initialize array and write to
	 * @return RWF buffered reader
	 */
	public static BufferReader createDataBufferReader(byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataBufferReaderWireFormatV1(majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataBufferReaderWireFormatV2(majorVersion,minorVersion);

		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataBufferReaderWireFormatV2(majorVersion,minorVersion);
	}
	
	/**
	 * Create buffered reader with data
	 * @param buffer byte array data
	 * @param majorVersion RWF major version used to initialize array and write
	 * @param minorVersion RWF minor version used to initialize array and write to
	 * @return RWF buffered reader
	 */
	public static BufferReader createDataBufferReader(ByteBuffer buffer,
			byte majorVersion, byte minorVersion)
	{
		if (majorVersion == 14 && 
			(minorVersion == 1 ||
			 minorVersion == 0)) 
			return new DataBufferReaderWireFormatV1(buffer,majorVersion,minorVersion);
		else if (majorVersion == RwfDataConstants.MAJOR_VERSION_2 && 
			 minorVersion == RwfDataConstants.MINOR_VERSION_2) 
			return new DataBufferReaderWireFormatV2(buffer,majorVersion,minorVersion);
		
		RwfDataConstants.MAJOR_VERSION_2 = majorVersion;
		RwfDataConstants.MINOR_VERSION_2 = minorVersion;

		return new DataBufferReaderWireFormatV2(buffer,majorVersion,minorVersion);
	}

	/**
	 * Creates a  data reader that contains data from current reader's
	 * position to its limit.
	 * 
	 * Note:
	 * The reader position will remain at the current position.
	 * 
	 * @param reader
	 * @return A copy of the current reader remaining data as an array based
	 *         DataReader, or null if the copy cannot be set.
	 */
	public static DataReader createCopyOfRemaining(DataReader reader)
	{
		byte[] lbyte = new byte[reader.available()];
		int initial_position = reader.position();
		
		try
		{
			reader.readFully(lbyte);
			reader.position(initial_position); //set reader back to its initial position
		}
		catch (OutOfBoundsException e)
		{
			/*
			 * Ignored: the array is sized by reader.available().
			 */
		}
		
		ArrayReader aReader = DataFactory.createDataArrayReader(
				reader.getMajorVersion(), reader.getMinorVersion());
		
		try
		{
			aReader.setData(lbyte);
		}
		catch (OutOfBoundsException e)
		{
			return null;
		}
		
		DataArrayReader createDataReader = new DataArrayReader(false);
		createDataReader.setReader(aReader);
		
		return createDataReader;
	}

	/**
	 * Copies the remaining bytes in the reader to an byte array.
	 * 
	 * Note:
	 * The reader position will remain at the current position.
	 * 
	 * @param reader
	 * @param destination array receiving the remaining bytes
	 */
	public static void createCopyOfRemaining(DataReader reader, byte[] destination)
	{
		int initial_position = reader.position();
		
		try
		{
			reader.readFully(destination, reader.available());
			reader.position(initial_position); //set reader back to its initial position
		}
		catch (OutOfBoundsException e)
		{
			/*
			 * Ignored: the read length is reader.available().
			 */
		}
	}
}
