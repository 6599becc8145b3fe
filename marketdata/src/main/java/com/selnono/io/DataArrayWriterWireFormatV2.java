package com.selnono.io;

import com.selnono.common.RwfDataConstants;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * This writer puts values into its byte array big-endian and offers several compact
 * variable-length encodings. Each write checks the remaining room first, then advances the
 * position by the bytes written.
 */
public class DataArrayWriterWireFormatV2 extends ArrayWriter {

    /**
     * Constructor for creating a <code>DataArrayWriterWireFormatV2</code>
     * with default major and minor version numbers
     * <code>RwfDataConstants.MAJOR_VERSION_2</code> and
     * <code>RwfDataConstants.MINOR_VERSION_2</code>.
     *
     * @see RwfDataConstants
     */
    public DataArrayWriterWireFormatV2() {
        this._majorVersion = RwfDataConstants.MAJOR_VERSION_2;
        this._minorVersion = RwfDataConstants.MINOR_VERSION_2;
    }

    /**
     * Constructor for creating a DataArrayWriterWireFormatV2 with the specified major and minor version numbers.
     *
     * @param major major version number to set for this writer to use
     * @param minor minor version number to set for this writer to use
     */
    public DataArrayWriterWireFormatV2(byte major, byte minor) {
        this._majorVersion = major;
        this._minorVersion = minor;
    }

    /**
     * Constructor for creating a DataArrayWriterWireFormatV2 with the specified data and major and minor version
     * numbers.
     *
     * @param data    array to use for this writer
     * @param major major version number to set for this writer to use
     * @param minor minor version number to set for this writer to use
     */
    public DataArrayWriterWireFormatV2(byte[] data, byte major, byte minor) {
        // Writing starts at the beginning of the given array.
        setData(data, 0);
        this._majorVersion = major;
        this._minorVersion = minor;
    }

    /**
     * Constructor for creating a base <code>DataArrayWriterWireFormatV2</code>
     * with specified size, using default major and minor version numbers
     * (<code>RwfDataConstants.MAJOR_VERSION_2</code> and <code>RwfDataConstants.MINOR_VERSION_2</code>).
     * <p>
     * The constructor allocates a new buffer of the given size.
     *
     * @param size size of the new DataArrayWriterWireFormatV2 to be created
     * @see RwfDataConstants
     */
    public DataArrayWriterWireFormatV2(int size) {
        // A fresh array of the given size, written from offset 0, with the default version
        // numbers.
        this(new byte[size], 0);
    }

    /**
     * Constructor for creating a base <code>DataArrayWriterWireFormatV2</code>
     * with specified data array, initial offset, using default major and
     * minor version numbers (<code>RwfDataConstants.MAJOR_VERSION_2</code>
     * and <code>RwfDataConstants.MINOR_VERSION_2</code>).
     *
     * @param data   byte array of data to be used
     * @param offset this indicates where to start writing within the array
     * @see RwfDataConstants
     */
    public DataArrayWriterWireFormatV2(byte[] data, int offset) {
        setData(data, offset);
        this._majorVersion = RwfDataConstants.MAJOR_VERSION_2;
        this._minorVersion = RwfDataConstants.MINOR_VERSION_2;
    }

