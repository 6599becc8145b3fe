package com.selnono.io;

import java.math.BigInteger;

/**
 * DataReader that reads across two DataReaders as if they were one
 * contiguous reader, including values split between the two.
 */
public class DataDoubleReader extends DataReaderImpl 
{
	/*package*/ DataReader _first;
	/*package*/ DataReader _second;
	/*package*/ int _startPos;
	/*package*/ int _splitPos;
	/*package*/ int _length;
	/*package*/ boolean _markInFirst = false;
	
	/**
	 * Gathers a value of up to 8 bytes that straddles the two readers before it is decoded.
	 */
	byte[] tmp = new byte[8];	
	/**
	 * Scratch space for readString, grown by ensureBuffer.
	 */
	byte[] _bytes = new byte[256];

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getName());
		builder.append(" {");
		builder.append("startPos: ");
		builder.append(_startPos);
		builder.append(" splitPos: ");
		builder.append(_splitPos);
		builder.append("\n    ");
		builder.append(_first);
		builder.append("\n    ");
		builder.append(_second);
		builder.append("}\n");
		return builder.toString();
	}

	@Override
	public int getDataReaderType()
	{
		return 3;
	}
	
	/**
	 * Instantiates a new data double reader.
	 */
	public DataDoubleReader() 
	{
		// do nothing
	}

	/**
	 * length counts bytes from first's current position onward across both readers. _splitPos
	 * records first's limit, where the data moves over to second.
	 */
	public void setData(DataReader first, DataReader second, int length) 
	{
		// here we take first.position() to first.limit() of DataReader1 
		// as first.available()
		this._first = first;
		this._second = second;
		// Marks the start so that reset can return to it.
		first.mark();
		this._markInFirst = true;
		this._startPos = first.position();
		this._splitPos = first.limit();
		this._length = length;
	}

	@Override
	public String readString(int length) throws OutOfBoundsException 
	{
		checkAvailable(length);
		// Three cases: the value lies entirely in first, straddles the boundary (readFully gathers
		// both parts), or lies entirely in second.
		if (availableInFirst(length)) 
		{
			this.ensureBuffer(length);
			this._first.readFully(this._bytes,length);
			// This constructor maps each byte to a char with a zero high byte.
			return new String(this._bytes, 0, 0, length);
		} 
		else if(isSplit(length))
		{
			this.ensureBuffer(length);
			this.readFully(this._bytes,length);
			return new String(this._bytes, 0, 0, length);			
		} 
		else 
		{
			this.ensureBuffer(length);
			this._second.readFully(this._bytes,length);
			return new String(this._bytes, 0, 0, length);
		}
	}

	@Override
	public short readShort() throws OutOfBoundsException 
	{
		checkAvailable(2);
		if (availableInFirst(2)) 
		{
			return this._first.readShort();
		} 
		else if(isSplit(2))
		{
			// For example, if first has 1 byte left, that byte and 1 byte from second fill tmp.
			this.readFully(this.tmp,2);
			return ByteRoutines.getShort(this.tmp, 0);			
		} 
		else 
		{
			return this._second.readShort();
		}
	}

	@Override
	public int readInt() throws OutOfBoundsException 
	{
		checkAvailable(4);
		if (availableInFirst(4)) 
		{
			return this._first.readInt();
		} 
		else if(isSplit(4))
		{
			this.readFully(this.tmp,4);
			return ByteRoutines.getInt(this.tmp, 0);
		} 
		else 
		{
			return this._second.readInt();
		}
	}

	@Override
	public long readLong() throws OutOfBoundsException 
	{
		checkAvailable(8);
		if (availableInFirst(8)) 
		{
			return this._first.readLong();
		} 
		else if(isSplit(8))
		{
			this.readFully(this.tmp,8);
			return ByteRoutines.getLong(this.tmp, 0);			
		} 
		else 
		{
			return this._second.readLong();
		}
	}

	@Override
	public long readULong() throws OutOfBoundsException 
	{
		checkAvailable(8);
		if (availableInFirst(8))
		{
			return this._first.readLong();
		} 
		else if(isSplit(8))
		{
			this.readFully(this.tmp,8);
			return ByteRoutines.getLong(this.tmp, 0);			
		} 
		else 
		{
			return this._second.readLong();
		}
	}

	@Override
	public BigInteger readBigInteger()	throws OutOfBoundsException 
	{
		checkAvailable(8);
		if (availableInFirst(8))
		{
			return this._first.readBigInteger();
		} 
		else if(isSplit(8))
		{
			this.readFully(this.tmp,8);
			return ByteRoutines.getBigInteger(this.tmp, 0);			
		} 
		else 
		{
			return this._second.readBigInteger();
		}
	}	
	
	@Override
	public int readUnsignedShort() throws OutOfBoundsException 
	{
		checkAvailable(2);
		if (availableInFirst(2))
		{
			return this._first.readUnsignedShort();
		} 
		else if(isSplit(2))
		{
			this.readFully(this.tmp,2);
			return ByteRoutines.getUnsignedShort(this.tmp, 0);			
		} 
		else 
		{
			return this._second.readUnsignedShort();
		}
	}

	@Override
	public long readUnsignedInt() throws OutOfBoundsException 
	{
		checkAvailable(4);
		if (availableInFirst(4))
		{
			return this._first.readUnsignedInt();
		} 
		else if(isSplit(4))
		{
			this.readFully(this.tmp,4);
			return ByteRoutines.getUnsignedInt(this.tmp, 0);			
		} 
		else 
		{
			return this._second.readUnsignedInt();
		}
	}

	@Override
	public int readUnsignedByte() throws OutOfBoundsException 
	{
		// we know that length will be 1.
		checkAvailable(1);
		// A single byte can never straddle, so it is read from whichever reader still has one.
		if (this._first.available() >= 1) 
		{
			return this._first.readUnsignedByte();
		} 
		else 
		{
			return this._second.readUnsignedByte();
		}
	}

	@Override
	public byte readByte() throws OutOfBoundsException 
	{
		// we know that length will be 1.
		checkAvailable(1);
		if (this._first.available() >= 1) 
		{
			return this._first.readByte();
		} 
		else 
		{
			return this._second.readByte();
		}
	}

	@Override
	public int available() 
	{
		// Total span minus the bytes consumed from both readers. For example, start 10, length 20,
		// first at 25 and second at 3 give 30 - 25 - 3 = 2.
		int retVal = (this._startPos + this._length)	- this._first.position() - this._second.position();

		if(retVal < 0)
		{
			Object[] args = { Integer.toString(this._startPos), Integer.toString(this._length),
						Integer.toString(this._first.position()), Integer.toString(this._second.position()) };
			throw new IndexOutOfBoundsException(IOMessageKey.NEGATIVE_BYTES_AVAILABLE.format(args));
		}

		return retVal;
	}

	@Override
	public void mark() 
	{
		// Records which reader holds the mark so that reset restores the right one.
		if(this.position() <= this._first.limit())
		{
			this._first.mark();
			this._markInFirst = true;
		}
		else
		{
			this._second.mark();
			this._markInFirst = false;
		}			
	}

	/**
	 * Resets to the mark held by whichever of the two DataReaders was marked.
	 */
	@Override
	public void reset() 
	{
		if(this._markInFirst)
		{
			this._first.reset();
			// Bytes already consumed from second come after a mark in first, so second goes back
			// to its start.
			this._second.rewind();
		}
		else
		{
			this._second.reset();
		}		
	}

	/**
	 * Rewinds both the first and the second DataReader.
	 */
	@Override
	public void rewind() 
	{
		this._first.rewind();
		this._second.rewind();
	}

	@Override
	public int limit() 
	{
		return this._startPos + this._length;
	}

	@Override
	public void limit(int newLimit) 
	{
		// Only _length changes; the limits of the two readers are untouched.
		this._length = newLimit - this._startPos;
	}

	@Override
	public int position() 
	{
		// if there are unread bytes in first return first
		if(this._first.available() > 0)
		{
			return this._first.position();
		}
		else
		{
			// Once first is drained, positions continue past its limit. For example, first's limit
			// of 100 and second's position of 5 give 105.
			return this._first.limit() + this._second.position();
		}
	}
	@Override
	public void position(int pos) throws OutOfBoundsException 
	{
		// The position may not exceed the combined limits of both readers.
		// If it lies within the first reader, the first reader takes it and the
		// second is moved to 0; otherwise the first reader is moved to its limit
		// and the second gets the rest (pos - first limit).
		checkAvailable(pos-this.position());

		if((this._first.limit() + this._second.limit()) < pos)
			throw new OutOfBoundsException(IOMessageKey.OUT_OF_RANGE.format(pos, 
					(this._first.limit() + this._second.limit())));

		// A pos equal to first's limit stays in first, with second at 0.
		if(pos <= this._first.limit())
		{
			this._first.position(pos);
			this._second.position(0);			
		}
		else
		{
			this._first.position(this._first.limit());
			this._second.position(pos - this._first.limit());
		}
	}

	@Override
	public int skipBytes(int n) throws OutOfBoundsException 
	{
		if(n==0)
		{
			return n;
		}

		// n is clamped so the return value is the count actually skipped.
		if(n>this.available())
		{
			n = this.available(); // If n is greater than available then skip the rest 
		}

		int firstIndexPosition1 = this._first.available();

		if(n > 0)
		{
			// When n equals first's remaining bytes, the else branch moves first to its limit and
			// second skips 0.
			if(n < firstIndexPosition1)
			{
				this._first.skipBytes(n);
			}
			else
			{
				this._first.position(this._first.limit());
				this._second.skipBytes(n - firstIndexPosition1);
			}
		}
		else // skip backwards n
		{
			if( firstIndexPosition1 > 0) // still bytes to be read in Array1
			{
				this._first.skipBytes(n);
			}
			else
			{
				int currentIndexPosition2 = this._second.position();
				if((currentIndexPosition2+n) > 0) // we can still skip backward in Array2
				{
					this._second.skipBytes(n);
				}
				else
				{
					// Crossing back over the boundary: second returns to 0 and the rest of n,
					// still negative, is applied to first. For example, with second at 3 and n =
					// -5, second goes back 3 and first goes back 2.
					this._second.skipBytes(-1*currentIndexPosition2); // skip back to begninng of Array2
					this._first.skipBytes(currentIndexPosition2+n); // continue skipping with Array1
				}
			}
		}
		return n; 		
	}	

	@Override	
	public void readFully(byte[] bytes, int offset, int length) throws OutOfBoundsException
	{

		checkAvailable(length);

		if (availableInFirst(length)) 
		{
			this._first.readFully(bytes, offset, length);
		} 
		else if(isSplit(length))
		{
			int firstRemain = this._first.available();
			this._first.readFully(bytes, offset, firstRemain);
			this._second.readFully(bytes, offset + firstRemain, length
					- firstRemain);
		} 
		else 
		{
			this._second.readFully(bytes, offset, length);
		}
	}

	//
	// Helpers
	//

	private boolean isSplit(int length) 
	{
		// True only if the whole range spans both readers, first still has bytes, and length
		// exceeds them.
		return isSplit() && (this._first.available() > 0) && (length > this._first.available());
	}

	private boolean availableInFirst(int length) 
	{
		if(isSplit())
		{
			return (this._first.available() > 0) && (length <= this._first.available());
		}
		else
		{
			// With no split the whole range is in first, so the end of the range bounds the read
			// rather than first's available().
			return (this._first.available() > 0) && (this._first.position()+length <= this._startPos + this._length);			
		}
	}	

	private boolean isSplit() 
	{
		// True when the range is longer than the bytes first held at setData.
		return this._length > (this._splitPos - this._startPos);
	}

	@Override
	public String readUTF()	
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Ensure byte array is at least size length. If the
	 * array's length is less than length then a new array
	 * with a size of length is allocated.
	 * 
	 * @param length
	 *            the length of the array
	 */
	void ensureBuffer(int length) 
	{
		if ((this._bytes == null)
				|| (this._bytes.length < length)) 
		{
			// Grows to exactly length and never shrinks.
			this._bytes = new byte[length];
		}
	}

	/**
	 * Copies length bytes starting at offset to the writer.
	 * 
	 * @param writer
	 * @param offset
	 * @param length
	 * 
	 * @throws OutOfBoundsException
	 */
	@Override
	public void copyTo(ArrayWriter writer, int offset, int length) throws OutOfBoundsException 
	{
		// Positions first, so first.available() in the split case counts from offset.
		position(offset);
		if (availableInFirst(length)) 
		{
			writer.write(this._first, offset, length);
		} 
		else if(isSplit(length))
		{
			int firstRemain = this._first.available();
			writer.write(this._first, offset, firstRemain);
			writer.write(this._second, 0, length - firstRemain);
		} 
		else 
		{
			writer.write(this._second, offset - this._splitPos, length);
		}
	}

	@Override
	public void copyTo(BufferWriter writer, int offset, int length) throws OutOfBoundsException 
	{
		position(offset);
		if (availableInFirst(length)) 
		{
			writer.write(this._first, offset, length);
		} 
		else if(isSplit(length))
		{
			int firstRemain = this._first.available();
			writer.write(this._first, offset, firstRemain);
			writer.write(this._second, 0, length - firstRemain);
		} 
		else 
		{
			writer.write(this._second, offset - this._splitPos, length);
		}
	}	
	
	@Override
	public byte getMajorVersion()
	{
		// Both version bytes come from first only.
		return _first.getMajorVersion();
	}
	
	@Override
	public byte getMinorVersion()
	{
		return _first.getMinorVersion();
	}

	@Override
	public byte[] getReferenceToByteArrayData()
	{
		return null;
	}

	@Override
	public void setByteArrayData(byte[] data)
	{
	}
	
	@Override
	public void clearByteArray()
	{
	}
	
	@Override
	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion)
	{
		return;
	}
}
