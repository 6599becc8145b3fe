package com.selnono.tibmsg;

/**
*
* The TibArray class is a wrapper for arrays of primitive data.
*/
public class TibArray
{
    public Object contents;
    public int    entryType;
    public int    entrySize;
    public int    length;
    public int    size;
/**
*
* Array constructor. In Java, arrays are objects and carry around their
* size and type with them. Primitive arrays and string arrays are
* wrapped; any other object gives an empty TibArray.
*
* @param objX  Any primitive array or string array.
*
* @see TibArray.toString, TibArray.toVerboseString
*/
    public TibArray(Object objX)
    {
	Class objC, compC;

	// A null argument returns at once, leaving contents null and every int field at its default of
	// zero.
	if (objX == null)
	    return;
	objC  = objX.getClass();
	compC = objC.getComponentType();
	// Type 0 marks input that is not a supported array, and the block at the end then clears every
	// field.
	entryType = 0;
	if (objC.isArray())
	{
	    if (compC == boolean.class)
	    {
		entryType = 4;
		entrySize = 1;
		length    = ((boolean[])objX).length;
	    }
	    else if (compC == byte.class)
	    {
		entryType = 6;
		entrySize = 1;
		length    = ((byte[])objX).length;
	    }
	    else if (compC == char.class)
	    {
		// char shares type 6 with byte, and short shares size 2 with char, so toVerboseString
		// tells char from short by the array's component type.
		entryType = 6;
		entrySize = 2;
		length    = ((char[])objX).length;
	    }
	    else if (compC == double.class)
	    {
		entryType = 7;
		entrySize = 8;
		length    = ((double[])objX).length;
	    }
	    else if (compC == float.class)
	    {
		entryType = 7;
		entrySize = 4;
		length    = ((float[])objX).length;
	    }
	    else if (compC == long.class)
	    {
		entryType = 5;
		entrySize = 8;
		length    = ((long[])objX).length;
	    }
	    else if (compC == int.class)
	    {
		entryType = 5;
		entrySize = 4;
		length    = ((int[])objX).length;
	    }
	    else if (compC == short.class)
	    {
		entryType = 5;
		entrySize = 2;
		length    = ((short[])objX).length;
	    }
	    else if (objX instanceof String[])
	    {
		// For strings the entry size is the longest string's length: {"ab","xyz"} gives entrySize
		// 3, length 2, size 6. An empty array gives all zeros.
		int maxLen = 0;
		for (int i = 0; i < ((String[])objX).length; i++)
		{
		    if (((String[])objX)[i] != null && ((((String[])objX)[i]).length()) > maxLen)
			maxLen = (((String[])objX)[i]).length();
		}
		entryType = 2;
		entrySize = maxLen;
		length    = ((String[])objX).length;
	    }
	}
	if (entryType == 0)
	{
	    contents  = null;
	    length    = 0;
	    size      = 0;
	    entrySize = 0;
	}
	else
	{
	    contents  = objX;
	    // The source array is kept by reference, so later changes to it show through. For numbers
	    // size counts bytes: an int[10] gives 40.
	    size      = length * entrySize;
	}
    }

    /**
     * Copies a String or TibOpaque array using a fixed entry size.
     * Invalid input, such as a null source array, a non-positive entry
     * size/count or fewer source entries than requested, gives an
     * empty TibArray.
     * @param  obj    a String[] or TibOpaque[] source array.
     * @param  num    the number of entries in the array element to be
     *                instantiated. Must be positive.
     * @param  len    the length of each entry in the array element
     *                (i.e. number of chars or bytes). Must be positive
     *                but may be longer or shorter than the source
     *                entries: longer strings are cut, shorter opaque
     *                entries are padded with zeros.
     */

