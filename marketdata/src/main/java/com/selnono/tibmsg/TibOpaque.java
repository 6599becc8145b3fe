package com.selnono.tibmsg;

/**
 * Uninterpreted bytes carried by a field (type 3).
 */
public class TibOpaque
{
    public byte[] contents;

    public TibOpaque(byte[] contents)
    {
	this.contents = contents;
    }

    /**
     * The bytes as characters, one per byte, with bytes outside printable ASCII shown as '.'.
     */
    public String toVerboseString()
    {
	return TibOpaque.Printable(contents);
    }

    static String Printable(byte[] b)
    {
	StringBuffer sb = new StringBuffer(b.length);
	for (int i = 0; i < b.length; i++)
	    sb.append((b[i] >= 32 && b[i] < 127) ? (char) b[i] : '.');
	return sb.toString();
    }
}
