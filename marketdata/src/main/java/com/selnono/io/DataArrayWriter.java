package com.selnono.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * The Class DataArrayWriter, a DataWriter that delegates to an ArrayWriter.
 */
public class DataArrayWriter implements DataWriter {

	/** The data writer. */
	private ArrayWriter _dataWriter;

	/**
	 * Instantiates a new data array writer.
	 */
	public DataArrayWriter() {
		// Left unset here, so every forwarding method below throws NullPointerException until
		// setWriter supplies an ArrayWriter. This reference is the only state the class keeps.
		_dataWriter = null;
	}

	/**
	 * Instantiates a new data array writer.
	 * 
	 * @param createDefault
	 *            the create default
	 */
	public DataArrayWriter(boolean createDefault) {
		_dataWriter = null;
		// With createDefault false the writer stays unset, just as with the no-argument
		// constructor, and the same NullPointerException rule applies.
		if (createDefault)
			setWriter(DataFactory
					.createDefaultArrayWriter());
	}

	/**
	 * Instantiates a new data array writer.
	 * 
	 * @param size
	 *            the size
	 */
	public DataArrayWriter(int size) {
		// Unlike the boolean constructor, this always sets a writer, built by DataFactory for the
		// given size.
		setWriter(DataFactory.createArrayWriter(size));
	}

	/**
	 * Instantiates a new data array writer.
	 * 
	 * @param major
	 *            the major
	 * @param minor
	 *            the minor
	 */
	public DataArrayWriter(byte major, byte minor) {
		// Goes through setWriter(byte, byte), so the version bytes are handed to DataFactory and
		// are not kept in this class.
		setWriter(major, minor);
	}

	/**
	 * Instantiates a new data array writer.
	 * 
	 * @param writer
	 *            the writer
	 */
	public DataArrayWriter(ArrayWriter writer) {
		// Keeps the given writer as is. A null argument leaves the wrapper unset, with the same
		// NullPointerException rule as the no-argument constructor.
		setWriter(writer);
	}

	/**
	 * Sets the writer.
	 * 
	 * @param dataWriter
	 *            the new writer
	 */
	public void setWriter(ArrayWriter dataWriter) {
		// Stores the reference only and replaces any previous writer, so the caller and this
		// wrapper then share one ArrayWriter. Position, limit and contents changed through either
		// one are seen by both. Passing null returns the wrapper to the unset state. Every other
		// setWriter overload and every constructor that sets a writer goes through here. An
		// override of this method therefore sees all of them, including calls made during
		// construction, which run before a subclass's own fields are assigned.
		_dataWriter = dataWriter;
	}

	/**
	 * Sets the writer.
	 * 
	 * @param data
	 *            the data
	 * @param major
	 *            the major
	 * @param minor
	 *            the minor
	 */
	public void setWriter(byte[] data, byte major, byte minor) {
		// Replaces whatever writer was held before. This wrapper keeps no reference to the old
		// one, which is untouched and still usable by anyone else holding it.
		setWriter(DataFactory
				.createDataArrayWriter(data, major, minor));
	}

	/**
	 * Sets the writer.
	 * 
	 * @param size
	 *            the size
	 * @param major
	 *            the major
	 * @param minor
	 *            the minor
	 */
	public void setWriter(int size, byte major, byte minor) {
		setWriter(DataFactory
				.createDataArrayWriter(size, major, minor));
	}

	/**
	 * Sets the writer.
	 * 
	 * @param major
	 *            the major
	 * @param minor
	 *            the minor
	 */
	public void setWriter(byte major, byte minor) {
		setWriter(DataFactory.createDataArrayWriter(major, minor));
	}

	/**
	 * Gets the writer.
	 * 
	 * @return the writer
	 */
	public ArrayWriter getWriter() {
		// Returns null when no writer has been set; otherwise it is the very reference this
		// wrapper writes through, not a copy.
		return _dataWriter;
	}

	/**
	 * Begin.
	 * 
	 * @return the int
	 */
	public int begin() {
		// From here on each method forwards to the held writer unchanged. There are no argument
		// checks and no buffering. Any exception, including the declared InvalidDataException,
		// UnsupportedEncodingException and IOException, reaches the caller as the delegate threw
		// it.
		return _dataWriter.begin();
	}

	/**
	 * Begin.
	 * 
	 * @param offset
	 *            the offset
	 */
	public void begin(int offset) {
		_dataWriter.begin(offset);
	}

	/**
	 * Capacity.
	 * 
	 * @return the int
	 */
	public int capacity() {
		return _dataWriter.capacity();
	}

	/**
	 * Clear.
	 */
	public void clear() {
		_dataWriter.clear();
	}

	/**
	 * Flip.
	 */
	public void flip() {
		_dataWriter.flip();
	}

	/**
	 * Gets the data writer type.
	 * 
	 * @return the data writer type
	 */
	public int getDataWriterType() {
		return _dataWriter.getDataWriterType();
	}

