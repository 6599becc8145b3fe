package com.selnono.io;

import java.nio.ByteBuffer;

/**
 * The writer works over either a plain byte array or a ByteBuffer. The javadoc of getBuffer,
 * getBytes and setData describes how the two backings behave differently.
 */
public interface DataWriter extends DataOutputExtension
{
   /**
    * Type codes for the two backings: byte array and buffer.
    */
   public static final int DATA_ARRAY_WRITER  = 1;
   public static final int DATA_BUFFER_WRITER = 2;

   /**
    * @return an empty ByteBuffer (with position == limit)
    * if writing to a byte array (not a DataBuffer instance)
    */
   public ByteBuffer getBuffer();

   /**
    * Returns a copy of the data written.
    * If this is a DataBuffer instance, then the number of bytes
    * in the buffer instance will be equal to the data written
    * using this DataWriter.
    * If this DataWriter is being used with a byte array, then
    * this byte array only contains data written using this
    * DataWriter starting at the offset where this DataWriter
    * was pointed to when this DataWriter was created.
    * Any data written by another DataWriter to the same
    * backing byte array will not be included in the returned array.
    *
    * @return the data written using this DataWriter
    */
   public byte [] getBytes();

   /**
    * Populates the provided byte array starting at the position
    * provided with the data written. Data is copied
    * starting at position 0 of this writer.
    * @param payload array to write data to
    * @param position position in payload array to start writing data to
    * @return the number of bytes written into the byte array
    * @throws ArrayIndexOutOfBoundsException
    */
   public int getBytes(byte[] payload, int position);

   /**
    * @return beginning offset
    */
   public int begin();

   /**
    * @param b beginning offset
    */
   public void begin(int b);

   /**
    * @return current position
    */
   public int position();

   /**
    * @return offset between byte array data index and cursor position
    */
   public int offset();

   /**
    * @param offset the offset to set
    */
   public void offset(int offset);

   /**
    * @return capacity
    */
   public int capacity();

   /**
    * @return limit
    */
   public int limit();

   /**
    * Method to get the amount of space remaining in this instance
    * when it is operating in write-mode (i.e, for this instance
    * to write data into it).
    * @return the amount of space left
    */
   public int remaining();

   /**
    * @return the used size
    */
   public int used();

   /**
    * Method to find out if this instance operated in write-mode
    * has any space left in it.
    *
    * @return true if space left, false otherwise
    */
   public boolean hasRemaining();

   /**
    * Method to find out if this instance operated in write-mode
    * has a certain amount of space left in it.
    *
    * @param w space to find out about
    *
    * @return true if that much space left, false otherwise
    */
   public boolean hasRemaining(int w);

   /**
    * Method to set the position of this reader/writer. This
    * method is necessary to provide the ability to support
    * methods that write data into a byte array
    * rather than within a DataBuffer where data can be freely
    * moved at will by an instance of this class. The ability to
    * re-position the byte array is invaluable.
    *
    * @param pos the new position of this reader/writer
    */
   public void position(int pos);

   /**
    * Clears this writer.
    */
   public void clear();

   /**
    * @param lim the new limit
    */
   public void limit(int lim);

   /**
    * Changes byte buffer from read mode to write mode or vice versa.
    */
   public void flip();

   /**
    * Sets the marked position in the byte buffer back to zero but
    * the limit is kept at its current position.
    */
   public void rewind();

   /**
    * Determines if this is a read-only instance.
    * Always returns false for DataWriter instances.
    * @return true if read only
    */
   public boolean isReadOnly();

   /**
    * Unlike DataReader.skipBytes, this returns nothing, so a caller cannot learn how far the
    * position actually moved.
    */
   public void skipBytes(int n);

   /**
    * Method only valid if this instance is operating in write-mode.
    * If using a DataBuffer, the internal buffer is reallocated to the new size.
    * Existing data is copied to the newly allocated memory if using DataBuffer.
    * The size of the existing data must be less than the size parameter.
    *
    * @param b the new byte array
    * @param size  the new size of the data buffer
    */
   public void setData(byte [] b,int size);

   /**
    * Method only valid if this instance is operating in write-mode.
    * Sets the internal buffer to the given bb argument.
    * 
    * @param bb the buffer to use
    */
   public void setData(ByteBuffer bb);

   /**
    * @return array the underlying data array
    */
   public byte [] getData();

   /**
    * Used to reset the the position and used values of the data array.
    * @param position the new position
    * @param limit the new limit
    */
   public void resetFlip(int position,int limit);

   /**
    * Used to get the underlying bytearray and also reset this reader to the
    * remaining bytes in the bytearray.
    *
    * @return the underlying byte array
    */
   public byte [] removeData();

   /**
    * Version bytes carried by the writer; setAssociatedMetaInfo supplies both in one call.
    */
   byte getMajorVersion();
   byte getMinorVersion();
   int getDataWriterType();

   void setAssociatedMetaInfo(byte major, byte minor);
}
