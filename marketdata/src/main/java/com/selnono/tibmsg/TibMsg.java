package com.selnono.tibmsg;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A self-describing message: a list of named fields, each holding a typed value and an optional
 * hint (see TibField for the field layout). The fields are kept packed in buff from head to tail,
 * so appending writes them in place and packing copies them out.
 *
 * A packed message starts with an 8-byte header, the magic 0x11111113 and the byte count of the
 * fields that follow, both big-endian ints. UnPack also takes buffers in the formats that have
 * their own decoders here: a Marketfeed record (first and last byte FS), a SASS qform message
 * (magic 0x11111111 or 0x11111112), a SASS rform message (first two bytes 0x7e) and an xrep
 * message (magic 12345); those are read field by field in place and are not appended to.
 *
 * Activate makes a nested message field the target of Append, Get and the field walk, and
 * Activate(null) returns to the outer message.
 */
public class TibMsg
{
    static final int TIBMSG_MAGIC = 286331155;	/* 0x11111113 */
    static final int SASS_MAGIC   = 286331153;
    static final int SASS_MAGIC2  = 286331154;
    static final int MFEED_MAGIC  = 286331157;
    static final int RFORM_MAGIC  = 32382;	/* 0x7e7e */
    static final int XREP_MAGIC   = 12345;
    static final int HEADER_SIZE  = 8;

    public int status;

    int magic;
    byte[] buff;
    TibPtr ptr;
    int head;
    int tail;
    int size;
    int protocol;
    int transport;
    /** 1 when buff was allocated here, 0 when it is the caller's or the outer message's. */
    int memory;
    int userSize;

    /* Marketfeed decoding state: a partial update to be continued, the current text encoding. */
    Object prevDict;
    int prevLoc;
    int prevMfid;
    int cur_encode;

    /* A message's own choice of enum expansion, used instead of the global one when set. */
    boolean useInstExp;
    boolean instExp;

    int indent;
    TibMsg parent;
    TibMsg submsg;

    /**
     * One entry per active nested message, outermost first: the head and tail of the message
     * around it, and where the length of the nested field is stored.
     */
    private ArrayList<int[]> frames = new ArrayList<int[]>();
    /** Byte count of a buffer decoded in another format. */
    private int rawSize;

    public TibMsg()
    {
	buff = new byte[256];
	memory = 1;
	ReUse();
    }

    TibException Error(int status)
    {
	this.status = status;
	return new TibException(ErrorMsg(status), status, "");
    }

    TibException Error(int status, String info)
    {
	this.status = status;
	return new TibException(ErrorMsg(status), status, info);
    }

    /**
     * Text of a status: 1 bad argument or value, 2 unknown format or truncated message, 3 buffer
     * too small, 7 file unreadable or invalid, 9 not found, 11 no more fields (or a field that
     * cannot be decoded), 13 dictionary already loaded.
     */
    public static String ErrorMsg(int status)
    {
	switch (status) {
	case 0: return "no error";
	case 1: return "invalid argument or data";
	case 2: return "message is not in a known format or is truncated";
	case 3: return "buffer too small";
	case 7: return "file cannot be read or is not valid";
	case 9: return "not found";
	case 11: return "no more fields";
	case 13: return "dictionary already loaded";
	default: return "error " + status;
	}
    }

    public static String TypeStr(int type)
    {
	switch (type) {
	case 0: return "Null";
	case 1: return "TibMsg";
	case 2: return "String";
	case 3: return "Opaque";
	case 4: return "Bool";
	case 5: return "Int";
	case 6: return "UInt";
	case 7: return "Real";
	case 8: return "Array";
	case 9: return "Partial";
	default: return "Unknown";
	}
    }

    private void Clear()
    {
	magic = TIBMSG_MAGIC;
	head = 0;
	tail = 0;
	size = 0;
	status = 0;
	protocol = 1;
	transport = 0;
	userSize = 0;
	prevDict = null;
	prevLoc = 0;
	prevMfid = 0;
	cur_encode = 0;
	parent = null;
	submsg = null;
	frames.clear();
	rawSize = 0;
    }

    /**
     * Empties the message for building a new one. A buffer of the caller's is let go, not
     * written to.
     */
    public int ReUse()
    {
	if (memory == 0) {
	    buff = new byte[256];
	    memory = 1;
	}
	ptr = new TibPtr(buff);
	Clear();
	return 0;
    }

    private int RootHead()
    {
	return frames.isEmpty() ? head : frames.get(0)[0];
    }

    private int RootTail()
    {
	return frames.isEmpty() ? tail : frames.get(0)[1];
    }