	/**
	 * Gets the bytes.
	 * 
	 * @return the bytes
	 */
	public byte[] getBytes() {
		return _dataWriter.getBytes();
	}

	/**
	 * Gets the bytes.
	 * 
	 * @param buf
	 *            the buf
	 * @param len
	 *            the len
	 * @return the bytes
	 */
	public int getBytes(byte[] buf, int len) {
		return _dataWriter.getBytes(buf, len);
	}

	/**
	 * Gets the data.
	 * 
	 * @return the data
	 */
	public byte[] getData() {
		return _dataWriter.getData();
	}

	/**
	 * Gets the buffer.
	 * 
	 * @return the buffer
	 */
	public ByteBuffer getBuffer() {
		return _dataWriter.getBuffer();
	}

	/**
	 * Gets the major version.
	 * 
	 * @return the major version
	 */
	public byte getMajorVersion() {
		// Read from the current delegate, so after setWriter this reflects the new writer, not the
		// one given at construction.
		return _dataWriter.getMajorVersion();
	}

	/**
	 * Gets the minor version.
	 * 
	 * @return the minor version
	 */
	public byte getMinorVersion() {
		return _dataWriter.getMinorVersion();
	}

	/**
	 * Checks for remaining.
	 * 
	 * @return true, if successful
	 */
	public boolean hasRemaining() {
		return _dataWriter.hasRemaining();
	}

	/**
	 * Checks for remaining.
	 * 
	 * @param bytes
	 *            the bytes
	 * @return true, if successful
	 */
	public boolean hasRemaining(int bytes) {
		return _dataWriter.hasRemaining(bytes);
	}

	/**
	 * Checks if is read only.
	 * 
	 * @return true, if is read only
	 */
	public boolean isReadOnly() {
		return _dataWriter.isReadOnly();
	}

	/**
	 * Limit.
	 * 
	 * @return the int
	 */
	public int limit() {
		return _dataWriter.limit();
	}

	/**
	 * Limit.
	 * 
	 * @param newLimit
	 *            the new limit
	 */
	public void limit(int newLimit) {
		_dataWriter.limit(newLimit);
	}

	/**
	 * Offset.
	 * 
	 * @return the int
	 */
	public int offset() {
		return _dataWriter.offset();
	}

	/**
	 * Offset.
	 * 
	 * @param offset
	 *            the offset
	 */
	public void offset(int offset) {
		_dataWriter.offset(offset);
	}

	/**
	 * Position.
	 * 
	 * @return the int
	 */
	public int position() {
		return _dataWriter.position();
	}

	/**
	 * Position.
	 * 
	 * @param newPosition
	 *            the new position
	 */
	public void position(int newPosition) {
		_dataWriter.position(newPosition);
	}

	/**
	 * Remaining.
	 * 
	 * @return the int
	 */
	public int remaining() {
		return _dataWriter.remaining();
	}

	/**
	 * Removes the data.
	 * 
	 * @return the byte[]
	 */
	public byte[] removeData() {
		return _dataWriter.removeData();
	}

	/**
	 * Reset flip.
	 * 
	 * @param pos
	 *            the pos
	 * @param lim
	 *            the lim
	 */
	public void resetFlip(int pos, int lim) {
		_dataWriter.resetFlip(pos, lim);
	}

	/**
	 * Rewind.
	 */
	public void rewind() {
		_dataWriter.rewind();
	}

	/**
	 * Sets the data.
	 * 
	 * @param data
	 *            the data
	 * @param length
	 *            the length
	 */
	public void setData(byte[] data, int length) {
		_dataWriter.setData(data, length);
	}

	/**
	 * Sets the data.
	 * 
	 * @param buffer
	 *            the new data
	 */
	public void setData(ByteBuffer buffer) {
		_dataWriter.setData(buffer);
	}

	/**
	 * Skip bytes.
	 * 
	 * @param n
	 *            the n
	 */
	public void skipBytes(int n) {
		_dataWriter.skipBytes(n);
	}

	/**
	 * Used.
	 * 
	 * @return the int
	 */
	public int used() {
		return _dataWriter.used();
	}

	/**
	 * Write.
	 * 
	 * @param src
	 *            the src
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 */
	public void write(DataReader src, int offset, int length) {
		_dataWriter.write(src, offset, length);
	}

	/**
	 * Write big integer.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeBigInteger(BigInteger value) {
		_dataWriter.writeBigInteger(value);
	}

	/**
	 * Write big integer ls.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 */
	public void writeBigIntegerls(BigInteger value, boolean isLittleEndian) {
		_dataWriter.writeBigIntegerls(value, isLittleEndian);
	}

