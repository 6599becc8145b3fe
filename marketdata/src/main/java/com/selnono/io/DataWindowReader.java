package com.selnono.io;

import java.math.BigInteger;

/**
 * Provides a windowed view into another DataReader instance.
 * The beginning of the window is determined by the position
 * of the underlying DataReader at the time of creation.
 * The data between the position of the underlying DataReader
 * and 'size' bytes ahead of it is accessed through an instance
 * of this class. Positions are those of the underlying DataReader.
 */
public class DataWindowReader extends DataReaderImpl
{
   /**
    * Shows the window's absolute end and the wrapped reader, which is where all reads actually
    * happen.
    */
   public String toString()
   {
      return getClass().getName() + " limit: " + _limit + "  " + _reader;
   }
   
   public int getDataReaderType()
   {
      return(4);
   }
   
   public DataWindowReader()
   {
   }
   
   public DataWindowReader(DataReader cursor,int size)
   {
      setData(cursor,size);
   }


   /**
    * Marks the given DataReader and sets the window to end
    * size bytes after its current position.
    *
    * @param cursor the DataReader instance to provide data for this window reader
    * @param size the data size of this window (in bytes)
    * 
    */
   public void setData(DataReader cursor,int size)
   {
      // The window keeps no copy of the data; every read and position change goes through this
      // shared reader.
      _reader = cursor;
      // reset() delegates to the wrapped reader, so it returns here to the window start unless
      // mark() is called again.
      _reader.mark();
      // The limit is an absolute position in the wrapped reader, not a length. For example,
      // position 10 with size 5 gives a limit of 15.
      _limit = cursor.position() + size;
   }

   
   public String readString(boolean withSize) throws OutOfBoundsException
   {
      // readSize may move the reader past the length prefix. Restoring the position lets the
      // wrapped reader read the prefix itself.
      int pos = position();
      checkAvailable(readSize(withSize));
      position(pos);
      return(_reader.readString(withSize));
   }


   public String readString(int numBytes) throws OutOfBoundsException
   {
      checkAvailable(numBytes);
      return(_reader.readString(numBytes));
   }
   
   /**
    * Only the string reads and position(int) test the window end. The other reads rely on the
    * wrapped reader's own bounds.
    */
   public int readUnsignedByte() throws OutOfBoundsException
   {
      return(_reader.readUnsignedByte());
   }
   
   
   public int readUnsignedShort() throws OutOfBoundsException
   {
      return(_reader.readUnsignedShort());
   }
   
   
   public long readUnsignedInt() throws OutOfBoundsException
   {
      return(_reader.readUnsignedInt());
   }
   
   
   public int available()
   {
      // This becomes negative if the wrapped reader has been moved past _limit by something other
      // than this window.
      return(_limit - _reader.position());
   }
   
   
   public void mark()
   {
      _reader.mark();
   }
   
   
   public int limit()
   {
      return(_limit);
   }
   
   
   public void limit(int lim)
   {
      _limit = lim;
   }
   
   
   public int position()
   {
      return(_reader.position());
   }
   
   
   public void position(int pos) throws OutOfBoundsException
   {
      // A position equal to the limit is accepted and leaves nothing available. Only positions
      // beyond it are rejected.
      if (_limit < pos) throw new OutOfBoundsException(IOMessageKey.OUT_OF_RANGE.format(pos, _limit));

      _reader.position(pos);
   }
   
   
   public short readShort() throws OutOfBoundsException
   {
      return(_reader.readShort());
   }
   
   
   public int readInt() throws OutOfBoundsException
   {
      return(_reader.readInt());
   }
   
   
   public void reset()
   {
      _reader.reset();
   }
   
   
   public void rewind()
   {
      _reader.rewind();
   }
   
   
   public byte readByte() throws OutOfBoundsException
   {
      return(_reader.readByte());
   }


   public int skipBytes(int n) throws OutOfBoundsException
   {
      return(_reader.skipBytes(n));
   }


   public long readLong() throws OutOfBoundsException
   {
      return(_reader.readLong());
   }


   public long readULong() throws OutOfBoundsException
   {
      return(_reader.readLong());
   }
   
   
   public BigInteger readBigInteger() throws OutOfBoundsException
   {
      return(_reader.readBigInteger());
   }


   public void readFully(byte [] b,int off,int len) throws OutOfBoundsException
   {
      _reader.readFully(b,off,len);
   }


   public void copyTo(ArrayWriter out,int off,int maxLength)
   {
      out.write(_reader,off,maxLength);  // allow the other reader to tell us amount of data that it has available for us
   }


   public void copyTo(BufferWriter out,int startOffset,int maxLength)
   {
      out.write(_reader,startOffset,maxLength);  // allow the other reader to tell us amount of data that it has available for us
   }


   public void setByteArrayData(byte data[]) {} 

   public byte [] getReferenceToByteArrayData()       {return(_reader.getReferenceToByteArrayData());}
   public void clearByteArray() {}
   public byte getMajorVersion() {return(_reader.getMajorVersion());}
   public byte getMinorVersion() {return(_reader.getMinorVersion());}

   public byte [] getData() {return(_reader.getData());}
   public java.nio.ByteBuffer getBuffer() {return(_reader.getBuffer());}
   public void setAssociatedMetaInfo(byte major, byte minor) {/* nothing to do */}

   
   public String readUTF()              {throw new UnsupportedOperationException();}


   int _limit;
   DataReader _reader;
}
