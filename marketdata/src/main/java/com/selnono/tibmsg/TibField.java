/*
 * Represents one named field of a TibMsg and converts it between Java objects and the message
 * buffer. Each field holds two TibOneVal slots, a data value and an optional hint, and each slot
 * carries a numeric type code and a byte size taken from the Java class of the value. PackSize and
 * Pack measure and write a field into a TibMsg, while UnPack reads one at a buffer offset, either
 * with its own layout or by handing the field to another decoder chosen by the message's magic
 * value. First and Next walk a message by keeping the current and next offsets, and the typed
 * accessors convert the decoded value or throw a TibException, also leaving the result code in
 * status.
 */
package com.selnono.tibmsg;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class TibField
{
    /**
     * Records the code in status before building the exception, so after a failed accessor status
     * still holds the code even if the caller discards the exception; callers must throw the
     * returned object themselves.
     */
    TibException Error(int status)
    {
	this.status = status;
	return new TibException(TibMsg.ErrorMsg(status), status, "");
    }

    /**
     * Value holder whose type codes are 0 empty, 1 nested message, 2 string, 3 opaque, 4 boolean,
     * 5 signed integer, 6 unsigned integer, 7 floating point, 8 array and 9 partial; size is the
     * payload length in bytes.
     */
    class TibOneVal
    {
	int type;
	int size;
	Object data;

	/**
	 * The type and size come from the Java class alone: a Short gives type 5 size 2 and a Float
	 * gives type 7 size 4; null leaves type 0 and size 0.
	 */
	protected void InitOneVal(TibField field, Object data)
	{
	    this.type = 0;
	    this.size = 0;
	    this.data = data;
	    if (data == null) {
		return;
	    }
	    if (this.data instanceof Number)
		{
		    if (this.data instanceof Byte) {
			this.type = 5;
			this.size = 1;
		    } else if (this.data instanceof Short) {
			this.type = 5;
			this.size = 2;
		    } else if (this.data instanceof Integer) {
			this.type = 5;
			this.size = 4;
		    } else if (this.data instanceof Long) {
			this.type = 5;
			this.size = 8;
		    } else if (this.data instanceof Double) {
			this.type = 7;
			this.size = 8;
		    } else if (this.data instanceof Float) {
			this.type = 7;
			this.size = 4;
		    }
		}
	    else if (this.data instanceof Boolean)
		{
		    this.type = 4;
		    this.size = 1;
		}
	    else if (this.data instanceof String)
		{
		    this.type = 2;
		    // One byte is counted past the characters, so "AAPL" gives size 5.
		    this.size = ((String) this.data).length() + 1;
		}
	    else if (this.data instanceof TibMsg)
		{
		    this.type = 1;
		    // A nested message is measured by its own PackSize, with this field passed in.
		    this.size = ((TibMsg) this.data).PackSize(field);
		}
	    else if (this.data instanceof TibOpaque)
		{
		    this.type = 3;
		    this.size = ((TibOpaque) this.data).contents.length;
		}
	    else if (this.data instanceof TibPartial)
		{
		    this.type = 9;
		    this.size = ((TibPartial) this.data).contents.length;
		}
	    else if (this.data instanceof TibArray)
		{
		    this.type = 8;
		    this.size = ((TibArray) this.data).size;
		}
	    else if (this.data.getClass().isArray())
		{
		    // A plain Java array is wrapped in a TibArray; an empty one leaves the slot with no
		    // data and type 0.
		    TibArray arr = new TibArray(data);
		    if ((this.size = arr.size) > 0)
			{
			    this.data = arr;
			    this.type = 8;
			}
		    else
			{
			    this.data = null;
			}
		}
	    else
		{
		    // Any class not listed leaves the slot empty with type 0, so such a value packs as
		    // nothing.
		    this.data = null;
		}
	}
    }

    /**
     * Result of the last operation: 0 for success, 1 for failure and 11 when First or Next find no
     * field.
     */
    public int status;

    String name;
    /**
     * Name length plus one, or 0 without a name; Pack writes this value as the byte in front of
     * the name.
     */
    int nameSize;
    int sfid;
    /**
     * Pack writes mfid when it is nonzero and sfid otherwise, while UnPack stores the one int it
     * reads into both.
     */
    int mfid;
    int protocol;
    TibOneVal data;
    /**
     * For an array this slot holds the entry type and entry size, and for a partial its size holds
     * the offset; neither has a payload of its own.
     */
    TibOneVal hintData;
    /**
     * When set, a nested message decoded by UnPackOneData is linked to the owning message as its
     * child.
     */
    boolean activeMsgs;

    /**
     * Set by UnPack to the message being read; it bounds reads through its tail and supplies the
     * buffer to RawData.
     */
    TibMsg ownerMsg;
    int currField;
    /**
     * Offset just past the field last decoded, or -1 when there is none; Next starts from here.
     */
    int nextField;
    int enumIndex;
    int rawsize;

    void InitOneType(TibOneVal data, int type)
    {
	data.type = type;
    }

    void InitOneSize(TibOneVal data, int size)
    {
	data.size = size;
    }

    void InitOneData(TibOneVal data, Object new_data)
    {
	data.data = new_data;
    }

    int Protocol()
    {
	return this.protocol;
    }

    /**
     * Resets protocol to 1 and both fids to 0, so a protocol of 2 set through the fid setters does
     * not survive a reset.
     */
    private void InitCommon(String name)
    {
	status      =     0;
	activeMsgs      = false;
	ownerMsg    =  null;
	currField   =    -1;
	nextField   =    -1;
	protocol    =     1;

	this.name   = name;
	if (name == null) {
	    nameSize = 0;
	} else {
	    nameSize = name.length() + 1;
	}

	sfid        =     0;
	mfid        =     0;
	enumIndex   =     0;
	rawsize     =     0;
    }

    /**
     * Creates fresh holders, then for arrays and partials replaces the hint the caller gave with
     * layout values taken from the data.
     */
    private void InitDatas(Object data, Object hint)
    {
	this.data = new TibOneVal();
	hintData = new TibOneVal();

	this.data.InitOneVal(this, data);
	hintData.InitOneVal(this, hint);

	if (this.data.type == 9/* TibPartial */) {
	    // The partial's offset travels in the hint's size field, with type 6 and no payload.
	    hintData.type = 6; // TibUInt8
	    hintData.size = ((TibPartial) (this.data.data)).offset;
	    hintData.data = null;
	}
	else if (this.data.type == 8/* TibArray */)
	    {
		// The hint describes one array entry, such as type 5 size 4 for an int array.
		hintData.type = ((TibArray) (this.data.data)).entryType;
		hintData.size = ((TibArray) (this.data.data)).entrySize;
		hintData.data = null;
	    }
    }

    public TibField()
    {
	InitCommon(null);
	InitDatas(null, null);
    }

    public TibField(String name, Object data)
    {
	InitCommon(name);
	// Copies the other field's value holders by reference, so both fields share them and a later
	// ReUse or UnPack on either changes the values the other sees.
	if (data instanceof TibField)
	    {
		TibField field = (TibField) data;
		this.data     = field.data;
		hintData = field.hintData;
		protocol = field.protocol;
		sfid     = field.sfid;
		mfid     = field.mfid;
	    }
	else
	    {
		InitDatas(data, null);
	    }
    }

    public TibField(String name, Object data, Object hint)
    {
	InitCommon(name);
	InitDatas(data, hint);
    }

    /**
     * Only a signed integer becomes unsigned; its size stays the same and other types are left
     * alone.
     */
    public void SetUnsignedData()
    {
	if (data.type == 5/* TibInt8 */) {
	    data.type = 6/* TibUInt8 */;
	}
    }

    public void SetUnsignedHint()
    {
	if (hintData.type == 5/* TibInt8 */) {
	    hintData.type = 6/* TibUInt8 */;
	}
    }

    /**
     * Clears the existing holders in place instead of making new ones, and through InitCommon also
     * clears activeMsgs, the owner and both field offsets.
     */
    public void ReUse()
    {
	InitCommon(null);
	data.InitOneVal(this, null);
	hintData.InitOneVal(this, null);
    }

    /**
     * Counts the name-length byte, the name, and for each value a flags byte plus a one-byte or
     * four-byte size; for example, name "BID" (4) with an Integer and sfid set gives 1+4+2+4+4 =
     * 15.
     */
    int PackSize()
    {
	int x = 1 + nameSize;
	// A nested message always takes the four-byte size, whatever its length.
	if ((data.size > 255) || (data.type == 1/* TibMsgType */)) {
	    x += (5+data.size);
	} else {
	    x += (2+data.size);
	}
	if (hintData.type != 0/* NULL_TYPE */)
	    {
		if ( hintData.size > 255 )
		    {
			x += (5+ hintData.size);
		    }
		else
		    {
			x += (2+ hintData.size);
		    }
		// The hint of an array or partial writes only its flags and size, so its size, counted
		// above as payload, is taken back out.
		if ((data.type == 9) || (data.type == 8)) {
		    x -= hintData.size;
		}
	    }
	if (sfid != 0 || mfid != 0) {
	    // Room for the single fid int that Pack writes when either id is set.
	    x += 4;
	}

	return x;
    }

    /**
     * Writes each array entry in turn and returns true on failure, that is an entry type or size
     * it does not handle, or contents whose Java class does not match them.
     */
    private boolean PackArray(TibPtr ptr, TibArray arr)
    {
	Object data = arr.contents;
	try {
	    switch (arr.entryType)
		{
		case 2/* TibString */:
		    String[] strings = (String[]) data;
		    // Strings and opaques are written as fixed-width slots of entrySize bytes each.
		    ptr.SetStringArray(strings, arr.entrySize);
		    return false;

		case 3/* TibOpaque */:
		    TibOpaque[] opaques = (TibOpaque[]) data;
		    ptr.SetOpaqueArray(opaques, arr.entrySize);
		    return false;

		case 4/* TibBool */:
		    boolean[] bools = (boolean[]) data;
		    for (int i = 0; i < arr.length; i++) {
			ptr.SetByte(bools[i] ? (byte)1 : (byte)0);
		    }
		    return false;

		case 5/* TibInt */:
		case 6/* TibUInt */:
		    switch (arr.entrySize)
			{
			case 8/* TibInt8 */:
			    long[] longs = (long[]) data;
			    for (int i = 0; i < arr.length; i++) {
				ptr.SetLong(longs[i]);
			    }
			    return false;

			case 4/* TibInt4 */:
			    int[] ints = (int[]) data;
			    for (int i = 0; i < arr.length; i++) {
				ptr.SetInt(ints[i]);
			    }
			    return false;

			case 2/* TibInt2 */:
			    // A char array also counts as size 2, so it is checked for before the short[]
			    // cast.
			    if (data.getClass().getComponentType() == char.class) { // chars are stored in Java as unsigned shorts
				char[] chars = (char[]) data;
				for (int i = 0; i < arr.length; i++) {
				    ptr.SetChar(chars[i]);
				}
			    } else {
				short[] shorts = (short[]) data;
				for (int i = 0; i < arr.length; i++) {
				    ptr.SetShort(shorts[i]);
				}
			    }
			    return false;

			case 1/* TibInt1 */:
			    byte[] bytes = (byte[]) data;
			    for (int i = 0; i < arr.length; i++)
				{
				    ptr.SetByte(bytes[i]);
				}
			    return false;

			default:
			    return true;

			}

		case 7/* TibFloat */:
		    switch (arr.entrySize) {
		    case 8/* TibFloat8 */:
			double[] doubles = (double[]) data;
			for (int i = 0; i < arr.length; i++) {
			    ptr.SetDouble(doubles[i]);
			}
			return false;

		    case 4/* TibFloat4 */:
			float[] floats = (float[]) data;
			for (int i = 0; i < arr.length; i++) {
			    ptr.SetFloat(floats[i]);
			}
			return false;

		    default:
			return true;
		    }

		default:
		    return true;

		}
	}
	catch (ClassCastException e) {
	    return true;
	}
    }

    /**
     * Writes one flags byte (type in the low bits, 0x80 four-byte size, 0x40 hint follows, 0x20
     * fid follows), then the size, then the payload; returns true on failure.
     */
    private boolean PackOneVal(TibPtr ptr, TibOneVal valData)
    {
	int flags = valData.type;
	// A size above 255 cannot fit in one byte, so it and every nested message size take four
	// bytes.
	if ((valData.size > 255) || (valData.type == 1)) {
	    flags |= 0x80;
	}

	// The hint flag goes only on the data value's flags byte; the hint's own flags never carry it.
	if ( (valData != hintData) && (hintData.type != 0) ) {
	    flags |= 0x40;
	}

	if (sfid != 0 || mfid != 0) {
	    flags |= 0x20;
	}

	ptr.SetByte((byte) flags);
	if ( (valData.size > 255) || (valData.type == 1/* TibMsgType */) ) {
	    ptr.SetInt(valData.size);
	} else {
	    ptr.SetByte((byte) valData.size);
	}

	// For an array or partial the hint stops after its size, matching the subtraction in PackSize.
	if ((valData == hintData) && ( (data.type == 9) || (data.type == 8) )) {
	    return false;
	}

	switch (valData.type)
	    {
	    case 1/* TibMsgType */:
		TibMsg msg = (TibMsg) valData.data;
		msg.Pack(this, ptr);
		break;

	    case 2/* TibStringType */:
		String str = (String) valData.data;
		ptr.SetString(str);
		break;

	    case 3:/* TibOpaqueType */
		TibOpaque opaque = (TibOpaque) valData.data;
		ptr.SetOpaque(opaque.contents, 0, opaque.contents.length);
		break;

	    case 4:/* TibBoolType */
		if (((Boolean) valData.data).booleanValue()) {
		    ptr.SetByte((byte) 1);
		} else {
		    ptr.SetByte((byte) 0);
		}
		break;

	    case 5: /* TibSignedIntType */
	    case 6: /* TibUnsignedIntType */

		Number num = (Number) valData.data;
		switch (valData.size)
		    {
		    case 1:/* TibInt1 */
			ptr.SetByte(num.byteValue());
			break;

		    case 2: /* TibInt2 */
			ptr.SetShort(num.shortValue());
			break;

		    case 4: /* TibInt4 */
			ptr.SetInt(num.intValue());
			break;

		    case 8: /* TibInt8 */
			ptr.SetLong(num.longValue());
			break;

		    default:
			// A numeric size other than 1, 2, 4 or 8 reports failure after the flags and size have
			// already been written.
			return true;

		    }

		break;

	    case 7: /* TibFloatType */
		num = (Number) valData.data;
		switch (valData.size) {
		case 4: /* TibFloat4 */
		    ptr.SetFloat(num.floatValue());
		    break;

		case 8: /* TibFloat8 */
		    ptr.SetDouble(num.doubleValue());
		    break;

		default:
		    return true;
		}
		break;

	    case 8: /* TibArrayType */
		TibArray arr = (TibArray) valData.data;
		if (PackArray(ptr, arr)) {
		    return true;
		}
		break;

	    case 9: /* TibPartialType */
		TibPartial part = (TibPartial) valData.data;
		ptr.SetOpaque(part.contents, 0, part.contents.length);
		break;

	    default:
		return true;

	    }

	return false;
    }

    /**
     * Writes the field at loc in the order name-length byte, name, data, optional hint, optional
     * fid, and returns and stores 0 on success or 1 on failure.
     */
    int Pack(TibMsg msg, int loc)
    {
	int retVal;

	if (msg == null) {
	    status = retVal = 1;
	    return retVal;
	}
	TibPtr ptr = msg.ptr;

	ptr.SetLoc(loc);
	ptr.SetByte((byte) nameSize);
	if (nameSize > 0) {
	    ptr.SetString(name);
	}

	if (PackOneVal(ptr, data)) {
	    status = retVal = 1;
	    return retVal;
	}

	if ((hintData.type != 0) && (PackOneVal(ptr, hintData))) {
	    status = retVal = 1;
	    return retVal;
	}

	if (mfid != 0) {
	    ptr.SetInt(mfid);
	} else if (sfid != 0) {
	    ptr.SetInt(sfid);
	}

	status = retVal = 0;
	return retVal;
    }

    /**
     * Decodes array entries once the hint has supplied their type and size, and returns true for
     * an entry type or size it does not handle.
     */
    private boolean UnPackArray(TibPtr ptr, TibOneVal arrData, TibOneVal entData)
    {
	int oldpos = ptr.GetLoc();
	// This is the buffer position of the array payload, recorded by UnPackOneData when the data
	// value was read before the hint.
	int loc = ((Integer) entData.data).intValue();
	Object arr = null;
	if ((entData.size <= 0) || (arrData.size < 0)) {
	    return true;
	}
	// Leftover bytes are dropped by the integer division: a payload of 26 bytes with 8-byte
	// entries gives 3 longs.
	int len = arrData.size/entData.size;
	ptr.SetLoc(loc);

	int i;

	switch (entData.type) {
	case 2/* TibString */:
	    String[] strings = new String[len];
	    for (i = 0; i < len; i++) {
		strings[i]= ptr.GetString(entData.size);
	    }
	    arr = strings;
	    break;

	case 3/* TibOpaque */:
	    TibOpaque[] opaques = new TibOpaque[len];
	    for (i = 0; i < len; i++) {
		opaques[i] = new TibOpaque(ptr.GetOpaque(entData.size));
	    }
	    arr = opaques;
	    break;

	// Boolean entries of width 1, 2, 4 or 8 are accepted, and any nonzero value reads as true.
	case 4/* TibBool */:
	    boolean[] bools = new boolean[len];
	    arr = bools;
	    switch (entData.size) {

	    case 8/* TibInt8 */:
		for (i = 0; i < len; i++) {
		    if (ptr.GetLong() != 0) {
			bools[i] = true;
		    } else {
			bools[i] = false;
		    }
		}
		break;

	    case 4/* TibInt4 */:
		for (i = 0; i < len; i++) {
		    if (ptr.GetInt() != 0) {
			bools[i] = true;
		    } else {
			bools[i] = false;
		    }
		}
		break;

	    case 2/* TibInt2 */:
		for (i = 0; i < len; i++) {
		    if (ptr.GetShort() != 0) {
			bools[i] = true;
		    } else {
			bools[i] = false;
		    }
		}
		break;

	    case 1/* TibInt1 */:
		for (i = 0; i < len; i++) {
		    if (ptr.GetByte() != 0) {
			bools[i] = true;
		    } else {
			bools[i] = false;
		    }
		}
		break;

	    default:
		return true;

	    }
	    break;

	case 5/* TibInt */:
	case 6/* TibUInt */:
	    switch (entData.size)
		{
		case 8/* TibInt8 */:
		    long[] longs = new long[len];
		    arr = longs;
		    for (i = 0; i < len; i++) {
			longs[i] = ptr.GetLong();
		    }
		    break;

		case 4/* TibInt4 */:
		    int[] ints = new int[len];
		    arr = ints;
		    for (i = 0; i < len; i++) {
			ints[i] = ptr.GetInt();
		    }
		    break;

		case 2/* TibInt2 */:
		    short[] shorts = new short[len];
		    arr = shorts;
		    for (i = 0; i < len; i++) {
			shorts[i] = ptr.GetShort();
		    }
		    break;

		case 1/* TibInt1 */:
		    byte[] bytes = new byte[len];
		    arr = bytes;

		    for (i = 0; i < len; i++)
			{
			    bytes[i] = ptr.GetByte();
			}
		    break;

		default:
		    return true;

		}
	    break;

	case 7/* TibFloat */:
	    switch (entData.size) {
	    case 8/* TibFloat8 */:
		double[] doubles = new double[len];
		arr = doubles;
		for (i = 0; i < len; i++) {
		    doubles[i] = ptr.GetDouble();
		}
		break;

	    case 4/* TibFloat4 */:
		float[] floats = new float[len];
		arr = floats;
		for (i = 0; i < len; i++) {
		    floats[i] = ptr.GetFloat();
		}
		break;

	    default:
		return true;
	    }
	    break;

	default:
	    return true;
	}

	TibArray arr2 = new TibArray(null);

	arrData.data = arr2;
	arr2.contents  = arr;
	arr2.length    = len;
	arr2.size      = arrData.size;
	arr2.entryType = entData.type;
	arr2.entrySize = entData.size;
	// Returns to the position after the hint, since the payload was already stepped over when the
	// data value was read.
	ptr.SetLoc(oldpos);

	return false;
    }

    /**
     * Reads the payload for val's type and size into val.data, returning true for a type or size
     * it does not handle.
     */
    boolean UnPackOneData(TibPtr ptr, TibOneVal val)
    {
	switch (val.type) {
	case 1/* TibMsgType */:
	    TibMsg msg = new TibMsg();

	    // The nested message is decoded from the current position in the owner's buffer, after
	    // which the pointer is moved on by the recorded size.
	    msg.UnPack(this, ptr, ownerMsg.buff, ptr.GetLoc());
	    val.data = msg;
	    if (activeMsgs)
		{
		    msg.parent = ownerMsg;
		    ownerMsg.submsg = msg;
		}

	    ptr.Increment(val.size);
	    break;

	case 4/* TibBoolean */:
	    long l;
	    switch (val.size)
		{
		case 8/* TibInt8 */:
		    l = ptr.GetLong();
		    break;

		case 4/* TibInt4 */:
		    l = (long) ptr.GetInt();
		    break;

		case 2/* TibInt2 */:
		    l = (long) ptr.GetShort();
		    break;

		case 1/* TibInt1 */:
		    l = (long) ptr.GetByte();
		    break;

		default:
		    return true;

		}

	    val.data = new Boolean(l != 0);
	    break;

	case 2/* TibString */:
	    String str = ptr.GetAscii(val.size);
	    val.data = str;
	    break;

	case 3/* TibOpaqueType */:
	    byte[] b = ptr.GetOpaque(val.size);
	    val.data = new TibOpaque(b);
	    break;

	case 7/* TibFloat */:
	    double d;
	    switch (val.size)
		{
		case 8/* TibFloat8 */:
		    d = ptr.GetDouble();
		    val.data = new Double(d);
		    break;

		case 4/* TibFloat4 */:
		    d = (double) ptr.GetFloat();
		    val.data = new Float((float) d);
		    break;

		default:
		    return true;

		}

	    break;

	case 8/* TibArray */:
	    // The array payload cannot be decoded yet because the entry layout arrives in the hint, so
	    // its position is saved in the hint and the bytes are skipped.
	    hintData.data = new Integer(ptr.GetLoc());
	    ptr.Increment(val.size);
	    break;

	case 5/* TibInt */:
	    long i1;
	    switch (val.size)
		{
		case 8/* TibInt8 */:
		    i1 = ptr.GetLong();
		    val.data = new Long(i1);
		    break;

		case 4/* TibInt4 */:
		    i1 = (long) ptr.GetInt();
		    val.data = new Integer((int) i1);
		    break;

		case 2/* TibInt2 */:
		    i1 = (long) ptr.GetShort();
		    val.data = new Short((short) i1);
		    break;

		case 1/* TibInt1 */:
		    i1 = (long) ptr.GetByte();
		    val.data = new Byte((byte) i1);
		    break;

		default:
		    return true;

		}

	    break;

	case 6/* TibUInt */:
	    long u1;
	    switch (val.size)
		{
		case 8/* TibUInt8 */:
		    u1 = ptr.GetLong();
		    val.data = new Long(u1);
		    break;

		case 4/* TibUInt4 */:
		    // Unsigned values are stored in signed wrappers of the same width, so 0xFFFF comes
		    // back as Short -1; UnsignedData and Print mask them back.
		    u1 = ptr.GetUInt();
		    val.data = new Integer((int) u1);
		    break;

		case 2/* TibUInt2 */:
		    u1 = (long) ptr.GetUShort();
		    val.data = new Short((short) u1);
		    break;

		case 1/* TibUInt1 */:
		    u1 = (long) ptr.GetUByte();
		    val.data = new Byte((byte) u1);
		    break;

		default:
		    return true;

		}

	    break;

	case 9/* TibPartialType */:
	    byte[] b2 = ptr.GetOpaque(val.size);
	    // The offset starts at 0 and is filled in by UnPackOneVal when the hint is read.
	    val.data = new TibPartial(b2, 0);
	    break;

	default:
	    return true;

	}

	return false;
    }

    /**
     * Reads one flags-and-size header and then the payload, mirroring PackOneVal; returns true on
     * failure.
     */
    private boolean UnPackOneVal(TibPtr ptr, TibOneVal valData)
    {
	int flags;

	flags = ptr.GetUByte();
	// The low five bits hold the type; 0x80 selects a four-byte size.
	valData.type = flags & 0x1f;
	if ((flags & 0x80) > 0) {
	    valData.size = ptr.GetInt();
	} else {
	    valData.size = ptr.GetUByte();
	}

	// The hint of an array or partial has no payload, so its size is not a byte count and is not
	// checked against the buffer.
	if ( ( (data.type != 9/* TibPartialType */)  &&
			(data.type != 8/* TibArray */) )      ||
			(valData != hintData) )
	    {
		if (ownerMsg != null)
		    {
			// The second test catches int overflow: a position of 100 plus a four-byte size of
			// 0x7FFFFFF0 wraps to a negative sum, which the first test alone would accept.
			if ( (ptr.GetLoc()+valData.size > ownerMsg.tail) ||
					(ptr.GetLoc()+valData.size < ptr.GetLoc()) )
			    {
				ReUse();
				return true;
			    }
		    }
	    }

	if (valData != hintData)
	    { /* is a Data field */
		if ((flags & 0x40) > 0)
		    { /* save the hint type */
			// Any nonzero type makes UnPack read a hint next; the real hint type then replaces it
			// when the hint's own flags are read.
			hintData.type = 11;
		    }

	    }
	else
	    { /* is a Hint Field */
		switch (data.type) {
		case 8/* TibArray */:
		    // The array bytes were skipped earlier, so they are decoded now that the entry layout
		    // is known.
		    if (UnPackArray(ptr, data, hintData)) {
			return true;
		    }
		    hintData.data = null;
		    return false;

		case 9/* TibPartialType */:
		    hintData.data = null;
		    ((TibPartial) data.data).offset = hintData.size;  /* save the offset */
		    return false;

		default:
		    /* do nothing     */
		    break;
		}

	    }

	return UnPackOneData(ptr, valData);
    }

    /**
     * Decodes the field that starts at loc in msg, returns and stores 0 or 1, and on success
     * records loc and the following offset for Next.
     */
    int UnPack(TibMsg msg, int loc)
    {
	int retVal;
	int flags;

	if (msg == null)
	    {
		status = retVal = 1;
		return retVal;
	    }

	// ReUse clears activeMsgs, so the caller's setting is saved and put back.
	boolean activeMsgs = this.activeMsgs;
	ReUse();
	this.activeMsgs = activeMsgs;

	TibPtr ptr = msg.ptr;

	ptr.SetLoc(loc);
	ownerMsg = msg;

	// Fields of other message formats are decoded by the matching decoder, whose result is
	// returned at once, so this method does not itself set currField or nextField on those paths.
	switch (this.ownerMsg.magic) {

	case -1722421590: /* decode a rv field */
	    status = retVal = TibRvMsg.RvFieldDecode(ownerMsg, this);
	    return retVal;

	case TibMsg.XREP_MAGIC:
	    status = retVal = TibXrepMsg.XrepFieldDecode(ownerMsg, this);
	    return retVal;

	case TibMsg.RFORM_MAGIC:
	    status = retVal = TibSassMsg.RFormFieldDecode(ownerMsg, this);
	    return retVal;

	case TibMsg.SASS_MAGIC: /* decode a sass field */
	case TibMsg.SASS_MAGIC2:
	    status = retVal = TibSassMsg.SassFieldDecode(ownerMsg, this);
	    return retVal;

	case TibMsg.MFEED_MAGIC: /* decode a mfeed field */
	    status = retVal = TibMfeedMsg.MfeedFieldDecode(ownerMsg, this);
	    return retVal;

	case 286331159:
	    status = retVal = TibIFormMsg.IFormFieldDecode(ownerMsg, this);
	    return retVal;

	default:

	    try
		{
		    /* save the name of field */
		    nameSize = ptr.GetUByte();
		    if (nameSize > 0)
			{
			    if (ownerMsg != null) {
				if ( (ptr.GetLoc()+nameSize > ownerMsg.tail) ||
				        (ptr.GetLoc()+nameSize < ptr.GetLoc()) )
				    {
					ReUse();
					status = retVal = 1;
					return retVal;
				    }
			    }
			    String str = ptr.GetAscii(nameSize);
			    name = str;
			}
		    else
			{
			    name = null;
			}
		    // The data value's flags are peeked before UnPackOneVal consumes them so that the fid
		    // bit can be tested after both values are read.
		    flags = (int) (ptr.PeekByte(ptr.GetLoc())) & 0xff;

		    /* save the data field  */
		    if (UnPackOneVal(ptr, data))
			{
			    status = retVal = 1;
			    return retVal;
			}

		    if ( (hintData.type != 0/*NullDataType*/) &&
				    (UnPackOneVal(ptr, hintData)) )
			{
			    status = retVal = 1;
			    return retVal;
			}

		    if ((flags & 0x20) != 0) {
			// One int is read and stored into both ids, so which id was packed cannot be told
			// apart here.
			sfid = mfid = ptr.GetInt();
		    }
		}

	    catch(ArrayIndexOutOfBoundsException e)
		{
		    // A buffer that ends before the field does is reported as failure rather than as an
		    // exception.
		    status = retVal = 1;
		    return retVal;
		}

	    break;

	}

	currField = loc;
	nextField = ptr.GetLoc();
	status = retVal = 0;

	return retVal;
    }


    /**
     * Starts iteration at msg's first field, returning 11 when there is none; callers then call
     * Next while the result is 0.
     */
    public int First(TibMsg msg)
    {
	int retVal;

	if (msg == null)
	    {
		status = retVal = 1;
		return retVal;
	    }

	if ((currField = msg.First()) == -1)
	    {
		status = retVal = 11;
		return retVal;
	    }

	UnPack(msg, currField);

	return status;
    }

    /**
     * Decodes the field at nextField, returning 11 when no message has been read or the end of the
     * message has been reached.
     */
    public int Next()
    {
	int retVal;

	if (ownerMsg == null)
	    {
		status = retVal = 11;
		return retVal;
	    }
	if (nextField == -1 || nextField >= ownerMsg.tail)
	    {
		status = retVal = 11;
		return retVal;
	    }

	UnPack(ownerMsg, nextField);
	return status;
    }


    public String Name()
    {
	return name;
    }

    public int NameSize()
    {
	return nameSize;
    }

    public int Type()
    {
	return data.type;
    }

    public int Size()
    {
	return data.size;
    }

    public int RawSize()
    {
	return rawsize;
    }

    public int CurrentField()
    {
	return currField;
    }

    public Object Data()
    {
	return data.data;
    }


    /**
     * Copies rawsize bytes from the start of the current field and puts the buffer position back;
     * returns null with no current field or rawsize of zero.
     */
    public byte [] RawData()
    {
	if ((currField < 0) || (rawsize <= 0))
	    {
		return null;
	    }

	TibPtr ptr = ownerMsg.ptr;
	int oldpos = ptr.GetLoc();
	ptr.SetLoc(currField);
	byte [] raw = ptr.GetOpaque(rawsize);

	ptr.SetLoc(oldpos);
	return raw;
    }

    public int HintType()
    {
	return hintData.type;
    }

    public int HintSize()
    {
	return hintData.size;
    }

    public Object HintData()
    {
	return hintData.data;
    }

    /**
     * Numbers are narrowed by Java's rules, so an Integer 300 gives 44; strings go through
     * Byte.decode, which also takes hex such as "0x1F".
     */
    public byte ByteData() throws TibException
    {
	if (data.data instanceof Number) {
	    return ((Number) data.data).byteValue();
	}
	if (data.data instanceof Boolean) {
	    return ((Boolean) data.data).booleanValue() ? (byte) 1 : (byte) 0;
	}
	if (data.data instanceof String) {
	    try {
		return Byte.decode((String) data.data).byteValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public short ShortData() throws TibException
    {
	if (data.data instanceof Number) {
	    return ((Number) data.data).shortValue();
	}
	if (data.data instanceof String) {
	    try {
		return Short.decode((String) data.data).shortValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public int IntData() throws TibException
    {
	if (data.data instanceof Number) {
	    return ((Number) data.data).intValue();
	}
	if (data.data instanceof String) {
	    try {
		return Integer.decode((String) data.data).intValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public long LongData() throws TibException
    {
	if (data.data instanceof Number) {
	    return ((Number) data.data).longValue();
	}
	if (data.data instanceof String) {
	    try {
		// Long.valueOf, unlike the decode calls above, takes only decimal, so "0x1F" fails here.
		return Long.valueOf((String) data.data).longValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public float FloatData() throws TibException
    {
	if (data.data instanceof Number) {
	    return ((Number) data.data).floatValue();
	}
	if (data.data instanceof String) {
	    try {
		return Float.valueOf((String) data.data).floatValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public double DoubleData() throws TibException
    {
	if (data.data instanceof Number) {
	    return ((Number) data.data).doubleValue();
	}
	if (data.data instanceof String) {
	    try {
		return Double.valueOf((String) data.data).doubleValue();
	    } catch (NumberFormatException e) {
	    }
	}

	throw Error(1);
    }
    
    /**
     * Masks a type-6 value to its width, so a one-byte value stored as Byte -1 gives 255; any
     * other number type falls to the string case and then fails.
     */
    public long UnsignedData() throws TibException
    {
	if ((data.data instanceof Number) &&
		(data.type == 6)) {
	    long l = 0;
	    switch (data.size) {
	    case 1:
		l = (((Number)data.data).longValue()) & 0xFFL;
		break;
	    case 2:
		l = (((Number)data.data).longValue()) & 0xFFFFL;
		break;
	    case 4:
		l = (((Number)data.data).longValue()) & 0xFFFFFFFFL;
		break;
	    case 8:
		l = ((Number)data.data).longValue();
		break;
	    default:
		throw Error(1);
	    }
	    return l;
	}
	if (data.data instanceof String) {
	    try {
		long l = Long.valueOf((String) data.data).longValue();
		// A negative string value fails; the TibException is not a NumberFormatException, so the
		// catch below does not stop it.
		if (l < 0) throw Error(1);
		return l;
	    } catch (NumberFormatException e) {
	    }
	}

	throw Error(1);
    }

    public String[] StringArrayData() throws TibException
    {
	// After unpacking, the hint's type is the array's entry type, so 2 here means string entries.
	if ((data.type != 8) ||
		(hintData.type != 2)) {
	    throw Error(1);
	}
	return (String[]) ((TibArray) data.data).contents;
    }

    public TibOpaque[] OpaqueArrayData() throws TibException
    {
	if ((data.type != 8) ||
		(hintData.type != 3)) {
	    throw Error(1);
	}
	return (TibOpaque[]) ((TibArray) data.data).contents;
    }

    public String StringData()
    {
	// An empty value gives the text "null".
	return String.valueOf(data.data);
    }

    public String StringData(String encoding)
    {
	String string = null;
	try {
	    // Takes the string back to its one-byte-per-char form and reads those bytes in the given
	    // encoding; an unsupported encoding gives null.
	    byte[] bytes = String.valueOf(data.data).getBytes("ISO-8859-1");
	    string = new String(bytes, encoding);
	} catch (UnsupportedEncodingException e) {
	}
	return string;
    }

    /**
     * The hint accessors follow the same conversion rules as the data accessors above.
     */
    public byte ByteHint() throws TibException
    {
	if (hintData.data instanceof Number) {
	    return ((Number) hintData.data).byteValue();
	}
	if (hintData.data instanceof Boolean) {
	    return ((Boolean) hintData.data).booleanValue() ? (byte) 1 : (byte) 0;
	}
	if (hintData.data instanceof String) {
	    try {
		return Byte.decode((String) hintData.data).byteValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public short ShortHint() throws TibException
    {
	if (hintData.data instanceof Number) {
	    return ((Number) hintData.data).shortValue();
	}
	if (hintData.data instanceof String) {
	    try {
		return Short.decode((String) hintData.data).shortValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public int IntHint() throws TibException
    {
	if (hintData.data instanceof Number) {
	    return ((Number) hintData.data).intValue();
	}
	if (hintData.data instanceof String) {
	    try {
		return Integer.decode((String) hintData.data).intValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public long LongHint() throws TibException
    {
	if (hintData.data instanceof Number) {
	    return ((Number) hintData.data).longValue();
	}
	if (hintData.data instanceof String) {
	    try {
		return Long.valueOf((String) hintData.data).longValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public float FloatHint() throws TibException
    {
	if (hintData.data instanceof Number) {
	    return ((Number) hintData.data).floatValue();
	}
	if (hintData.data instanceof String) {
	    try {
		return Float.valueOf((String) hintData.data).floatValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw Error(1);
    }

    public double DoubleHint() throws TibException
    {
	if (hintData.data instanceof Number) {
	    return ((Number) hintData.data).doubleValue();
	}
	if (hintData.data instanceof String) {
	    try {
		return Double.valueOf((String) hintData.data).doubleValue();
	    } catch (NumberFormatException e) {
	    }
	}

	throw Error(1);
    }

    public String StringHint()
    {
	return String.valueOf(hintData.data);
    }

    public String StringHint(String encoding)
    {
	String string = null;
	try {
	    byte[] bytes = String.valueOf(hintData.data).getBytes("ISO-8859-1");
	    string = new String(bytes, encoding);
	} catch (UnsupportedEncodingException e) {
	}
	return string;
    }

    public int SassFid()
    {
	return sfid;
    }

    public void SetSassFid(int fid)
    {
	sfid = fid;
	// Protocol is 1 while both ids are zero and 2 once either is set.
	protocol = (mfid == 0 && sfid == 0) ? 1
		: 2;
    }

    public int MfeedFid()
    {
	return mfid;
    }

    public void SetMfeedFid(int numId)
    {
	mfid = numId;
	protocol = (mfid == 0 && sfid == 0) ? 1
		: 2;
    }

    /**
     * These four calls pass the whole field to TibMfeedMsg.
     */
    public String LongName()
    {
	return (TibMfeedMsg.LongName(this));
    }

    public int StringSize()
    {
	return (TibMfeedMsg.StringSize(this));
    }

    public int ExpandedSize()
    {
	return (TibMfeedMsg.ExpandedSize(this));
    }

    public int IsInteger()
    {
	return (TibMfeedMsg.IsInteger(this));
    }

    public int EnumIndex()
    {
	return enumIndex;
    }

    public int GetMfeedEncodeFormat()
    {
	// 0 when the field has not been read from a message.
	return ((ownerMsg == null) ? 0
		: ownerMsg.cur_encode);
    }

    /**
     * Prints one line of name, type name, size, value and hint, indented by the owner's current
     * indent, and prints nested messages two columns deeper between braces.
     */
    public void Print(PrintWriter out)
    {
	int old_indent = (ownerMsg != null) ? ownerMsg.indent : 0;

	out.print( TibStr.FormatStr(old_indent, "") );
	if (name != null) {
	    out.print( TibStr.FormatStr(-14, name) + " : " );
	}

	out.print( TibStr.FormatStr(-7, TibMsg.TypeStr(data.type)) + " " +
		TibStr.FormatInt(3, data.size) + " : " );
	switch (data.type) {
	case 1/* TibMsgType */:
	    TibMsg submsg = (TibMsg) data.data;
	    submsg.indent = old_indent + 2;
	    out.println("{");
	    submsg.Print(out);
	    out.print( TibStr.FormatStr(old_indent, "") + "} " );
	    break;

	case 2/* TibString */:
	    String str = (String) data.data;
	    // Output is cut to data.size characters, which counts the extra byte added for strings.
	    if (str.length() > data.size) {
		out.print("\"" + str.substring(0, data.size) + "\" ");
	    } else {
		out.print("\"" + str + "\" ");
	    }
	    break;

	case 4/* TibBool */:
	case 5/* TibInt */:
	case 7/* TibFloat */:
	    out.print(data.data.toString() + " ");
	    break;

	case 6/* TibUInt */:
	    if (data.data instanceof Byte) {
		// Masking undoes the signed storage, so Byte -1 prints as 255.
		int uint1 = (((Byte) data.data).shortValue()) & 0xFF;
		out.print(uint1 + " ");
	    } else if (data.data instanceof Short) {
		int uint2 = (((Short) data.data).intValue()) & 0xFFFF;
		out.print(uint2 + " ");
	    } else if (data.data instanceof Integer) {
		long uint4 = (((Integer)
			data.data).longValue()) & 0xFFFFFFFFL;
		out.print(uint4 + " ");
	    } else if (data.data instanceof Long) {
		out.print(data.data.toString() + " ");
	    }
	    break;

	case 3/* TibOpaque */:
	    String opq = ((TibOpaque) data.data).toVerboseString();
	    if (opq.length() > data.size) {
		out.print("[" + opq.substring(0, data.size) + "] ");
	    } else {
		out.print("[" + opq + "] ");
	    }
	    break;

	case 8/* TibArray */:
	    TibArray arr = (TibArray) data.data;
	    out.print("[" + arr.toVerboseString() + "] ");
	    break;

	case 9/* TibPartial */:
	    TibPartial part = (TibPartial) data.data;
	    out.print("[" + part.toVerboseString() + "] ");
	    break;

	case 0/* NULL_TYPE */:
	    break;

	default:
	    out.print("*** BADDATA*** ");
	    break;
	}

	// The hint of an array or partial only describes layout, so it is not printed.
	if ((data.type != 9) &&
		(data.type != 8)) {
	    switch (hintData.type) {
	    case 2/* TibString */:
		out.print("<\"" + (String) hintData.data + "\"> ");
		break;

	    case 4/* TibBool */:
	    case 5/* TibInt */:
	    case 7/* TibFloat */:
		out.print("<" + hintData.data.toString() + "> ");
		break;

	    case 6/* TibUInt */:
		if (hintData.data instanceof Byte) {
		    int uint1 = (((Byte) hintData.data)
			    .shortValue()) & 0xFF;
		    out.print("<" + uint1 + "> ");
		} else if (hintData.data instanceof Short) {
		    int uint2 = (((Short) hintData.data).intValue()) & 0xFFFF;
		    out.print("<" + uint2 + "> ");
		} else if (hintData.data instanceof Integer) {
		    long uint4 = (((Integer)
			    hintData.data).longValue()) & 0xFFFFFFFFL;
		    out.print("<" + uint4 + "> ");
		} else if (hintData.data instanceof Long) {
		    out.print("<" + hintData.data.toString() + "> ");
		}
		break;

	    case 3/* TibOpaque */:
		TibOpaque opGuts = (TibOpaque) hintData.data;
		out.print("<" + opGuts.toVerboseString() + ">");
		break;

	    case 0/* NULL_TYPE */:
		break;

	    default:
		out.print("*** BADDATA*** ");
		break;
	    }
	}

	out.println();
	// A field printed outside any message flushes the writer itself.
	if (ownerMsg == null) {
	    out.flush();
	}
    }

}
