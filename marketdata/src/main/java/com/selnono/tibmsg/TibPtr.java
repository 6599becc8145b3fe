package com.selnono.tibmsg;

/**
 * A cursor over a message buffer. Numbers are read and written big-endian (network order), each
 * Get and Set moving the location past the bytes it used. Strings hold one character per byte.
 */
public class TibPtr
{
    byte[] buff;
    int loc;

    public TibPtr(byte[] buff)
    {
	this.buff = buff;
	this.loc = 0;
    }

    public int GetLoc()
    {
	return loc;
    }

    public void SetLoc(int loc)
    {
	this.loc = loc;
    }

    public void Increment(int n)
    {
	loc += n;
    }

    public void Decrement(int n)
    {
	loc -= n;
    }

    public void SkipBytes(int n)
    {
	loc += n;
    }

    /**
     * Skips the pad byte that follows a value of odd size, keeping values on 2-byte boundaries.
     */
    public void ShortAlign(int size)
    {
	if ((size & 1) != 0)
	    loc++;
    }

    public byte PeekByte(int pos)
    {
	return buff[pos];
    }

    /**
     * Returns the position of the first b at or after from, or -1.
     */
    public int FindByte(int from, byte b)
    {
	for (int i = from; i < buff.length; i++)
	    if (buff[i] == b)
		return i;
	return -1;
    }

    /**
     * Returns the offset from the location of the first c within the next len bytes, or -1. The
     * location does not move.
     */
    public int IndexOf(char c, int len)
    {
	for (int i = 0; i < len; i++)
	    if (buff[loc + i] == (byte) c)
		return i;
	return -1;
    }

    public byte GetByte()
    {
	return buff[loc++];
    }

    public int GetUByte()
    {
	return buff[loc++] & 0xff;
    }

    public short GetShort()
    {
	return (short) GetUShort();
    }

    public int GetUShort()
    {
	int v = ((buff[loc] & 0xff) << 8) | (buff[loc + 1] & 0xff);
	loc += 2;
	return v;
    }

    public int GetInt()
    {
	int v = ((buff[loc] & 0xff) << 24) | ((buff[loc + 1] & 0xff) << 16) |
	    ((buff[loc + 2] & 0xff) << 8) | (buff[loc + 3] & 0xff);
	loc += 4;
	return v;
    }

    public long GetUInt()
    {
	return GetInt() & 0xffffffffL;
    }

    public long GetLong()
    {
	long hi = GetUInt();
	return (hi << 32) | GetUInt();
    }

    public float GetFloat()
    {
	return Float.intBitsToFloat(GetInt());
    }

    public double GetDouble()
    {
	return Double.longBitsToDouble(GetLong());
    }

    /**
     * Reads len bytes; the text ends at the first NUL among them. "ab\0\0" with len 4 gives
     * "ab" and moves 4 bytes.
     */
    public String GetString(int len)
    {
	int n = 0;
	while (n < len && buff[loc + n] != 0)
	    n++;
	String s = GetString(buff, loc, n);
	loc += len;
	return s;
    }

    public String GetAscii(int len)
    {
	return GetString(len);
    }

    public static String GetString(byte[] b, int off, int len)
    {
	char[] c = new char[len];
	for (int i = 0; i < len; i++)
	    c[i] = (char) (b[off + i] & 0xff);
	return new String(c);
    }

    public byte[] GetOpaque(int len)
    {
	byte[] b = new byte[len];
	System.arraycopy(buff, loc, b, 0, len);
	loc += len;
	return b;
    }

    /**
     * Reads a decimal integer from the next len bytes, after leading blanks, and moves past all
     * len bytes. With signed set a leading '+' or '-' is taken. Text with no digits gives 0.
     */
    public long AtoL(int len, boolean signed)
    {
	int i = loc;
	int end = loc + len;
	long v = 0;
	boolean neg = false;
	while (i < end && buff[i] == ' ')
	    i++;
	if (signed && i < end && (buff[i] == '-' || buff[i] == '+'))
	    neg = (buff[i++] == '-');
	while (i < end && buff[i] >= '0' && buff[i] <= '9')
	    v = v * 10 + (buff[i++] - '0');
	loc = end;
	return neg ? -v : v;
    }

    /**
     * Reads the number in the next len bytes as TibStr.atof does and moves past them.
     */
    public double AtoF(int len)
    {
	String s = GetString(buff, loc, len);
	loc += len;
	return TibStr.atof(s);
    }

    public void SetByte(byte b)
    {
	buff[loc++] = b;
    }

    public void SetShort(short v)
    {
	buff[loc++] = (byte) (v >> 8);
	buff[loc++] = (byte) v;
    }

    public void SetChar(char v)
    {
	SetShort((short) v);
    }

    public void SetInt(int v)
    {
	buff[loc++] = (byte) (v >> 24);
	buff[loc++] = (byte) (v >> 16);
	buff[loc++] = (byte) (v >> 8);
	buff[loc++] = (byte) v;
    }

    public void SetLong(long v)
    {
	SetInt((int) (v >> 32));
	SetInt((int) v);
    }

    public void SetFloat(float v)
    {
	SetInt(Float.floatToIntBits(v));
    }

    public void SetDouble(double v)
    {
	SetLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes the characters, one byte each, and a NUL: length + 1 bytes.
     */
    public void SetString(String s)
    {
	for (int i = 0; i < s.length(); i++)
	    buff[loc++] = (byte) s.charAt(i);
	buff[loc++] = 0;
    }

    public void SetOpaque(byte[] b, int off, int len)
    {
	System.arraycopy(b, off, buff, loc, len);
	loc += len;
    }

    /**
     * Writes each string in exactly size bytes: longer ones are cut, shorter ones NUL-padded.
     */
    public void SetStringArray(String[] strings, int size)
    {
	for (int i = 0; i < strings.length; i++) {
	    String s = strings[i];
	    for (int j = 0; j < size; j++)
		buff[loc++] = (s != null && j < s.length()) ? (byte) s.charAt(j) : 0;
	}
    }

    /**
     * Writes each entry in exactly size bytes: longer ones are cut, shorter ones zero-padded.
     */
    public void SetOpaqueArray(TibOpaque[] opaques, int size)
    {
	for (int i = 0; i < opaques.length; i++) {
	    byte[] b = opaques[i].contents;
	    for (int j = 0; j < size; j++)
		buff[loc++] = (j < b.length) ? b[j] : 0;
	}
    }
}