    /**
     * Makes buff a buffer of this message's own with room for cap bytes, keeping what is in it.
     */
    private void Reserve(int cap)
    {
	if (memory == 1 && buff.length >= cap)
	    return;
	byte[] b = new byte[Math.max(cap * 2, 256)];
	System.arraycopy(buff, 0, b, 0, RootTail());
	buff = b;
	ptr = new TibPtr(b);
	memory = 1;
    }

    /**
     * Decodes a packed buffer, which stays in use (it is not copied) until the next UnPack or
     * ReUse. Throws with status 2 when the buffer is in no known format or is shorter than its
     * header says.
     */
    public int UnPack(byte[] data) throws TibException
    {
	if (data == null)
	    throw Error(1);
	Clear();
	buff = data;
	memory = 0;
	ptr = new TibPtr(data);
	rawSize = data.length;

	int n = data.length;
	int m = (n >= HEADER_SIZE) ? ptr.GetInt() : 0;
	if (n > 0 && data[0] == TibMfeedMsg.MFEED_FS) {
	    userSize = n;
	    ptr.SetLoc(1);		/* the header follows the FS */
	    status = TibMfeedMsg.DecodeMfeedMsg(this, ptr);
	} else if (m == TIBMSG_MAGIC) {
	    int len = ptr.GetInt();
	    if (len < 0 || len > n - HEADER_SIZE) {
		status = 2;
	    } else {
		head = HEADER_SIZE;
		tail = HEADER_SIZE + len;
		size = len;
	    }
	} else if (m == SASS_MAGIC || m == SASS_MAGIC2 ||
		   (n >= 24 && m == XREP_MAGIC)) {
	    magic = m;
	    tail = n;
	    size = n;
	} else if (n >= 2 && (data[0] & 0xff) == 0x7e && (data[1] & 0xff) == 0x7e) {
	    magic = RFORM_MAGIC;
	    tail = n;
	    size = n;
	} else {
	    status = 2;
	}
	ptr.SetLoc(head);
	if (status != 0) {
	    head = 0;
	    tail = 0;
	    size = 0;
	    throw Error(status);
	}
	return 0;
    }

    /**
     * Decodes a nested message field in place: the fields lie in buff from loc on, as many bytes
     * as the field's value (or, once the value is read, its hint) declares. p is the outer
     * message's cursor and is not moved.
     */
    int UnPack(TibField field, TibPtr p, byte[] buff, int loc)
    {
	Clear();
	this.buff = buff;
	this.ptr = new TibPtr(buff);
	memory = 0;
	head = loc;
	size = (field.data.data == null) ? field.data.size : field.hintData.size;
	tail = loc + size;
	return 0;
    }

    /**
     * Bytes that Pack(byte[]) writes: the header and the fields, or for a buffer decoded in
     * another format, that buffer.
     */
    public int PackSize()
    {
	if (magic != TIBMSG_MAGIC)
	    return rawSize;
	return HEADER_SIZE + RootTail() - RootHead();
    }

    /**
     * Bytes that Pack(TibField, TibPtr) writes as the value of a nested message field.
     */
    int PackSize(TibField field)
    {
	return RootTail() - RootHead();
    }

    /**
     * Writes the packed message at the start of buffer and returns its size. Throws with
     * status 3 when the buffer is smaller than PackSize().
     */
    public int Pack(byte[] buffer) throws TibException
    {
	int n = PackSize();
	if (buffer == null || buffer.length < n)
	    throw Error(3);
	if (magic != TIBMSG_MAGIC) {
	    System.arraycopy(buff, 0, buffer, 0, n);
	} else {
	    TibPtr p = new TibPtr(buffer);
	    p.SetInt(TIBMSG_MAGIC);
	    p.SetInt(n - HEADER_SIZE);
	    p.SetOpaque(buff, RootHead(), n - HEADER_SIZE);
	}
	status = 0;
	return n;
    }

    /**
     * Writes the fields, without a header, as the value of a nested message field.
     */
    int Pack(TibField field, TibPtr p)
    {
	p.SetOpaque(buff, RootHead(), RootTail() - RootHead());
	return 0;
    }

    /**
     * Location of the first field of the active message, or -1 when it has none.
     */
    public int First()
    {
	int loc;
	switch (magic) {
	case MFEED_MAGIC:
	    loc = TibMfeedMsg.FirstMfeedField(this);
	    break;
	case SASS_MAGIC:
	case SASS_MAGIC2:
	    loc = TibSassMsg.FirstSassField(this);
	    break;
	case RFORM_MAGIC:
	    loc = TibSassMsg.FirstRFormField(this);
	    break;
	case XREP_MAGIC:
	    loc = TibXrepMsg.FirstXrepField(this);
	    break;
	default:
	    loc = head;
	    break;
	}
	return (loc < tail) ? loc : -1;
    }

