/*
 * Supplies shared reading logic for data readers. It checks that enough bytes remain and decodes
 * sized, length-sensitive (ls), optimized binary (ob) and right-bit-order (rb) encodings, all
 * built on primitive reads such as readByte, readShort, readInt, readLong, readFully and skipBytes
 * that concrete subclasses implement. Each no-argument ls method reads one unsigned size byte and
 * passes it to the matching length-taking method, which picks a decoding by byte count. The data
 * setters do nothing and the getters return null here, so a subclass must override them to hold
 * any data.
 */
package com.selnono.io;

import java.io.Writer;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Base to implementations of data readers. 
 * 
 */
public abstract class DataReaderImpl implements DataReader
{
	/**
	 * Check that data contains indicated length
	 * @throws OutOfBoundsException if less bytes present
	 */
	protected void checkAvailable(int length) throws OutOfBoundsException
	{
		final int avail = this.available();

		// Exactly enough bytes passes; for example, avail 3 with length 4 throws, and the message
		// carries both numbers.
		if (avail < length)
		{
			throw new OutOfBoundsException(
					IOMessageKey.INSUFFICIENT_LENGTH.format(
							length,
							avail));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double readDouble() throws OutOfBoundsException
	{
		// The eight bytes are read as a long and their bits reinterpreted, so byte order follows
		// readLong.
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * {@inheritDoc}
	 */
	public float readFloat() throws OutOfBoundsException
	{
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * {@inheritDoc}
	 */
	public short readSize( boolean twoBytes) throws OutOfBoundsException
	{
		if(twoBytes) 
		{
			return readShort();
		}
		else //one byte
		{
			// The one-byte size is widened without sign, so 0xFF gives 255 rather than -1.
			return (short) readUnsignedByte();
		}
	}
	
	/**
	 *  {@inheritDoc}
	 */
	public String readString(boolean twoBytes) throws OutOfBoundsException
	{
		// The size prefix is consumed first, then exactly that many bytes are handed to
		// readString(int).
		short size = readSize(twoBytes);
		return readString(size);
	}
	
	/**
	 *  {@inheritDoc}
	 */
	public void readFully(byte[] out) throws OutOfBoundsException
	{
		this.readFully(out, out.length);
	}

	/**
	 *  {@inheritDoc}
	 */
	public void readFully(byte[] out, int length) throws OutOfBoundsException
	{
		// Fills from index 0, so a length greater than out.length cannot fit the array.
		this.readFully(out, 0, length);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean readBoolean() throws OutOfBoundsException
	{
		return (readUnsignedByte() != 0);
	}

	/**
	 * Unsupported  operation
	 */
	public String readLine()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public char readChar() throws OutOfBoundsException
	{
		// The first byte is the high half and the second the low half; for example, 0x00,0x41
		// gives 'A'.
		return (char)((readByte() << 8) + (readUnsignedByte() << 0));
	}

	/**
	 *  {@inheritDoc}
	 */
	public byte[] readByteArray(int length) throws OutOfBoundsException
	{
		byte [] data = new byte[length];
		readFully(data,length);
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] readByteArray(boolean twoBytes) throws OutOfBoundsException
	{
		return readByteArray(readSize(twoBytes));
	}

	/**
	 * Writes a hex dump of the data; does nothing in this base class.
	 */
	public void toHexDump(Writer writer)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public int readInt32ls()
			throws OutOfBoundsException, InvalidDataException
	{
		// The ls form is one unsigned count byte followed by that many value bytes; a count of 0
		// consumes nothing more and yields 0.
		int len = readUnsignedByte();
		return readInt32ls(len);
	}

	/**
	 * {@inheritDoc}
	 */
	public long readUInt32ls()
			throws OutOfBoundsException, InvalidDataException
	{
		int len = readUnsignedByte();
		return readUInt32ls(len);
	}

	/**
	 * {@inheritDoc}
	 */
	public long readLong64ls()
			throws OutOfBoundsException, InvalidDataException
	{
		int len = readUnsignedByte();
		return readLong64ls(len);
	}

	/**
	 * {@inheritDoc}
	 */
	public long readULong64ls()
			throws OutOfBoundsException, InvalidDataException
	{
		int len = readUnsignedByte();
		return readULong64ls(len);
	}
	
	/**
	 * Reads a size byte followed by a signed value of up to two bytes.
	 */
	public int readInt16ls() 
			throws OutOfBoundsException, InvalidDataException
	{
		try
		{
			int len = readUnsignedByte();
			switch(len)
			{
				case 0: return 0;
				case 1: return readByte(); 
				case 2: return readShort();
				default:
					throw new InvalidDataException(
							IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(2,len));
				
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// Any ArrayIndexOutOfBoundsException from the primitive reads is reported as
			// OutOfBoundsException, so callers see one failure type.
			throw new OutOfBoundsException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int readUInt16ls()
			throws OutOfBoundsException, InvalidDataException
	{
		int len = readUnsignedByte();
		return readUInt16ls(len);
	}

	/**
	 * {@inheritDoc}
	 */
	public int readUInt16ls(int length) throws OutOfBoundsException
	{
		// Only lengths 0 to 2 are valid; the value is read unsigned, so 0xFF,0xFF gives 65535.
		switch(length)
		{
			case 0: return 0;
			case 1: return readUnsignedByte(); 
			case 2: return readUnsignedShort();
			default:
				throw new InvalidDataException(
						IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(2,length));
			
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int readInt32ls(
		int length)
			throws OutOfBoundsException, InvalidDataException
	{
		switch(length)
		{
			case 0: return 0;
			case 1: return readByte(); 
			case 2: return readShort();
			// The signed high byte carries the sign across all 32 bits; for example,
			// 0xFF,0x00,0x01 gives (-1 << 16) | 1 = -65535.
			case 3: return readByte() << 16 | readUnsignedShort();
			case 4: return readInt();
			default:
				throw new InvalidDataException(
						IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(4,length));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public long readUInt32ls(
		int length)
			throws OutOfBoundsException, InvalidDataException
	{
		switch(length)
		{
			case 0: return 0;
			case 1: return readUnsignedByte(); 
			case 2: return readUnsignedShort();
			// Unlike the signed form, every part is unsigned; for example, 0x01,0x00,0x02 gives
			// 65536 + 2 = 65538.
			case 3: return (readUnsignedByte() << 16) + (readUnsignedShort());
			case 4: return readUnsignedInt();
			default:
				throw new InvalidDataException(
						IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(4,length));
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	public int readUShort16ob() throws OutOfBoundsException
	{
		int len1 = readUnsignedByte();
		// A first byte of 0xFE means two value bytes follow, and any other byte is the value
		// itself; for example, 0x05 gives 5, and 0xFE,0x01,0x00 gives 256.
		if(len1 == 0xFE)
		{
			return readUnsignedShort();
		}
		return len1;
	}

	/**
	 * {@inheritDoc}
	 */
	public long readUInt32ob() throws OutOfBoundsException
	{
		int len1 = readUnsignedByte();
		// 0xFF adds a four-byte form; for example, 0xFF,0x00,0x01,0x00,0x00 gives 65536.
		if(len1 == 0xFE)
		{
			return readUnsignedShort();
		}
		else if(len1 == 0xFF )
		{
			return readUnsignedInt();
		}
		return len1;
	}
	

	/**
	 * {@inheritDoc}
	 */
	public short readUShort15rb() throws OutOfBoundsException
	{
		int len1 = readUnsignedByte();
		// A set high bit means a second byte follows and the first byte's low 7 bits are the high
		// part; for example, 0x81,0x02 gives (1 << 8) + 2 = 258.
		if((len1 & 0x80) != 0)
		{
			return (short) (((len1 & 0x7f) << 8) +
					readUnsignedByte());
		}

		return (short)len1;
	}

	/**
	 * {@inheritDoc}
	 */
	public int readUInt30rb() throws OutOfBoundsException
	{
		int len1 = readUnsignedByte();

		// The top two bits select the total size: 00 is one byte, 10 is two, 01 is three and 11 is
		// four, with the low 6 bits forming the high part. For example, 0x41,0x00,0x02 gives (1 <<
		// 16) + 2 = 65538.
		switch(len1 & 0xC0) {
		case 0xC0:
			return ((len1 & 0x3f) << 24) +
				(readUnsignedByte() << 16 ) +
				(readUnsignedShort());
		
		case 0x80: return
			((len1 & 0x3f) << 8) +
			readUnsignedByte();
	
		case 0x40: return
			((len1 & 0x3f) << 16) +
			readUnsignedShort();

		// The top bits are 00 here, so len1 is already the value, from 0 to 63.
		default: return len1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public long readLong64ls(
		int length)
			throws OutOfBoundsException, InvalidDataException
	{
		switch(length)
		{
		case 0: return 0;
		case 1: return readByte(); 
		case 2: return readShort();
		// This is computed in int and then widened, so a negative first byte yields a negative
		// long.
		case 3: return (readByte() << 16) + readUnsignedShort();
		case 4: return readInt();
		// The signed leading byte supplies the sign, and the low four bytes are added unsigned so
		// they cannot borrow from it.
		case 5: return ((long) readByte() << 32) + readUnsignedInt();
		case 6: return ((long) readShort() << 32) + readUnsignedInt();
		case 7: return (((long)readByte())<<48) +
								(((long)readUnsignedShort())<<32)
							    + readUnsignedInt();
		case 8: return readLong();
		default:
				throw new InvalidDataException(
						IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(8,length));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public long readULong64ls(
		int length)
			throws OutOfBoundsException, InvalidDataException
	{
		switch(length)
		{
			case 0: return 0;
			// The mask keeps the byte non-negative; 0xFF gives 255.
			case 1: return 0xff & readByte(); 
			case 2: return readUnsignedShort();
			case 3: return (readUnsignedByte() << 16) +
			                (0xFFFF & readUnsignedShort());
			case 4: return readUnsignedInt();
			case 5: return ((0xFFL & readUnsignedByte()) << 32) +
					(~0L & readUnsignedInt());
			case 6: return (((long)readUnsignedShort())<<32) +
						(~0L & readUnsignedInt());
			case 7: return (((long)readUnsignedByte())   <<48) +
								(((long)readUnsignedShort())<<32) +
								(~0L & readUnsignedInt());
			// All eight bytes come back as raw long bits, so values above Long.MAX_VALUE appear
			// negative; readBigIntegerls avoids this.
			case 8: return readLong();
			default:
				throw new InvalidDataException(
						IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(8,length));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public BigInteger readBigIntegerls()
			throws OutOfBoundsException, InvalidDataException
	{
		int len = readUnsignedByte();
		return readBigIntegerls(len);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public BigInteger readBigIntegerls(
		int length)
			throws OutOfBoundsException, InvalidDataException
	{
		// Lengths up to 7 fit a non-negative long, and a negative length reaches readULong64ls,
		// which throws InvalidDataException.
		if(length <= 7)
		{
			return BigInteger.valueOf(readULong64ls(length));
		}
		else if(length == 8) //eight bytes may exceed the signed long range
		{
			return readBigInteger();
		}

		throw new InvalidDataException(
				IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(8,length));
	}

	/**
	 *  {@inheritDoc}
	 */
	public byte peek() throws OutOfBoundsException
	{
		// This reads one byte and then steps back with skipBytes(-1), so the subclass's skipBytes
		// must accept a negative count for the position to be restored.
		byte nextByte = readByte();
		this.skipBytes(-1);

		return nextByte;
	}
	
	/**
	 * Does nothing in this base class.
	 */
	public void setData(byte[] i_data, int i_index, int i_length) throws OutOfBoundsException
	{
	}
	
	/**
	 * Does nothing in this base class.
	 */
	public void setData(ByteBuffer buffer)
	{
	}
	
	/**
	 * Does nothing in this base class.
	 */
	public void setData(DataReader reader, int length)
	{
	}
	
	
	/**
	 * Returns null in this base class.
	 */
	public byte[] getData()
	{
		return null;
	}
	
	/**
	 * Returns null in this base class.
	 */
	public ByteBuffer getBuffer()
	{
		return null;
	}
}