	/**
	 * Write bytes.
	 * 
	 * @param str
	 *            the str
	 * @param encoding
	 *            the encoding
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public void writeBytes(String str, String encoding)
			throws UnsupportedEncodingException {
		_dataWriter.writeBytes(str, encoding);
	}

	/**
	 * Write int32ls.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 */
	public void writeInt32ls(int value, boolean isLittleEndian) {
		_dataWriter.writeInt32ls(value, isLittleEndian);
	}

	/**
	 * Write long64ls.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 */
	public void writeLong64ls(long value, boolean isLittleEndian) {
		_dataWriter.writeLong64ls(value, isLittleEndian);
	}

	/**
	 * Write long64lsby2.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 */
	public void writeLong64lsBy2(long value, boolean isLittleEndian) {
		_dataWriter.writeLong64lsBy2(value, isLittleEndian);
	}

	/**
	 * Write ubyte.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeUByte(int value) {
		_dataWriter.writeUByte(value);
	}

	/**
	 * Write uint.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeUInt(long value) {
		_dataWriter.writeUInt(value);
	}

	/**
	 * Write uint16ls.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 * @throws InvalidDataException
	 *             the invalid data exception
	 */
	public void writeUInt16ls(int value, boolean isLittleEndian)
			throws InvalidDataException {
		_dataWriter.writeUInt16ls(value, isLittleEndian);
	}

	/**
	 * Write uint30rb.
	 * 
	 * @param value
	 *            the value
	 * @throws InvalidDataException
	 *             the invalid data exception
	 */
	public void writeUInt30rb(int value) throws InvalidDataException {
		_dataWriter.writeUInt30rb(value);
	}

	/**
	 * Write uint32ls.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 * @throws InvalidDataException
	 *             the invalid data exception
	 */
	public void writeUInt32ls(long value, boolean isLittleEndian)
			throws InvalidDataException {
		_dataWriter.writeUInt32ls(value, isLittleEndian);
	}

	/**
	 * Write uint32ob.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeUInt32ob(long value) {
		_dataWriter.writeUInt32ob(value);
	}

	/**
	 * Write ulong.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeULong(long value) {
		_dataWriter.writeULong(value);
	}

	/**
	 * Write ulong64ls.
	 * 
	 * @param value
	 *            the value
	 * @param isLittleEndian
	 *            the is little endian
	 */
	public void writeULong64ls(long value, boolean isLittleEndian) {
		_dataWriter.writeULong64ls(value, isLittleEndian);
	}

	/**
	 * Write ushort.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeUShort(int value) {
		_dataWriter.writeUShort(value);
	}

	/**
	 * Write ushort15rb.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeUShort15rb(short value) {
		_dataWriter.writeUShort15rb(value);
	}

	/**
	 * Write ushort16ob.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeUShort16ob(int value) {
		_dataWriter.writeUShort16ob(value);
	}

	/**
	 * Write.
	 * 
	 * @param value
	 *            the value
	 */
	public void write(int value) {
		_dataWriter.write(value);
	}

	/**
	 * Write.
	 * 
	 * @param src
	 *            the src
	 */
	public void write(byte[] src) {
		_dataWriter.write(src);
	}

	/**
	 * Write.
	 * 
	 * @param src
	 *            the src
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 */
	public void write(byte[] src, int offset, int length) {
		_dataWriter.write(src, offset, length);
	}

	/**
	 * Write boolean.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeBoolean(boolean value) {
		_dataWriter.writeBoolean(value);
	}

	/**
	 * Write byte.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeByte(int value) {
		_dataWriter.writeByte(value);
	}

	/**
	 * Write bytes.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeBytes(String value) {
		_dataWriter.writeBytes(value);
	}

	/**
	 * Write char.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeChar(int value) {
		_dataWriter.writeChar(value);
	}

	/**
	 * Write chars.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeChars(String value) {
		_dataWriter.writeChars(value);
	}

	/**
	 * Write double.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeDouble(double value) {
		_dataWriter.writeDouble(value);
	}

	/**
	 * Write float.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeFloat(float value) {
		_dataWriter.writeFloat(value);
	}

	/**
	 * Write int.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeInt(int value) {
		_dataWriter.writeInt(value);
	}

	/**
	 * Write long.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeLong(long value) {
		_dataWriter.writeLong(value);
	}

	/**
	 * Write short.
	 * 
	 * @param value
	 *            the value
	 */
	public void writeShort(int value) {
		_dataWriter.writeShort(value);
	}

	/**
	 * Write utf.
	 * 
	 * @param value
	 *            the value
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void writeUTF(String value) throws IOException {
		_dataWriter.writeUTF(value);
	}

	/**
	 * Sets the associated meta info.
	 * 
	 * @param major
	 *            the major
	 * @param minor
	 *            the minor
	 */
	public void setAssociatedMetaInfo(byte major, byte minor) {
		// Applies only to the writer held at the time of the call. A later setWriter replaces that
		// writer, and this class does not carry these values over to the new one.
		_dataWriter.setAssociatedMetaInfo(major, minor);
	}

}