    private int NextField(int loc)
    {
	switch (magic) {
	case MFEED_MAGIC:
	    return TibMfeedMsg.NextMfeedField(this, loc);
	case SASS_MAGIC:
	case SASS_MAGIC2:
	    return TibSassMsg.NextSassField(this, loc);
	case RFORM_MAGIC:
	    return TibSassMsg.NextRFormField(this, loc);
	case XREP_MAGIC:
	    return TibXrepMsg.NextXrepField(this, loc);
	default:
	    TibField field = new TibField();
	    // A field whose value runs past the end comes back emptied, without its message.
	    if (field.UnPack(this, loc) != 0 || field.ownerMsg == null)
		return -1;
	    return field.nextField;
	}
    }

    private boolean NameCmp(int loc, String name)
    {
	switch (magic) {
	case MFEED_MAGIC:
	    return TibMfeedMsg.MfeedNameCmp(this, loc, name);
	case SASS_MAGIC:
	case SASS_MAGIC2:
	    return TibSassMsg.SassNameCmp(this, loc, name);
	case RFORM_MAGIC:
	    return TibSassMsg.RFormNameCmp(this, loc, name);
	case XREP_MAGIC:
	    return TibXrepMsg.XrepNameCmp(this, loc, name);
	default:
	    ptr.SetLoc(loc);
	    int n = ptr.GetUByte();
	    if (n == 0 || loc + 1 + n > tail)
		return false;
	    return name.equals(ptr.GetAscii(n));
	}
    }

    /**
     * Decodes into field the first field of the active message that has the name. Throws with
     * status 9 when there is none.
     */
    private void Find(String name, TibField field) throws TibException
    {
	if (name == null)
	    throw Error(1);
	for (int loc = First(); loc != -1 && loc < tail; loc = NextField(loc)) {
	    if (NameCmp(loc, name)) {
		if (field.UnPack(this, loc) != 0)
		    throw Error(field.status, name);
		status = 0;
		return;
	    }
	}
	throw Error(9, name);
    }

    public TibField Get(String name) throws TibException
    {
	TibField field = new TibField();
	Find(name, field);
	return field;
    }

    /**
     * With a name, makes that nested message field (within the active message) the active
     * message; with null, makes the outer message active again.
     */
    public int Activate(String name) throws TibException
    {
	if (name == null) {
	    if (!frames.isEmpty()) {
		head = frames.get(0)[0];
		tail = frames.get(0)[1];
		frames.clear();
	    }
	    submsg = null;
	    return status = 0;
	}
	TibField field = new TibField();
	field.activeMsgs = true;
	Find(name, field);
	if (field.Type() != 1)
	    throw Error(1, name);
	TibMsg sub = (TibMsg) field.Data();
	// The 4-byte length of a message value comes just before its fields.
	frames.add(new int[] { head, tail, sub.head - 4 });
	head = sub.head;
	tail = sub.tail;
	return status = 0;
    }

    /**
     * Adds the field at the end of the active message, growing the lengths of the nested
     * message fields around it.
     */
    public int Append(TibField field) throws TibException
    {
	if (field == null || magic != TIBMSG_MAGIC)
	    throw Error(1);
	int n = field.PackSize();
	int end = RootTail();
	Reserve(end + n);
	int loc = tail;
	System.arraycopy(buff, loc, buff, loc + n, end - loc);
	if (field.Pack(this, loc) != 0) {
	    System.arraycopy(buff, loc + n, buff, loc, end - loc);
	    throw Error(1, field.Name());
	}
	tail += n;
	for (int i = 0; i < frames.size(); i++) {
	    int[] frame = frames.get(i);
	    frame[1] += n;
	    ptr.SetLoc(frame[2]);
	    int len = ptr.GetInt();
	    ptr.SetLoc(frame[2]);
	    ptr.SetInt(len + n);
	}
	size = RootTail() - RootHead();
	return status = 0;
    }

    public int Append(String name, String value) throws TibException
    {
	return Append(new TibField(name, value));
    }

    public int Append(String name, TibMsg value) throws TibException
    {
	return Append(new TibField(name, value));
    }

    public int Append(String name, TibArray value) throws TibException
    {
	return Append(new TibField(name, value));
    }

    public int Append(String name, int[] value) throws TibException
    {
	return Append(new TibField(name, new TibArray(value)));
    }

    /**
     * Appends the bytes as an opaque value.
     */
    public int Append(String name, byte[] value) throws TibException
    {
	return Append(new TibField(name, new TibOpaque(value)));
    }