    public TibArray(Object obj, int num, int len )
    {
	// Fields are cleared first so every early return and every rejected type leaves an empty
	// array.
	entryType = 0;
	contents  = null;
	length    = 0;
	size      = 0;
	entrySize = 0;

	if ( obj == null
	     || num <= 0
	     || len <= 0 )

	    return;

	// A null entry, or fewer source entries than num, throws inside this block, and the catch
	// resets to empty.
	try
	{
	    if (obj instanceof String[])
	    {
		entryType  = 2;
		entrySize  = len;
		length     = num;
		size       = length * entrySize;
		contents   = new String [ length ];

		// Strings longer than len are cut to len chars, so "abcdef" with len 4 gives "abcd".
		// Shorter strings are copied without padding.
		for ( int i = 0; i < length; ++i)

		    if ( ((String [])obj)[i].length() > entrySize )

			((String [])(contents))[i] = (((String [])obj)[i]).substring ( 0, entrySize );

		    else

			((String [])(contents))[i] = new String ( ((String [])obj)[i] );
	    }
	    else if (obj instanceof TibOpaque[])
	    {

		entryType = 3;
		entrySize = len;
		length    = num;
		size      = length * entrySize;

		contents   = new TibOpaque [ length ];

		for ( int i = 0; i < length; ++i )
		{
		    // Each entry gets its own buffer of exactly len bytes: a 3-byte source with len 5
		    // gives those 3 bytes followed by 2 zero bytes.
		    byte [] buf2 = new byte [ entrySize ];


		    if (((TibOpaque[])obj)[i].contents.length > entrySize)
		    {

			/* exact copy the amount of the TibOpaque field we need */

			System.arraycopy ( ((TibOpaque[])obj)[i].contents, 0, buf2, 0, entrySize );
			((TibOpaque[])contents)[i] = new TibOpaque ( buf2 );
		    }
		    else
		    {
			/* shorter source entries leave the rest of the buffer zero-filled */

			System.arraycopy ( ((TibOpaque[])obj)[i].contents, 0, buf2, 0, ((TibOpaque[])obj)[i].contents.length );

			((TibOpaque[])contents)[i] = new TibOpaque ( buf2 );
		    }
		}
	    }
	}
        catch (Exception e)
        {
	    /* bad input: fall back to an empty array */

	    entryType = 0;
	    contents  = null;
	    length    = 0;
	    size      = 0;
	    entrySize = 0;
        }
    }

/**
*
* A simple method that describes this TibArray object.
*
* @return  A string in form 'xxx array, num=n, esize=m'.
*
* @see TibArray.toVerboseString
*/
    @Override
    public String toString()
    {
	return TibMsg.TypeStr(entryType) + " array, num=" + length +
	    ", esize=" + entrySize;
    }

/**
*
* This method generates a detailed description of this TibArray object.
*
* @return  A string describing the type and contents of this object.
*
* @see TibArray.toString
*/
    public String toVerboseString()
    {
	StringBuffer sb = new StringBuffer();

	sb.append(toString() + ", {");

	switch ( entryType )
	{
	case 4: /* boolean */
	{
		boolean [] boolC = (boolean[])contents;
		for (int i=0; i<length; i++)
		{
		    sb.append ((new Boolean(boolC[i])).toString());
		    sb.append(',');
		}
	}
		break;

	case 2: /* string */
	    for (int i=0; i < length; i++)
	    {
		sb.append( ((String[])contents)[i] );
		sb.append(',');
	    }
	break;

	case 3: /* TibOpaque */
	    for (int i=0; i < length; i++)
	    {
		sb.append ( ((TibOpaque[])contents)[i].toVerboseString() );
		sb.append(',');
	    }
	    break;

	case 5: /* integer */
	case 6: /* byte or char */

	    // Within types 5 and 6 the entry size selects the Java array type: 1 is byte, 2 is char or
	    // short, 4 is int, 8 is long.
	    switch ( entrySize )
	    {
	    case 1:
	{
		byte [] byteC = (byte[])contents;
		for (int i=0; i<length; i++)
		{
		    sb.append ((new Byte(byteC[i])).toString());
		    sb.append(',');
		}
	}
	    break;

	    case 2:

		// Size 2 is shared by char (type 6) and short (type 5), so the runtime component type
		// decides the cast.
		if ( contents.getClass().getComponentType() == char.class)
		{
		    char[] charC = (char[])contents;
		    for (int i=0; i<length; i++)
		    {
			sb.append ((new Character(charC[i])).toString());
			sb.append(',');
		    }
		}
		else
		{
		    short[] shortC = (short[])contents;
		    for (int i=0; i<length; i++)
		    {
			sb.append ((new Short(shortC[i])).toString());
			sb.append(',');
		    }
		}
		break;

	    case 4:
	{
		int [] intC = (int[])contents;
		for (int i=0; i<length; i++)
		{
		    sb.append ((new Integer(intC[i])).toString());
		    sb.append(',');
		}
	}
	    break;

	    case 8:
	{
		long [] longC = (long[])contents;
		for (int i=0; i<length; i++)
		{
		    sb.append ((new Long(longC[i])).toString());
		    sb.append(',');
		}
	}
	    break;
	    }
	    break;

	case 7: /* float or double */

	    switch ( entrySize )
	    {
	    case 8:
	    {
		double [] dblC = (double[])contents;
		for (int i=0; i<length; i++)
		{
		    sb.append ((new Double(dblC[i])).toString());
		    sb.append(',');
		}
	    }
	    break;

	    case 4:
	    {
		float [] fltC = (float[])contents;
		for (int i=0; i<length; i++)
		{
		    sb.append ((new Float(fltC[i])).toString());
		    sb.append(',');
		}
	    }
	    break;
	};
	break;
	}
	// Each entry leaves a trailing comma, and the last one becomes the closing brace, so an int
	// array {1,2} ends in "{1,2}". An empty array has no comma to replace, so '}' is appended
	// instead.
	if (length == 0)
	    sb.append('}');
	else
	    sb.setCharAt(sb.length()-1, '}');
	return sb.toString();
    }
}