    @Override
    public void writeBigInteger(BigInteger src) {
        // BigInteger.longValue keeps only the low 64 bits, so a larger value loses its high bits.
        // The remaining eight bytes are written big-endian.
        checkRemaining(8);
        _data[_position++] = (byte)((src.longValue()>>56) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>48) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>40) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>32) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>24) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>16) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>8) & 0xFF);
        _data[_position++] = (byte)((src.longValue()) & 0xFF);
    }

    @Override
    public void writeBigIntegerls(BigInteger src, boolean write)
    {
        // With write set, the value is preceded by a length byte of 8, so nine bytes are needed.
        checkAndWrite(8, write);
        _data[_position++] = (byte)((src.longValue()>>56) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>48) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>40) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>32) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>24) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>16) & 0xFF);
        _data[_position++] = (byte)((src.longValue()>>8) & 0xFF);
        _data[_position++] = (byte)((src.longValue()) & 0xFF);
    }

    /**
     * Writes a string to the buffer changing it to a sequence of bytes using the specified character set
     *
     * @param str         string to write
     * @param charSetName character set to use
     */
    @Override
    public void writeBytes(String str, String charSetName)
            throws UnsupportedEncodingException {
        byte[] dataBytes = str.getBytes(charSetName);
        // The check uses the encoded length, which can exceed str.length() for multi-byte
        // character sets. Encoding happens first, so an unsupported name throws before the
        // position changes.
        checkRemaining(dataBytes.length);
        System.arraycopy(dataBytes, 0, _data, _position, dataBytes.length);
        _position += dataBytes.length;
    }

    @Override
    public void writeInt32ls(int src, boolean write)
            throws InvalidDataException {
        // Each range is what n bytes hold in two's complement, -2^(8n-1) to 2^(8n-1)-1, so the
        // sign stays in the top bit of the first byte. For example -200 becomes 0xFF 0x38 and
        // 100000 becomes 0x01 0x86 0xA0.
        if (src >= -128 && src < 128) {
            checkAndWrite(1, write);
            this.writeByte((byte)(src & 0xFF));
        }
        else if (src >= -32768 && src < 32768) {
            checkAndWrite(2, write);
            this.writeUShort((short)(src & 0xFFFF));
        }
        else if (src >= -8388608 && src < 8388608) {
            checkAndWrite(3, write);
            this.writeByte((byte)((src >>16) & 0xFF));
            this.writeUShort((short)(src & 0xFFFF));
        }
        else if (src >= -2147483648L && src < 2147483648L){
            checkAndWrite(4, write);
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(((long)Integer.MAX_VALUE+1), src));
        }
    }

    /**
     * Writes a signed value in the fewest bytes that hold it, optionally preceded by the byte count.
     * @param src value to set
     * @param write whether to write the byte count first
     */
    @Override
    public void writeLong64ls(long src, boolean write) {
        // These are the same ranges as writeInt32ls, extended to eight bytes. -129 takes two bytes
        // (0xFF 0x7F) because -128 is the lowest one-byte value.
        if (src >= -128 && src < 128) {
            checkAndWrite(1, write);
            this.writeByte((byte)(src & 0xFF));
        }
        else if (src >= -32768 && src < 32768) {
            checkAndWrite(2, write);
            this.writeUShort((short)(src & 0xFFFF));
        }
        else if (src >= -8388608 && src < 8388608) {
            checkAndWrite(3, write);
            this.writeByte((byte)((src >>16) & 0xFF));
            this.writeUShort((short)(src & 0xFFFF));
        }
        else if (src >= -2147483648L && src < 2147483648L){
            checkAndWrite(4, write);
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else if ( src >= -549755813888L && src < 549755813888L) {
            checkAndWrite(5, write);
            this.writeByte((byte)((src >> 32) & 0xFF));
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else if ( src >= -140737488355328L && src < 140737488355328L) {
            checkAndWrite(6, write);
            this.writeUShort((short)((src >> 32) & 0xFFFF));
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else if ( src >= -36028797018963968L && src < 36028797018963968L){
            checkAndWrite(7, write);
            this.writeByte((byte)((src >> 48) & 0xFF));
            this.writeUShort((short)((src >> 32) & 0xFFFF));
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else if (src > Long.MAX_VALUE){
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(Long.MAX_VALUE, src));
        }
        else {
            checkAndWrite(8, write);
            // The high word goes first, so the eight bytes are big-endian like writeLong.
            this.writeUInt((src >> 32) & 0xFFFFFFFFL);
            this.writeUInt(src & 0xFFFFFFFFL);
        }
    }

    @Override
    public void writeLong64lsBy2(long src, boolean write) {
        // Only even lengths of 2, 4, 6 or 8 bytes are used, so 200 becomes 0x00 0xC8 rather than a
        // single byte.
        if (src >= -32768 && src < 32768) {
            checkAndWrite(2, write);
            this.writeUShort((short)(src & 0xFFFF));
        }
        else if (src >= -2147483648L && src < 2147483648L){
            checkAndWrite(4, write);
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else if ( src >= -140737488355328L && src < 140737488355328L) {
            checkAndWrite(6, write);
            this.writeUShort((short)((src >> 32) & 0xFFFF));
            this.writeUInt(src & 0xFFFFFFFFL);
        }
        else if (src > Long.MAX_VALUE){
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(Long.MAX_VALUE, src));
        }
        else {
            checkAndWrite(8, write);
            this.writeUInt((src >> 32) & 0xFFFFFFFFL);
            this.writeUInt(src & 0xFFFFFFFFL);
        }
    }

    @Override
    public void writeUByte(int src)
    {
        checkRemaining(1);
        _data[_position++] =(byte)(src & 0xFF);
    }

    /**
     * Writes the low 32 bits of the value as four bytes.
     * @param src value to set
     */
    @Override
    public void writeUInt(long src)
    {
        // Only the low 32 bits are written, high byte first. For example 0x100000001 becomes 0x00
        // 0x00 0x00 0x01.
        checkRemaining(4);
        _data[_position++] = (byte)((src>>24) & 0xFF);
        _data[_position++] = (byte)((src>>16) & 0xFF);
        _data[_position++] = (byte)((src>>8) & 0xFF);
        _data[_position++] = (byte)((src) & 0xFF);
    }

    @Override
    public void writeUInt16ls(int src, boolean write)
            throws InvalidDataException
    {
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }

        // Negative values were rejected above, so these two limits cover 0 to 0xFFFF.
        if (src <= 0xFFL)
        {
            checkAndWrite(1, write);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if(src <= 0xFFFFL)
        {
            checkAndWrite(2, write);
            _data[_position++] = (byte)((src>>8) & 0xFF);
            _data[_position++] = (byte)((src) & 0xFF);
        }
        else
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format((0xFFFFL), src));
        }
    }


    /**
     * Writes a value below 2^30 in 1-4 bytes; the top bits of the first byte give the length.
     * @param src value to set
     */
    @Override
    public void writeUInt30rb(int src)
    throws InvalidDataException
    {
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }

        // The top two bits of the first byte give the length: 00 for one byte, 10 for two, 01 for
        // three and 11 for four. Each branch's limit keeps the value bits clear of those two bits.
        if (src < 0x40)
        {
            checkRemaining(1);
            _data[_position++] = (byte)(src & 0xFF);;
        }
        else if (src < 0x4000)
        {
            checkRemaining(2);
            // For example 300 (0x012C) is written as 0x81 0x2C. Since src is below 0x4000, src >>
            // 8 is at most 0x3F and cannot touch the 0x80 marker.
            _data[_position++] = (byte)(0x80  | ((src >> 8) & 0xFF));
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src < (1<<22))
        {
            checkRemaining(3);
            // For example 0x4000 is written as 0x40 0x40 0x00.
            _data[_position++] = (byte)(0x40  |  ((src >> 16) & 0xFF) );
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src< (1<<30))
        {
            checkRemaining(4);
            _data[_position++] = (byte)(0xC0 |  ((src >> 24) & 0xFF) );
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format((1<<30), src));

        }
    }

    /**
     * Writes an unsigned 32-bit value in 1-4 bytes, optionally preceded by the byte count.
     * @param src value to set
     * @param write whether to write the byte count first
     */
    @Override
    public void writeUInt32ls(long src, boolean write)
    throws InvalidDataException
    {
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }

        // Each size is the fewest bytes that hold the value unsigned. For example 0x1234 becomes
        // 0x12 0x34, preceded by 0x02 when write is set.
        if (src <= 0xFFL)
        {
            checkAndWrite(1, write);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFL)
        {
            checkAndWrite(2, write);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFL)
        {
            checkAndWrite(3, write);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFFFL)
        {
            checkAndWrite(4, write);
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFFFFFL, src));
        }
    }


    /**
     * Puts 1-5 bytes into the buffer as an ob number: one byte, or a 0xFE / 0xFF marker
     * followed by two or four bytes.
     * @param src value to set
     */
    @Override
    public void writeUInt32ob(long src)
    {
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }
        else if (src < 254)
        {
            checkRemaining(1);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src < 0xFFFF)
        {
            checkRemaining(3);
            _data[_position++] = (byte)0xFE;
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFFFL)
        {
            checkRemaining(5);
            _data[_position++] = (byte)0xFF;
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFFFFFL, src));
        }
    }

    @Override
    public void writeULong(long src)
    {
        // Negative values are rejected, and anything else goes out as eight big-endian bytes.
        if (src < 0)
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        writeLong(src);
    }

    /**
     * Writes a non-negative value in 1-8 bytes, optionally preceded by the byte count.
     * @param src value to set
     * @param write whether to write the byte count first
     */
    @Override
    public void writeULong64ls(long src, boolean write) {
        // Negative values are rejected first, so every later branch sees a value between 0 and
        // Long.MAX_VALUE.
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }
        else if (src <= 0xFFL)
        {
            checkAndWrite(1, write);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFL)
        {
            checkAndWrite(2, write);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFL)
        {
            checkAndWrite(3, write);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFFFL) // maximum 4-byte UInt: 2^32 - 1
        {
            checkAndWrite(4, write);
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFFFFFL) // maximum 5-byte UInt: 2^40 - 1
        {
            checkAndWrite(5, write);
            _data[_position++] = (byte)((src >> 32) & 0xFF);
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFFFFFFFL) // maximum 6-byte UInt: 2^48 - 1
        {
            checkAndWrite(6, write);
            _data[_position++] = (byte)((src >> 40) & 0xFF);
            _data[_position++] = (byte)((src >> 32) & 0xFF);
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFFFFFFFFFFFL) // maximum 7-byte UInt: 2^56 - 1
        {
            checkAndWrite(7, write);
            _data[_position++] = (byte)((src >> 48) & 0xFF);
            _data[_position++] = (byte)((src >> 40) & 0xFF);
            _data[_position++] = (byte)((src >> 32) & 0xFF);
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src > Long.MAX_VALUE)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(Long.MAX_VALUE, src));
        }
        else
        {
            // The eight-byte form covers values from 2^56 up to Long.MAX_VALUE.
            checkAndWrite(8, write);
            _data[_position++] = (byte)((src >> 56) & 0xFF);
            _data[_position++] = (byte)((src >> 48) & 0xFF);
            _data[_position++] = (byte)((src >> 40) & 0xFF);
            _data[_position++] = (byte)((src >> 32) & 0xFF);
            _data[_position++] = (byte)((src >> 24) & 0xFF);
            _data[_position++] = (byte)((src >> 16) & 0xFF);
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
    }

    @Override
    public void writeUShort(int src)
    {
        checkRemaining(2);
        _data[_position++] = (byte)((src >>8) & 0xFF);
        _data[_position++] = (byte) (src & 0xFF);
    }

    /**
     * Writes a 15-bit value in one byte, or in two bytes with the top bit of the first byte set.
     * @param src value to set
     */
    @Override
    public void writeUShort15rb(short src)
    {
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }

        // A non-negative short is at most 0x7FFF, so its high byte fits in seven bits and the 0x80
        // flag marks the two-byte form. For example 200 becomes 0x80 0xC8.
        if (src < 0x80)
        {
            checkRemaining(1);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else
        {
            checkRemaining(2);
            _data[_position++] = (byte)(0x80 | ((src >> 8) & 0xFF));
            _data[_position++] = (byte)(src & 0xFF);
        }
    }

    @Override
    public void writeUShort16ob(int src)
    {
        if (src < 0)
        {
            throw new InvalidDataException(IOMessageKey.VALUE_LESS_THAN_ZERO.format(src));
        }
        else if (src < 0xFE)
        {
            checkRemaining(1);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else if (src <= 0xFFFFL)
        {
            checkRemaining(3);
            _data[_position++] = (byte)0xFE;
            _data[_position++] = (byte)((src >> 8) & 0xFF);
            _data[_position++] = (byte)(src & 0xFF);
        }
        else
        {
            throw new InvalidDataException(IOMessageKey.VALUE_GREATER_THAN_MAXIMUM.format(0xFFFFL, src));
        }
    }

    /**
     * Makes room for <code>size</code> bytes and, if <code>write</code> is set,
     * writes <code>size</code> as a one-byte length prefix first.
     */
    private void checkAndWrite(int size, boolean write)
    {
        // The prefix holds the count of value bytes only, not itself, but the capacity check
        // includes it. Both prefix and value are checked before either is written.
        if (write)
        {
            checkRemaining(size + 1);
            _data[_position++] = (byte)size;
        }
        else
        {
            checkRemaining(size);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeByte(int v) {
        checkRemaining(1);
        _data[_position++] = (byte)(v & 0xFF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeInt(int v) {
        checkRemaining(4);
        _data[_position++] = (byte)((v >>24) & 0xFF);
        _data[_position++] = (byte)((v >>16) & 0xFF);
        _data[_position++] = (byte)((v >>8) & 0xFF);
        _data[_position++] = (byte)((v) & 0xFF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeShort(int v) {
        checkRemaining(2);
        _data[_position++] = (byte)((v >>8) & 0xFF);
        _data[_position++] = (byte) (v & 0xFF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeUTF(String str) throws UnsupportedEncodingException {
        // Only the UTF-8 bytes are written, with no length prefix.
        write(str.getBytes("UTF-8"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeBoolean(boolean v) {
        // A boolean takes one byte: 1 for true, 0 for false.
        checkRemaining(1);
        if(v)
        {
            _data[_position++] = 1;
        }
        else
        {
            _data[_position++] = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeChar(int v) {
        // Only the low 16 bits of the value are written, high byte first.
        writeShort(v);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLong(long v) {
        checkRemaining(8);
        _data[_position++] = (byte)((v>>56) & 0xFF);
        _data[_position++] = (byte)((v>>48) & 0xFF);
        _data[_position++] = (byte)((v>>40) & 0xFF);
        _data[_position++] = (byte)((v>>32) & 0xFF);
        _data[_position++] = (byte)((v>>24) & 0xFF);
        _data[_position++] = (byte)((v>>16) & 0xFF);
        _data[_position++] = (byte)((v>>8) & 0xFF);
        _data[_position++] = (byte)((v) & 0xFF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(DataReader reader, int offset, int size)
    {
        // Room for size bytes is checked before the reader copies into this writer.
        checkRemaining(size);
        try
        {
            reader.copyTo(this, offset,size );
        }
        catch (OutOfBoundsException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) {
        writeByte(b);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b) {
        write(b,0, b.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b, int off, int len) {
        // Capacity is checked before the copy, and the position advances only after it.
        checkRemaining(len);
        System.arraycopy(b, off, _data, _position, len);
        _position += len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeBytes(String str) {
        // The deprecated String.getBytes(int, int, byte[], int) keeps only the low eight bits of
        // each char, so exactly one byte is written per character.
        checkRemaining(str.length());
        str.getBytes(0, str.length(), _data, _position);
        _position += str.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeChars(String str) {
        for (int i = 0, length = str.length(); i < length; ++i)
            writeChar(str.charAt(i));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeDouble(double v) {
        // Double.doubleToLongBits maps every NaN to one canonical bit pattern, so NaN payloads are
        // not kept.
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeFloat(float v) {
        // Float.floatToIntBits likewise maps every NaN to one bit pattern.
        writeInt(Float.floatToIntBits(v));
    }

}