    /**
     * Appends an integer of size 1, 2, 4 or 8 bytes, typed unsigned when unsigned is set.
     */
    public int Append(String name, int size, int value, boolean unsigned) throws TibException
    {
	return Append(name, size, (long) value, unsigned);
    }

    public int Append(String name, int size, short value, boolean unsigned) throws TibException
    {
	return Append(name, size, (long) value, unsigned);
    }

    private int Append(String name, int size, long value, boolean unsigned) throws TibException
    {
	Object data;
	switch (size) {
	case 1: data = new Byte((byte) value); break;
	case 2: data = new Short((short) value); break;
	case 4: data = new Integer((int) value); break;
	case 8: data = new Long(value); break;
	default: throw Error(1, name);
	}
	TibField field = new TibField(name, data);
	if (unsigned)
	    field.SetUnsignedData();
	return Append(field);
    }

    /**
     * Prints one line per field of the active message, nested messages indented.
     */
    public int Print(PrintWriter out)
    {
	TibField field = new TibField();
	for (field.First(this); field.status == 0; field.Next())
	    field.Print(out);
	out.flush();
	return 0;
    }

    /**
     * Prints the packed message in hexadecimal, 16 bytes a line with their offset and the bytes
     * as text.
     */
    public int PrintHex(PrintWriter out)
    {
	byte[] b = new byte[PackSize()];
	try {
	    Pack(b);
	} catch (TibException e) {
	    return e.error;	/* not reached: b has the size */
	}
	for (int off = 0; off < b.length; off += 16) {
	    StringBuffer hex = new StringBuffer();
	    StringBuffer text = new StringBuffer();
	    for (int i = off; i < off + 16; i++) {
		if (i < b.length) {
		    hex.append(String.format("%02x ", b[i] & 0xff));
		    text.append((b[i] >= 32 && b[i] < 127) ? (char) b[i] : '.');
		} else {
		    hex.append("   ");
		}
	    }
	    out.println(String.format("%06x  ", off) + hex + " " + text);
	}
	out.flush();
	return 0;
    }

    /**
     * Turns expansion of this message's Marketfeed enumerated fields to the enum file's text on
     * or off, in place of the default for all messages.
     */
    public void SetEnumExpansion(boolean flag)
    {
	useInstExp = true;
	instExp = flag;
    }

    /* The Marketfeed dictionary, held once for all messages. Each call throws with the status
     * when it fails. */

    /**
     * Loads the dictionary from a master-fid file and, unless ename is null, an enum file.
     * Throws with status 13 while a dictionary is loaded and 7 when a file cannot be read or has
     * errors.
     */
    public static void ReadMfeedDictionary(String dname, String ename) throws TibException
    {
	Check(TibMfeedMsg.ReadMfeedDictionary(dname, ename), dname);
    }

    public static void RemoveMfeedDictionary()
    {
	TibMfeedMsg.RemoveMfeedDictionary();
    }

    /**
     * Fills msg (emptied first) with the loaded dictionary, long names included.
     */
    public static void PackMfeedDictionary2(TibMsg msg) throws TibException
    {
	Check(TibMfeedMsg.PackMfeedDictionary2(msg), "");
    }

    public static void UnPackMfeedDictionary(TibMsg msg) throws TibException
    {
	Check(TibMfeedMsg.UnPackMfeedDictionary(msg), "");
    }

    /**
     * Loads the dictionary, long names included, from a message PackMfeedDictionary2 filled.
     */
    public static void UnPackMfeedDictionary2(TibMsg msg) throws TibException
    {
	Check(TibMfeedMsg.UnPackMfeedDictionary2(msg), "");
    }

    public static void PrintMfeedDictionary(PrintWriter out) throws TibException
    {
	Check(TibMfeedMsg.PrintMfeedDictionary(out), "");
    }

    public static TibMfeedDict[] GetMfeedDictionary()
    {
	return TibMfeedMsg.mfeedDict;
    }

    public static TibMfeedExtra[] GetMfeedExtra()
    {
	return TibMfeedMsg.mfeedExtra;
    }

    public static int GetMfeedDictNumFids()
    {
	return TibMfeedMsg.mfeedNumFids;
    }

    public static int GetMfeedDictPosFids()
    {
	return TibMfeedMsg.mfeedPosFids;
    }

    /* The SASS data dictionary. */

    public static void UnPackDataDictionary(TibMsg msg) throws TibException
    {
	Check(TibSassMsg.UnPackDataDictionary(msg), "");
    }

    public static int GetDataDictMaxFid()
    {
	return TibSassMsg.sassDictMaxFid;
    }

    private static void Check(int status, String info) throws TibException
    {
	if (status != 0)
	    throw new TibException(ErrorMsg(status), status, info);
    }
}
