package com.selnono.io;

import java.io.DataOutput;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * DataOutputExtension interface is DataOutput's extension providing further
 * writing capability of several data types.
 * 
 */
public interface DataOutputExtension extends DataOutput
{
	/**
	 * Write the least significant byte in an int to the data.
	 */
	public void write(int val);

	/**
	 * Write the contents of array to this writer.
	 */
	public void write(byte[] data);

	/**
	 * Write the first len elements in array of bytes starting from offset to this writer.
	 * 
	 * @param length number of bytes to write
	 * @param offset starting point for data to write 
	 */
	public void write(byte[] data, int offset, int length);

	/**
	 * Write the boolean value as a single byte to the writer
	 */
	public void writeBoolean(boolean val);

	/**
	 * Write the least significant 8 bits in an int to this writer.
	 */
	public void writeByte(int val);

	/**
	 * Write the least significant 8 bits in an int to this writer.
	 * 
	 * <p> May write values in range (127,255) unlike {@link #writeByte(int)}
	 */
	public void writeUByte(int val);

	/**
	 * Write two bytes to this writer.
	 */
	public void writeShort(int val);

	/**
	 * Write two bytes to this writer.
	 * <p> May write values in range (32767,65536) unlike {@link #writeShort(int)}
	 */
	public void writeUShort(int val);

	/**
	 * Write two bytes to the writer.
	 */
	public void writeChar(int val);

	/**
	 * Write four bytes to the writer.
	 */
	public void writeInt(int val);

	/**
	 * Write four bytes to this writer.
	 */
	public void writeUInt(long val);

	/**
	 * Write eight bytes to this writer.
	 */
	public void writeLong(long val);

	/**
	 * Write eight bytes to this writer.
	 *
	 */
	public void writeULong(long val);

	/**
	 * Write bytes equivalent to BigInteger param. 
	 */
	public void writeBigInteger(BigInteger val);

	/**
	 * Write four bytes to this writer.
	 *
	 */
	public void writeFloat(float val);

	/**
	 * Write eight bytes to this writer.
	 */
	public void writeDouble(double val);

	/**
	 * Write the ASCII chars in the string to this writer.
	 * 
	 */
	public void writeBytes(String str);

	/**
	 * Write the ASCII chars after decoding the <code>str</code> with <code>charsetName</code>
	 * @param str  The string to write
	 * @param charsetName  The name of the charset with which sequence of 
	 *                     <code>str</code> is decoded
	 * @throws UnsupportedEncodingException  if charset not supported
	 */
	public void writeBytes(String str, String charsetName) 
		throws UnsupportedEncodingException;

	/**
	 * Write the characters in the string as chars. 
	 * 
	 * @param str
	 */
	public void writeChars(String str);

	/**
	 * Write an unsigned integer using optimized binary format.
	 * 
	 * <p><b>Size semantics</b></p>
	 * 
	 * <p>
	 * Values from 0 to 253 are encoded by a single size byte equal to the
	 * value.
	 * </p>
	 * 
	 * <p>
	 * Values from 254 to 65535 are encoded by a 3-byte structure with the first
	 * byte encoding the value 254 and the following two bytes containing the
	 * value.
	 * </p>
	 * 
	 * <p>
	 * Larger values are encoded by a 5-byte structure with
	 * the first byte encoding the value 255 and the following four bytes
	 * containing the value.
	 * </p>
	 * 
	 * @param val the unsigned int to be written using optimized binary format
	 */
	public void writeUInt32ob(long val);

	/**
	 * Write an unsigned short using optimized binary format.
	 * @param val the unsigned short to be written
	 */
	public void writeUShort16ob(int val);

	/**
	 * Write an unsigned value as 1 byte if &lt;= 127, 2 bytes otherwise, in right bit order.
	 * @param val the unsigned value to be written
	 */
	public void writeUShort15rb(short val);

	/**
	 * Write an unsigned int as from 1 to 4 bytes. 
	 * 
	 * @param val the unsigned int to be written
	 */
	public void writeUInt30rb(int val) throws InvalidDataException;

	/**
	 * Write an unsigned short length-sensitive (ls) data format.
	 * A size byte is written first followed by the value.
	 * @param val the unsigned int to be written
	 * @param write true write length value
	 * @throws InvalidDataException if val cannot be written
	 */
	public void writeUInt16ls(int val, boolean write)
			throws InvalidDataException;

	/**
	 * Write a signed int length-sensitive (ls) data format.
	 * @param val the int to be written
	 * @param write to write the size or not
	 */
	public void writeInt32ls(int val, boolean write);

	/**
	 * Write an unsigned int length-sensitive (ls) data format.
	 * @param writeLength true write length
	 * @param val the unsigned int to be written in the lowest 4 bytes of the long.
	 */
	public void writeUInt32ls(long val, boolean writeLength)
			throws InvalidDataException;

	/**
	 * Write a signed long using length-sensitive (ls) data format.
	 * @param writeLength true write length
	 * @param val the value to be written
	 */
	public void writeLong64ls(long val, boolean writeLength);
	
	/**
	 * Write a signed long using length-sensitive (ls) data format.
	 * 
	 * <p> Value is written by 2 bytes at a time in larger size from the lower bytes.
	 * @param writeLength true write length
	 * @param val the value to be written
	 */
	public void writeLong64lsBy2(long val, boolean writeLength);


	/**
	 * Write an unsigned long using length-sensitive (ls) data format.
	 * @param val the unsigned long to be written
	 */
	public void writeULong64ls(long val, boolean write);

	/**
	 * Write an BigInteger using ls data format.
	 * @param val the BigInteger to be written
	 */
	public void writeBigIntegerls(BigInteger val, boolean write);

	/**
	 * Transfer length number of data from buffer to data array. Length bytes starting from offset
	 * in the buffer are transfered. 
	 * 
	 * @param buffer data to read
	 * @param offset start offset in buffer reader from which data is to read
	 * @param length number of bytes to transfer
	 */
	public void write(DataReader buffer, int offset, int length);
}
