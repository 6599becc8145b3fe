/*
 * Wraps the raw bytes of an item group and builds them in several ways: by reading what remains in
 * a DataReader, by copying an array or a slice of one, or by appending a field id and length or an
 * item count to earlier bytes. Appended numbers take 2 bytes when they fit in a short and 4 bytes
 * otherwise, written through ByteRoutines. equals, hashCode and toString all work on the byte
 * array alone.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMItemGroup;

public class RwfItemGroup extends OMMItemGroup 
{
	byte[] _bytes;
	RwfPool _pool;
	
	private RwfItemGroup(byte[] bytes)
	{
		_bytes = bytes;
	}
	
	public static RwfItemGroup createInternal(DataReader dataReader) 
	{
		return new RwfItemGroup(createItemGroupBytes(dataReader));
	}

	/*
	 * Read all bytes to 16-bit boundary left in DataReader.
	 */
	public static byte[] createItemGroupBytes(DataReader dataReader) 
	{
		int len = dataReader.available();
		byte[] bytes;
		// Odd lengths get one extra trailing zero byte so the array ends on a 16-bit boundary. For
		// example, 5 available bytes give a 6-byte array.
		if (len % 2 != 0)
		{
			bytes = new byte[len+1];
		}
		else
		{
			bytes = new byte[len];
		}
		
		try 
		{
			dataReader.readFully(bytes, len);
		} 
		catch (OutOfBoundsException e) 
		{
		}
		
		// If readFully throws, the exception is dropped and the array is returned as it stands,
		// zero wherever nothing was written.
		return bytes;
	}

	static int getLength(int value) 
	{
      // For example, 40000 needs 4 bytes, while -300 fits in 2.
      if (value > Short.MAX_VALUE || value < Short.MIN_VALUE ) 
      {
      	return 4;
      }
      else 
      {
      	return 2;
      }
	}

   public static RwfItemGroup createInternal(byte[] existingBytes, int fid, int length)
   {
   	byte b[] = existingBytes;
   	
   	int l = b.length;
		int fidLen = getLength(fid);
		int lenLen = getLength(length);
		// The existing bytes are copied unpadded. After the copy loop index equals b.length, so
		// adding the fid width gives the offset of the length. For example, 2 existing bytes with
		// fid 5 and length 70000 put the fid at offset 2 and the length at offset 4, for 8 bytes
		// in all.
		byte newBytes[] = new byte[b.length + fidLen + lenLen];
		int index;
		
		// Copy in existing fid/length information.
		for (index = 0; index < existingBytes.length; index++) 
		{
			newBytes[index] = existingBytes[index];
		}

		// Copy in fid value
		if (fidLen == 2) 
		{
			ByteRoutines.putShort(newBytes, b.length, (short) fid);
			index += 2;
		} 
		else 
		{
			ByteRoutines.putInt(newBytes, b.length, fid);
			index += 4;
		}

		// Copy in length value.
		if (lenLen == 2) 
		{
			ByteRoutines.putShort(newBytes, index, (short) length);
		} 
		else 
		{
			ByteRoutines.putInt(newBytes, index, length);
		}
		return new RwfItemGroup(newBytes);
   }
   
	public static RwfItemGroup createInternalFromBytes(byte b[], int offset, int length) 
	{
		// Copies bytes offset through offset+length-1. A range past the end of b throws
		// ArrayIndexOutOfBoundsException.
		byte newBytes[] = new byte[length];
		int i = 0;
		for (int index = offset; index < offset+length; index++) 
		{
			newBytes[i++] = b[index];
		}		
		return new RwfItemGroup(newBytes);
	}

	public static RwfItemGroup createInternal(OMMItemGroup existingItemGroup, int itemCount) 
	{
		byte []b = existingItemGroup.getBytes();
		byte newBytes[];
		// The count is appended after the existing bytes and takes 4 bytes only when it is outside
		// the short range.
		if (itemCount > Short.MAX_VALUE || itemCount < Short.MIN_VALUE ) 
		{
			newBytes = new byte[b.length + 4];
			System.arraycopy(b, 0, newBytes, 0, b.length);
			ByteRoutines.putInt(newBytes, b.length, itemCount);
		}
		else 
		{
			newBytes = new byte[b.length + 2];
			System.arraycopy(b, 0, newBytes, 0, b.length);
			ByteRoutines.putShort(newBytes, b.length, (short)itemCount);
		}
		return new RwfItemGroup(newBytes);
	}

	public static OMMItemGroup createInternal(int itemCount) 
	{
		byte []newBytes;
		if (itemCount > Short.MAX_VALUE || itemCount < Short.MIN_VALUE ) 
		{
			newBytes = new byte[4];
			ByteRoutines.putInt(newBytes, 0, itemCount);
		}
		else 
		{
			newBytes = new byte[2];
			ByteRoutines.putShort(newBytes, 0, (short)itemCount);
		}
		return new RwfItemGroup(newBytes);
	}

	public static OMMItemGroup createInternal(byte[] b) 
	{
		byte newBytes[];
		// Pads odd-length input with one zero byte, as createItemGroupBytes does.
		if (b.length % 2 != 0) 
		{
			newBytes = new byte[b.length+1];
		}
		else 
		{
			newBytes = new byte[b.length];
		}
		System.arraycopy(b, 0, newBytes, 0, b.length);
		return new RwfItemGroup(newBytes);
	}

	public byte[] getBytes() 
	{
		// Returns the internal array itself, so writing into it changes this group, its equality
		// and its hash.
		return _bytes;
	}
	
	public String toString()
	{
		if (_bytes == null)
		{
			return "";
		}
		else
		{
			return ByteRoutines.toHexString(_bytes, false);
		}
	}

	public boolean equals(Object o) 
	{
		// Determine types.
		if (!(o instanceof OMMItemGroup))
			return false;

		OMMItemGroup i = (OMMItemGroup) o;
		byte [] iBytes = i.getBytes();
		return ByteRoutines.equals(_bytes, 0, iBytes);
	}
	
	public int hashCode()
	{
		int hash = 1;
		// The same formula as java.util.Arrays.hashCode over the bytes.
		for (int i=0; i < _bytes.length; ++i)
			hash = 31*hash + _bytes[i];
		return hash;
	}

	public short getType() 
	{
		return 274;
	}
}
