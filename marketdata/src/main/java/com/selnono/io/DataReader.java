package com.selnono.io;

import java.nio.ByteBuffer;

/**
 * Interface DataReader provides base functionality for reading transport data.
 *
 * <h3>Data types</h3>  Interface provides reading capability for data 
 * types defined by DataInput.
 * 
 * 
 */
public interface DataReader extends DataInputExtension
{

	/**
	 * Indicates array reader {@link ArrayReader}
	 */
	public static final int DATA_ARRAY_READER = 1;

	/**
	 * Indicates buffer reader {@link BufferReader}
	 */
	public static final int DATA_BUFFER_READER = 2;

	/**
	 * Indicates double reader
	 */
	public static final int DATA_DOUBLE_READER = 3;

	/**
	 * Indicates window reader
	 */
	public static final int DATA_WINDOW_READER = 4;
	
	/**
	 * Returns number of bytes remaining in the reader.
	 */
	public int available();

	/**
	 * Marks the current position in this input stream. A subsequent
	 * call to the <code>reset</code> method repositions this stream at the last
	 * marked position so that subsequent reads re-read the same bytes.
	 * 
	 */
	public void mark();

	/**
	 * Reset reader position to marked position.
	 * 
	 */
	public void reset();

	/**
	 * Set the reader position to its beginning.
	 * 
	 */
	public void rewind();

	/**
	 * Returns position relative to beginning of data.
	 */
	public int position();

	/**
	 * Returns limit that a reader can read to.
	 */
	public int limit();

	/**
	 * Set the limit to restrict receiving  contents.
	 *
	 * @param limit the limit for reading
	 */
	public void limit(int limit) throws OutOfBoundsException;

	/**
	 * Set position relative to beginning
	 * 
	 * @param position  the beginning position which we want this reader to read from
	 * @throws OutOfBoundsException if given value is beyond the the number of bytes of data
	 */
	public void position(int position) throws OutOfBoundsException;

	/**
	 * Returns the next byte from the buffer. Position is not changed as 
	 * a result of this peek.
	 * 
	 * @throws OutOfBoundsException if buffer is empty
	 *
	 * @return next byte in the buffer a byte data
	 */
	public byte peek() throws OutOfBoundsException;

	/**
	 * Set bytes to read from
	 * 
	 * @param data byte array data
	 * @param index starting index of the data
	 * @param length total data length
	 * @throws OutOfBoundsException if index is not between 0 and data length
	 * or length exceed bound of data
	 */
	public void setData(byte[] data, int index, int length)
			throws OutOfBoundsException;

	/**
	 * Set the buffer to read from
	 * 
	 * @param data buffer data
	 */
	public void setData(ByteBuffer data);

	/**
	 * Copies the remaining bytes of the reader into itself
	 * 
	 * @param reader
	 *            the source of the bytes to copy
	 * @param length
	 *            number of bytes to copy
	 */
	public void setData(DataReader reader, int length);

	/**
	 * returns the data of the buffer
	 * @return byte data as byte array
	 */
	public byte[] getData();
	
	/**
	 * Returns the byte buffer of this reader
	 * @return byte buffer
	 */
	public ByteBuffer getBuffer();

	/**
	 * Read  RWF two bytes or one byte size
	 * @param twoBytes true size types are two bytes
	 * @return short size value
	 * @throws OutOfBoundsException if remaining data is less than 1
	 */
	public short readSize(boolean twoBytes) throws OutOfBoundsException;
	
	/**
	 * Copies the bytes to the specified array writer 
	 * 
	 * @param offset 
	 * @param length
	 * @param destination
	 * @throws OutOfBoundsException
	 */
	public void copyTo(ArrayWriter destination, int offset, int length) throws OutOfBoundsException;
	
	/**
	 * Copies the bytes to the specified buffer writer 
	 * 
	 * @param offset 
	 * @param length
	 * @param destination
	 * @throws OutOfBoundsException
	 */
	public void copyTo(BufferWriter destination, int offset, int length) throws OutOfBoundsException;

	/**
	 * Returns the type of data is being used in the implementation
	 * 
	 * @return : either one of 
	 * <ul>
	 * 	<li>DATA_ARRAY_READER</li>
	 * 	<li>DATA_BUFFER_READER</li>
	 * 	<li>DATA_DOUBLE_READER</li>
	 * 	<li>DATA_WINDOW_READER</li>
	 * </ul>
	 */
	public int getDataReaderType();

	/**
	 * @return major version of buffer is associated
	 */
	public byte getMajorVersion();

	/**
	 * @return minor version of buffer is associated
	 */
	public byte getMinorVersion();

	/**
	 * Sets byte array data to reader
	 * @param data
	 */
	public void setByteArrayData(byte[] data);
	
	/**
	 * Clears byte array
	 */
	public void clearByteArray();

	/**
	 * Sets the major and minor versions associated with this reader
	 * @param majorVer the major version to set
	 * @param minorVer the minor version to set
	 */
	public void setAssociatedMetaInfo(byte majorVer, byte minorVer);

}
