package com.selnono.tibmsg;

/**
 * A partial update (type 9): contents replace the bytes of the field's value from offset on.
 */
public class TibPartial
{
    public byte[] contents;
    public int offset;

    public TibPartial(byte[] contents, int offset)
    {
	this.contents = contents;
	this.offset = offset;
    }

    public String toVerboseString()
    {
	return "offset=" + offset + ", " + TibOpaque.Printable(contents);
    }
}
