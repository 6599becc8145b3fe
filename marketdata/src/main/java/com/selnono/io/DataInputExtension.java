package com.selnono.io;

import java.io.DataInput;
import java.math.BigInteger;

/**
 * DataInputExtension interface is DataInputput's extension providing further
 * reading capability of several  data types.  The interface also  provide a 
 * method that returns data array contained by the reader.
 * 
 */
public interface DataInputExtension extends DataInput
{

	/**
	 * Fill the byte array with the given number of bytes read.
	 * 
	 * @param data  byte array to update
	 * @param index number of bytes to read
	 * 
	 * @throws OutOfBoundsException if number of bytes remaining to read are less than
	 * requested.
	 */
	public void readFully(byte[] data, int index) throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public void readFully(byte[] data) throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public void readFully(byte[] data, int offset, int length)
			throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public int skipBytes(int n) throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public boolean readBoolean() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public byte readByte() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public int readUnsignedByte() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public short readShort() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public int readUnsignedShort() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public char readChar() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public int readInt() throws OutOfBoundsException;

	/**
	 * Return a value of type <code>long</code> not <code>int</code>.
	 * 
	 * @throws OutOfBoundsException if insufficient data remaining
	 */
	public long readUnsignedInt() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public long readLong() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public float readFloat() throws OutOfBoundsException;

	/**
	 * {@inheritDoc}
	 */
	public double readDouble() throws OutOfBoundsException;

	/**
	 * Reads the given number of bytes into a new array.
	 */
	public byte[] readByteArray(int length) throws OutOfBoundsException;

	/**
	 * Reads a one or two byte size followed by that many bytes.
	 */
	public byte[] readByteArray(boolean twoByteSize) throws OutOfBoundsException;

	/**
	 * Reads a one or two byte size followed by a string of that length.
	 */
	public String readString(boolean twoByteSize) throws OutOfBoundsException;

	/**
	 * Reads a string of the given length.
	 */
	public String readString(int length) throws OutOfBoundsException;

	/**
	 * Reads an unsigned long.
	 */
	public long readULong() throws OutOfBoundsException;

	/**
	 * Reads a BigInteger.
	 */
	public BigInteger readBigInteger() throws OutOfBoundsException;

	/**
	 * Reads an unsigned int in optimized binary format.
	 */
	public long readUInt32ob() throws OutOfBoundsException;

	/**
	 * Reads an unsigned short in optimized binary format.
	 */
	public int readUShort16ob() throws OutOfBoundsException;

	/**
	 * Reads an unsigned 15 bit value in right bit order.
	 */
	public short readUShort15rb() throws OutOfBoundsException;

	/**
	 * Reads an unsigned 30 bit value in right bit order.
	 */
	public int readUInt30rb() throws OutOfBoundsException;

	/**
	 * Reads data represented in ls(length sensitive) data.
	 * Reads the size and data which follows it as int data type.
	 * @return int data read according to ls
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public int readUInt16ls() throws OutOfBoundsException,
			InvalidDataException;

	/**
	 * Read ls encoded data of the given length.
	 * 
	 * @param length number of bytes holding the value
	 * @return int value read
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public int readUInt16ls(int length) throws OutOfBoundsException,
			InvalidDataException;

	/**
	 * Reads data represented in ls(length sensitive) data.
	 * Reads the size and data which follows it as int data type.
	 * @return int data read according to ls
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public int readInt32ls() throws OutOfBoundsException,
			InvalidDataException;

	/**
	 * Reads data represented in ls(length sensitive) data.
	 * Reads the size and data which follows it as long data type.
	 * @return long data read according to ls
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public long readUInt32ls() throws OutOfBoundsException,
			InvalidDataException;

	/**
	 * Reads data represented in ls(length sensitive) data.
	 * Reads the size and data which follows it as long data type.
	 * @return long data read according to ls
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public long readLong64ls() throws OutOfBoundsException,
			InvalidDataException;

	/**
	 * Reads data represented in ls(length sensitive) data.
	 * Reads the size and data which follows it as long data type.
	 * @return long data read according to ls
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public long readULong64ls() throws OutOfBoundsException,
			InvalidDataException;

	/**
	 * Reads data represented in ls(length sensitive) data.
	 * Reads the size and data which follows it as BigInteger data type.
	 * @return BigInteger data read according to ls
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public BigInteger readBigIntegerls()
			throws OutOfBoundsException, InvalidDataException;

	/**
	 * Read ls encoded data  reps up to a certain length. 
	 * Length indicate how many bytes up to which decoded. 
	 * 
	 * @param length max number of ls encode
	 * @return int value read
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public int readInt32ls( int length)
			throws OutOfBoundsException, InvalidDataException;

	/**
	 * Read ls encoded data  reps up to a certain length. 
	 * Length indicate how many bytes up to which decoded. 
	 * 
	 * @param length max number of ls encode
	 * @return long unsigned int value read
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public long readUInt32ls
			(int length)
				throws OutOfBoundsException, InvalidDataException;

	/**
	 * Read ls encoded data  reps up to a certain length. 
	 * Length indicate how many bytes up to which decoded. 
	 * 
	 * @param length max number of ls encode
	 * @return long value read
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public long readLong64ls
			(int length)
				throws OutOfBoundsException, InvalidDataException;

	/**
	 * Read ls encoded data  reps up to a certain length. 
	 * Length indicate how many bytes up to which decoded. 
	 * 
	 * @param length max number of ls encode
	 * @return long unsigned long value read
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public long readULong64ls(
		int length)
			throws OutOfBoundsException, InvalidDataException;

	/**
	 * Read ls encoded data  reps up to a certain length. 
	 * Length indicate how many bytes up to which decoded. 
	 * 
	 * @param length max number of ls encode
	 * @return BigInteger value read
	 * @throws OutOfBoundsException if insufficiant data remaining
	 * @throws InvalidDataException if format of data is incorrect
	 */
	public BigInteger readBigIntegerls(
		int length)
			throws OutOfBoundsException, InvalidDataException;

	/**
	 * Returns the byte array backing the data reader.
	 * Careful must be taken to use this array since
	 * this is a direct array rather than a copy.
	 * @return byte array data
	 */
	public byte[] getReferenceToByteArrayData();
}
