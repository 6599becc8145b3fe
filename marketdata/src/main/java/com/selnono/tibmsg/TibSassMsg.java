/*
 * Holds one process-wide SASS data dictionary and decodes SASS qform and rform message fields
 * against it. The dictionary is an array indexed by field id, and each entry holds a name, type
 * code, size and partial flag. It is filled from a configuration file by ReadDataDictionary or
 * from a dictionary message by UnPackDataDictionary; PackDataDictionary writes it back out,
 * PrintDataDictionary lists it and RemoveDataDictionary clears it. The two field decoders read
 * from the message's shared pointer at its current location and leave it at the next field. Called
 * with a null field they only advance, which is how NextSassField and NextRFormField find field
 * boundaries.
 */
package com.selnono.tibmsg;

import java.io.PrintWriter;

/**
 * Contains the SASS data dictionary module.
 *
 */
class TibSassMsg
{
    /**
     * Indexed directly by fid, so slot 0 is never filled and a null slot is an undefined id; its
     * length is sassDictMaxFid+1 after unpacking but MAX_FID+1 after reading a file.
     */
    static TibSassDict[] sassDict      = null;
    /**
     * Highest fid defined; both loaders treat a value above zero as "dictionary already loaded"
     * and refuse to run.
     */
    static int           sassDictMaxFid = 0;

    /**
     * Masks for the top two bits of an rform field's leading 16-bit word, whose low 14 bits hold
     * the fid; the masked bits select how many bytes the value takes on the wire.
     */
    static final int MASK_00 = 0x0000;
    static final int MASK_01 = 0x4000;
    static final int MASK_10 = 0x8000;
    static final int MASK_11 = 0xc000;

    // Remove a data dictionary from memory
    //
    synchronized static void
    RemoveDataDictionary()
    {
	int fid;
	TibSassDict dict;

	if (sassDict != null) {
	    // Slots above sassDictMaxFid are never filled by either loader, so clearing up to it
	    // inclusive covers every used entry.
	    for (fid=0; fid<=sassDictMaxFid; fid++) {
		if ((dict = sassDict[fid]) != null) {
		    dict.fname = null;
		    sassDict[fid] = null;
		}
	    }
	    sassDict = null;
	    sassDictMaxFid = 0;
	}
    }

    // Expand a data dictionary message into the memory dictionary
    //
    synchronized static int
    UnPackDataDictionary(TibMsg Msg)
    {
	int fid;
	int maxFid;
	int fhint;
	TibSassDict dict;
	TibField field;

	if (Msg == null)
	    return 1;
	// A loaded dictionary blocks unpacking until RemoveDataDictionary resets sassDictMaxFid to
	// zero.
	if (sassDictMaxFid > 0)
	    return 13;

	try {
	    // Retrieve MAX_FID field
	    maxFid = Msg.Get("MAX_FID").IntData();
	    // Checked before any state is touched, so an oversized MAX_FID leaves the current
	    // dictionary as it was.
	    if (maxFid > TibSassDict.MAX_FID)
		return 1;

	    // Find FIDS field
	    Msg.Activate("FIDS");

	    // Allocate memory dictionary
	    sassDictMaxFid = maxFid;
	    // One extra slot so that fid maxFid itself can be used as an index.
	    sassDict = new TibSassDict[sassDictMaxFid+1];

	    // Retrieve individual data definition fields
	    for (field = new TibField(), field.First(Msg);
		 field.status == 0;
		 field.Next()) {

		// Make sure Fid is correct size
		fid = field.ShortData() & 0x3fff;
		// A zero fid, an out-of-range fid or a nameless entry discards everything unpacked so far
		// and resets the count, so no half-built dictionary stays loaded.
		if (fid == 0 ||
		    fid > sassDictMaxFid ||
		    field.NameSize() == 0) {
		    sassDictMaxFid = 0;
		    sassDict = null;
		    return 1;
		}

		// Fill in the memory dictionary entry
		dict = new TibSassDict();
		// The hint is the inverse of the packing in PackDataDictionary: bits 24 and up give the
		// partial flag, bits 16-23 the type, the low 16 bits the size; for example 0x01020008
		// gives partial true, ftype 2, fsize 8.
		fhint = field.IntHint();
		sassDict[fid] = dict;
		dict.fname = new String(field.Name());
		dict.partial = ((((fhint & ~0xffffff) >> 24) > 0));
		dict.ftype = ((fhint & 0xff0000) >> 16);
		dict.fsize = (fhint & 0xffff);
	    }

	    // Exit from the FIDS field
	    Msg.Activate(null);

	} catch(TibException te) {
	    // Errors raised by Get or Activate come back as the exception's own error code.
	    return te.error;
	}
	return 0;
    }

    // Print out the memory dictionary on a PrintWriter
    static int
    PrintDataDictionary(PrintWriter out)
    {
	int fid;
	int lastfid;
	TibSassDict dict;

	// Returns 9 when no dictionary array exists.
	if (sassDict == null)
	    return 9;

	// Starting at 0 lets a gap before the first defined fid be reported like any other gap.
	lastfid = 0;
	for (fid=1; fid<=sassDictMaxFid; fid++) {
	    if ((dict = sassDict[fid]) == null)
		continue;

	    // The step from the last printed fid decides how a gap is shown: 1 means none, 2 prints
	    // the single empty id, 3 prints both, and larger gaps print the first and last empty ids
	    // around "..."; for example lastfid 4 and fid 10 print [5] empty, ..., [9] empty, then
	    // [10].
	    switch (fid-lastfid) {
	    case 1:
		break;
	    case 2:
		out.println("  [" + TibStr.FormatInt(5, fid-1) +
			"] = <empty>");
		break;
	    case 3:
		out.println("  [" + TibStr.FormatInt(5, lastfid+1) +
			"] = <empty>");
		out.println("  [" + TibStr.FormatInt(5, fid-1) +
			"] = <empty>");
		break;
	    default:
		out.println("  [" + TibStr.FormatInt(5, lastfid+1) +
			"] = <empty>");
		out.println("    ...");
		out.println("  [" + TibStr.FormatInt(5, fid-1) +
			"] = <empty>");
		break;
	    }
	    out.println("  [" + TibStr.FormatInt(5, fid) +
			"] = " +
			" s=" + TibStr.FormatInt(4, dict.fsize) + "," +
			" t=" + TibStr.FormatInt(2, dict.ftype) + "," +
			" p=" + ((dict.partial)?("T"):("F")) + "," +
			" n=" + dict.fname);
	    lastfid = fid;
	}
	out.flush();
	return 0;
    }

    // Decodes a field/property in a SASS qform message
    static int
    SassFieldDecode(TibMsg Msg, TibField Field)
    {
	int fid;
	TibPtr ptr;
	TibSassDict dict;
	int fsize;
	int datatype;
	Object data;
	int hinttype;
	int hintsize;
	Object hint;
	int offset;

	// Returns 0 with the pointer at the next field, 11 for an undefined fid or a value running
	// past Msg.tail, and 1 if unpacking the value fails.
	ptr = Msg.ptr;
	hinttype = 0;
	hintsize = 0;
	hint = null;

	// Extract Fid
	fid = ptr.GetUShort() & 0x3fff;
	// Only the low 14 bits of the leading word form the fid, the same rule the dictionary loader
	// applies.
	if (fid < 1 || fid > sassDictMaxFid) {
	    Tib.errWriter.println(
		"SASS message contains fid " + fid + " not in data dictionary");
	    return 11;
	}
	if ((dict = sassDict[fid]) == null) {
	    Tib.errWriter.println(
		"SASS message contains fid " + fid + " not in data dictionary");
	    return 11;
	}
	// Initialize properties in field
	if (Field != null) {
	    // currField is the position just after the fid word, and nameSize counts one byte beyond
	    // the name, as nameBytes does in PackDataDictionary.
	    Field.currField = ptr.GetLoc();
	    Field.sfid = fid;
	    Field.name = dict.fname;
	    Field.nameSize = dict.fname.length() + 1;
	    hinttype = 0;
	    hintsize = 0;
	    hint = null;
	}
	// Handle partials
	if (dict.partial) {
	    // Extract offset field
	    if (ptr.GetLoc()+4 > Msg.tail) {
		Tib.errWriter.println(
		    "SASS partial fid (" + fid + ") missing offset/length information");
		return 11;
	    }
	    // A partial value is laid out as a 2-byte offset, a 2-byte length, then that many bytes;
	    // the length comes from the message, not the dictionary.
	    offset = ptr.GetUShort();
	    // Extract length field
	    fsize = ptr.GetUShort();
	    if (ptr.GetLoc()+fsize > Msg.tail) {
		Tib.errWriter.println(
		    "SASS partial fid (" + fid + ") extends past end of QForm " +
		    (ptr.GetLoc()+fsize-Msg.tail) +
		    " bytes");
		return 11;
	    }
	    // Extract value field
	    if (Field == null) {
		ptr.Increment(fsize);
	    } else {
		Field.rawsize = 0;
		datatype = 9;

		// The raw bytes are kept together with their offset, and the hint size repeats the offset.
		data = new TibPartial(ptr.GetOpaque(fsize), offset);

		hinttype = 6;
		hintsize = offset;
		hint = null;
		Field.InitOneType(Field.data, datatype);
		Field.InitOneSize(Field.data, fsize);
		Field.InitOneData(Field.data, data);
		Field.InitOneType(Field.hintData, hinttype);
		Field.InitOneSize(Field.hintData, hintsize);
		Field.InitOneData(Field.hintData, hint);
	    }
	    // Aligned on the value's size in both the skipping and decoding paths, so NextSassField
	    // and a full decode agree on where the next field starts.
	    ptr.ShortAlign(fsize);
	} else {
	    // Is there enough data?
	    if (ptr.GetLoc()+dict.fsize > Msg.tail) {
		Tib.errWriter.println(
		    "SASS field fid (" + fid + ") extends past end of QForm " +
		    (ptr.GetLoc()+dict.fsize-Msg.tail) +
		    " bytes");
		return 11;
	    }
	    // Extract value field
	    if (Field == null) {
		ptr.Increment(dict.fsize);
	    } else {
		// Non-partial qform values always occupy the dictionary size.
		fsize = dict.fsize;
		Field.rawsize = fsize;

		// Use SASS to TibMsg datatype mapping
		switch (dict.ftype) {
		case TibSassDict.TSS_INTEGER:
		case TibSassDict.TSS_BYTE:
		case TibSassDict.TSS_SHORT_INT:
		case TibSassDict.TSS_LONG:
		    datatype = 5;
		    break;
		case TibSassDict.TSS_STRING:
		    datatype = 2;
		    break;
		case TibSassDict.TSS_BOOLEAN:
		    datatype = 4;
		    break;
		case TibSassDict.TSS_FLOAT:
		case TibSassDict.TSS_DOUBLE:
		    datatype = 7;
		    break;
		case TibSassDict.TSS_DOUBLE_INT:
		    datatype = 7;
		    hinttype = 6;
		    hintsize = 1;
		    hint = new Byte((byte) 0x00);
		    break;
		case TibSassDict.TSS_GROCERY:
		    datatype = 7;
		    // A TSS_GROCERY value is 8 bytes followed by one hint byte. The hint is read at offset
		    // 8 and the pointer then backs up 9 (8 plus the byte just read) to the value start;
		    // after the value is unpacked, that byte is skipped.
		    fsize = 8;
		    hinttype = 6;
		    hintsize = 1;
		    ptr.Increment(8);
		    hint = new Byte(ptr.GetByte());
		    ptr.Decrement(9);
		    break;
		case TibSassDict.TSS_SDATE:
		    datatype = 2;
		    hinttype = 6;
		    hintsize = 2;
		    hint = new Short((short) 0x0100);
		    break;
		case TibSassDict.TSS_STIME:
		    datatype = 2;
		    hinttype = 6;
		    hintsize = 2;
		    hint = new Short((short) 0x0101);
		    break;
		case TibSassDict.TSS_U_SHORT:
		case TibSassDict.TSS_U_INT:
		case TibSassDict.TSS_U_LONG:
		    datatype = 6;
		    break;
		default:
		    datatype = 3;
		    break;
		}

		Field.InitOneType(Field.data, datatype);
		Field.InitOneSize(Field.data, fsize);
		Field.InitOneType(Field.hintData, hinttype);
		Field.InitOneSize(Field.hintData, hintsize);
		Field.InitOneData(Field.hintData, hint);

		// Extract value
		if (datatype == 2) {
		    String datas;
		    // Strings are taken as exactly fsize bytes of ASCII with no length prefix.
		    datas = ptr.GetAscii(fsize);
		    Field.InitOneData(Field.data, datas);
		} else {
		    // Note that UnPackOneData inits 
		    // TibField.data
		    if (Field.UnPackOneData(ptr, Field.data))
			return 1;
		}

		// Skip the trailing hint byte
		if (dict.ftype == TibSassDict.TSS_GROCERY)
		    ptr.Increment(1);
	    }
	    ptr.ShortAlign(dict.fsize);
	}

	// Handle trailing 0 if SASS added 
	// one to encoding
	if (ptr.GetLoc() < Msg.tail) {
	    // A zero word where the next fid would be ends the field list by jumping to the tail; any
	    // other word is stepped back over so it is read as the next fid.
	    if (ptr.GetUShort() == 0)
		ptr.SetLoc(Msg.tail);
	    else
		ptr.Decrement(2);
	}
	if (Field != null)
	    Field.nextField = ptr.GetLoc();
	return 0;
    }

    // Decodes a field/property in a SASS rform message
    static int
    RFormFieldDecode(TibMsg Msg, TibField Field)
    {
	int fid;
	int sfid;
	TibPtr ptr;
	TibSassDict dict;
	int fsize;
	int datatype;
	Object data;
	int hinttype;
	int hintsize;
	Object hint;
	int offset;
	int mask;
	int temp;
	int asciiLen;

	long uval;
	double dval;
	long i64val;

	// Rform fields differ from qform ones: value width comes from the mask bits and strings carry
	// a length byte, so the wire size depends on the data, and there is no alignment or
	// trailing-zero handling.
	ptr = Msg.ptr;
	hinttype = 0;
	hintsize = 0;
	hint = null;

	// Extract size mask and Fid
	temp = ptr.GetUShort();
	// For example a leading word 0x8007 gives mask MASK_10 and fid 7.
	mask = temp & MASK_11;
	sfid = (temp & 0x3fff);
	fid = (sfid);
	if (fid < 1 || fid > sassDictMaxFid) {
	    Tib.errWriter.println(
		"SASS RForm message contains fid " + fid + " not in data dictionary");
	    return 11;
	}
	if ((dict = sassDict[fid]) == null) {
	    Tib.errWriter.println(
		"SASS RForm message contains fid " + fid + " not in data dictionary");
	    return 11;
	}
	// Initialize properties in field
	if (Field != null) {
	    Field.currField = ptr.GetLoc();
	    Field.sfid = fid;
	    Field.name = dict.fname;
	    Field.nameSize = dict.fname.length() + 1;
	    hinttype = 0;
	    hintsize = 0;
	    hint = null;
	}
	// Handle partials
	if (dict.partial) {
	    // Extract offset field
	    if (ptr.GetLoc()+4 > Msg.tail) {
		Tib.errWriter.println(
		    "SASS RForm partial fid (" + fid + ") missing offset/length information");
		return 11;
	    }
	    offset = ptr.GetUShort();
	    // Extract length field
	    fsize = ptr.GetUShort();
	    if (ptr.GetLoc()+fsize > Msg.tail) {
		Tib.errWriter.println(
		    "SASS RForm partial fid (" + fid + ") extends past end of QForm " +
		    (ptr.GetLoc()+fsize-Msg.tail) +
		    " bytes");
		return 11;
	    }
	    // Extract value field
	    if (Field == null) {
		ptr.Increment(fsize);
	    } else {
		Field.rawsize = 0;
		datatype = 9;

		data = new TibPartial(ptr.GetOpaque(fsize), offset);

		hinttype = 6;
		hintsize = offset;
		hint = null;
		Field.InitOneType(Field.data, datatype);
		Field.InitOneSize(Field.data, fsize);
		Field.InitOneData(Field.data, data);
		Field.InitOneType(Field.hintData, hinttype);
		Field.InitOneSize(Field.hintData, hintsize);
		Field.InitOneData(Field.hintData, hint);
	    }
	} else {
	    // Starts at the dictionary size; the switch replaces it with the size on the wire, used
	    // only for the bounds check and for skipping.
	    fsize = dict.fsize;
	    asciiLen = 0;
	    // Extract the fixed or variable length
	    switch (dict.ftype) {
	    case TibSassDict.TSS_STRING:
		// Length byte precedes the string; 0xff means dictionary size
		asciiLen = ptr.GetLoc() < Msg.tail ? ptr.PeekByte(ptr.GetLoc()) & 0xff : 0;
		if (asciiLen == 0xff)
		    asciiLen = dict.fsize;
		fsize = 1+asciiLen;
		if (asciiLen > dict.fsize) {
		    Tib.errWriter.println(
		       "SASS RForm data larger than dictionary size ("+asciiLen +" > "+dict.fsize+" bytes)");
		    return 11;
		}
		break;
	    case TibSassDict.TSS_FLOAT:
	    case TibSassDict.TSS_DOUBLE:
		// Float and double values take 4 bytes under MASK_00 and 8 under MASK_01; other masks keep
		// the dictionary size.
		switch (mask) {
		case MASK_00:
		    fsize = 4;
		    break;
		case MASK_01:
		    fsize = 8;
		}
		break;
	    case TibSassDict.TSS_INTEGER:
	    case TibSassDict.TSS_BOOLEAN:
	    case TibSassDict.TSS_BYTE:
	    case TibSassDict.TSS_SHORT_INT:
	    case TibSassDict.TSS_DOUBLE_INT:
	    case TibSassDict.TSS_LONG:
	    case TibSassDict.TSS_U_SHORT:
	    case TibSassDict.TSS_U_INT:
	    case TibSassDict.TSS_U_LONG:
		// Integer-like values take 1, 2, 4 or 8 bytes as the mask goes from MASK_00 to MASK_11.
		switch (mask) {
		case MASK_00:
		    fsize = 1;
		    break;
		case MASK_01:
		    fsize = 2;
		    break;
		case MASK_10:
		    fsize = 4;
		    break;
		case MASK_11:
		    fsize = 8;
		}
		break;
	    case TibSassDict.TSS_GROCERY:
		// Grocery values are 4 or 8 bytes, plus a trailing hint byte under MASK_10 and MASK_11,
		// giving 5 and 9.
		switch (mask) {
		case MASK_00:
		    fsize = 4;
		    break;
		case MASK_01:
		    fsize = 8;
		    break;
		case MASK_10:
		    fsize = 5;
		    break;
		case MASK_11:
		    fsize = 9;
		}
		break;
	    }
	    // Is there enough data?
	    if (ptr.GetLoc()+fsize > Msg.tail) {
		Tib.errWriter.println(
		    "SASS RForm field fid (" + fid + ") extends past end of RForm " +
		    (ptr.GetLoc()+fsize-Msg.tail) +
		    " bytes");
		return 11;
	    }
	    // Use SASS to TibMsg datatype mapping
	    if (Field == null) {
		ptr.Increment(fsize);
	    } else {
		// From here fsize is the dictionary size again; it is recorded on the field and picks the
		// boxed width, while the bytes read still follow the mask.
		fsize = dict.fsize;
		Field.rawsize = fsize;
		switch (dict.ftype) {
		case TibSassDict.TSS_INTEGER:
		case TibSassDict.TSS_BYTE:
		case TibSassDict.TSS_SHORT_INT:
		case TibSassDict.TSS_LONG:
		    datatype = 5;
		    break;
		case TibSassDict.TSS_STRING:
		    datatype = 2;
		    break;
		case TibSassDict.TSS_BOOLEAN:
		    datatype = 4;
		    break;
		case TibSassDict.TSS_FLOAT:
		case TibSassDict.TSS_DOUBLE:
		    datatype = 7;
		    break;
		case TibSassDict.TSS_DOUBLE_INT:
		    datatype = 7;
		    hinttype = 6;
		    hintsize = 1;
		    hint = new Byte((byte) 0x00);
		    break;
		case TibSassDict.TSS_GROCERY:
		    datatype = 7;
		    fsize = 8;
		    hinttype = 6;
		    hintsize = 1;
		    // Under MASK_00 and MASK_01 no hint byte follows, so the hint is zero; otherwise the
		    // byte after the 4- or 8-byte value is read and the pointer backs up by that width
		    // plus one.
		    switch (mask) {
		    case MASK_00:
		    case MASK_01:
			hint = new Byte((byte) 0x00);
			break;
		    case MASK_10:
			ptr.Increment(4);
			hint = new Byte(ptr.GetByte());
			ptr.Decrement(5);
			break;
		    case MASK_11:
			ptr.Increment(8);
			hint = new Byte(ptr.GetByte());
			ptr.Decrement(9);
		    }
		    break;
		case TibSassDict.TSS_SDATE:
		    datatype = 2;
		    hinttype = 6;
		    hintsize = 2;
		    hint = new Short((short) 0x0100);
		    break;
		case TibSassDict.TSS_STIME:
		    datatype = 2;
		    hinttype = 6;
		    hintsize = 2;
		    hint = new Short((short) 0x0101);
		    break;
		case TibSassDict.TSS_U_SHORT:
		case TibSassDict.TSS_U_INT:
		case TibSassDict.TSS_U_LONG:
		    datatype = 6;
		    break;
		default:
		    datatype = 3;
		    break;
		}
		switch (datatype) {
		case 2:
		    // Types with a hint (SDATE, STIME) read fsize characters directly; plain strings skip
		    // the length byte and read asciiLen characters.
		    if (hinttype != 0) {
			data = ptr.GetAscii(fsize);
		    } else {
			ptr.Increment(1);
			data = ptr.GetAscii(asciiLen);
		    }

		    break;
		case 4:
		case 6:
		    uval = 0;
		    switch (mask) {
		    case MASK_00:
			uval = ptr.GetUByte();
			break;
		    case MASK_01:
			uval = ptr.GetUShort();
			break;
		    case MASK_10:
			uval = ptr.GetUInt();
			break;
		    // The 8-byte width is refused for boolean and unsigned types.
		    default:
			return 1;
		    }
		    // The boxed width follows the dictionary size, not the mask; for example a dictionary
		    // size of 4 with MASK_00 reads one byte and stores it as an Integer.
		    switch (fsize) {
		    case 1:
			data = new Byte((byte) uval);
			break;
		    case 2:
			data = new Short((short) uval);
			break;
		    case 4:
			data = new Integer((int) uval);
			break;
		    default:
			return 1;
		    }
		    break;
		case 5:
		    i64val = 0;
		    switch (mask) {
		    case MASK_00:
			// Signed reads are sign-extended into the long before narrowing.
			i64val = ptr.GetByte();
			break;
		    case MASK_01:
			i64val = ptr.GetShort();
			break;
		    case MASK_10:
			i64val = ptr.GetInt();
			break;
		    default:
			return 1;
		    }
		    switch (fsize) {
		    case 1:
			data = new Byte((byte) i64val);
			break;
		    case 2:
			data = new Short((short) i64val);
			break;
		    case 4:
			data = new Integer((int) i64val);
			break;
		    default:
			return 1;
		    }
		    break;
		case 7:
		    dval = 0;
		    // TSS_DOUBLE_INT values arrive as integers of the masked width, except MASK_11, which
		    // is an 8-byte double; all are widened to double.
		    if (dict.ftype == TibSassDict.TSS_DOUBLE_INT) {
			switch (mask) {
			case MASK_00:
			    dval = ptr.GetByte();
			    break;
			case MASK_01:
			    dval = ptr.GetShort();
			    break;
			case MASK_10:
			    dval = ptr.GetInt();
			    break;
			case MASK_11:
			    dval = ptr.GetDouble();
			    break;
			}
		    } else {
			switch (mask) {
			case MASK_00:
			case MASK_10:
			    // Going through Float.toString gives the shortest decimal double, so 0.1f becomes
			    // 0.1 rather than 0.10000000149011612.
			    dval = Double.valueOf(Float.toString(ptr.GetFloat()));
			    // Under MASK_10 and MASK_11 the byte after the value is the grocery hint read
			    // earlier, and skipping it puts the pointer on the next field.
			    if (mask == MASK_10)
				ptr.Increment(1);
			    break;
			case MASK_01:
			case MASK_11:
			    dval = ptr.GetDouble();
			    if (mask == MASK_11)
				ptr.Increment(1);
			    break;
			}
		    }
		    // TSS_GROCERY forces fsize 8 above, so it is always boxed as a Double.
		    switch (fsize) {
		    case 4:
			data = new Float((float) dval);
			break;
		    case 8:
			data = new Double(dval);
			break;
		    default:
			return 1;
		    }
		    break;
		default:
		    data = ptr.GetOpaque(fsize);
		    break;
		}
		Field.InitOneType(Field.data, datatype);
		Field.InitOneSize(Field.data, fsize);
		Field.InitOneData(Field.data, data);
		Field.InitOneType(Field.hintData, hinttype);
		Field.InitOneSize(Field.hintData, hintsize);
		Field.InitOneData(Field.hintData, hint);
	    }
	}
	// Clamping to the tail stops NextRFormField from reporting a position beyond the message.
	if (ptr.GetLoc() >= Msg.tail)
	    ptr.SetLoc(Msg.tail);
	if (Field != null)
	    Field.nextField = ptr.GetLoc();
	return 0;
    }

    // Function identifying the location of the first field of a SASS
    // qform message
    static int
    FirstSassField(TibMsg Msg)
    {
	// Qform fields begin 8 bytes past the message head.
	return Msg.head+8;
    }

    // Function identifying the location of the first field of a SASS
    // rform message
    static int
    FirstRFormField(TibMsg Msg)
    {
	// Rform fields begin 2 bytes past the message head.
	return Msg.head+2;
    }

    // Function identifying the location of the next field of a SASS
    // qform message
    static int
    NextSassField(TibMsg Msg, int prevField)
    {
	// Decoding with a null field only skips the field; -1 signals that it could not be decoded.
	Msg.ptr.SetLoc(prevField);
	if (SassFieldDecode(Msg, null) != 0)
	    return -1;
	return Msg.ptr.GetLoc();
    }

    // Function identifying the location of the next field of a SASS
    // rform message
    static int
    NextRFormField(TibMsg Msg, int prevField)
    {
	Msg.ptr.SetLoc(prevField);
	if (RFormFieldDecode(Msg, null) != 0)
	    return -1;
	return Msg.ptr.GetLoc();
    }

    // Function to compare field name with fields found in location
    // of a SASS qform message
    static boolean
    SassNameCmp(TibMsg Msg, int currField, String fieldName)
    {
	int fid;
	TibSassDict dict;

	// Moves the message's shared pointer as a side effect; an undefined or out-of-range fid never
	// matches.
	Msg.ptr.SetLoc(currField);
	fid = Msg.ptr.GetUShort() & 0x3fff;
	if (fid < 1 || fid > sassDictMaxFid)
	    return false;
	dict = sassDict[fid];
	if (dict == null)
	    return false;
	return(fieldName.compareTo(dict.fname) == 0) ? true : false;
    }

    // Function to compare field name with fields found in location
    // of a SASS rform message
    static boolean
    RFormNameCmp(TibMsg Msg, int currField, String fieldName)
    {
	// Rform and qform share the fid layout, and the mask bits are dropped by the 0x3fff mask, so
	// the same lookup applies.
	return SassNameCmp(Msg, currField, fieldName);
    }

    // Read SASS data dictionary in SASS format from specified file.
    // Fill in memory copy of the data dictionary
    synchronized static int
    ReadDataDictionary(String fileName, TibMsgEnv env)
	throws TibException
    {
	TibCfile                            cfile = null;
	int                                 fileChildren;
	int                                 errors;

	if (fileName == null)
	    return 1;
	if (sassDictMaxFid > 0)
	    return 13;

	// Without an environment, a fresh one with cfile_path set to "." is used.
	if (env != null)
	    cfile = new TibCfile(env);
	else {
	    env = new TibMsgEnv();
	    env.setEnv("cfile_path", ".");
	    cfile = new TibCfile(env);
	}

	if (cfile.ReadCfile(fileName) == false)
	    return 7;

	// Throw error if too large number of fids read
	fileChildren = cfile.NumChildren();
	// Counts every child, including non-primitive ones skipped later.
	if (fileChildren > TibSassDict.MAX_FID) {
	    Tib.errWriter.println("\nMore than " + TibSassDict.MAX_FID +
			       " tokens (" + fileChildren + ") found in " + fileName);
	    return 7;
	}

	// Remove any dictionary and allocate a new one
	RemoveDataDictionary();
	// Sized to MAX_FID+1 because the ids in the file are only known while walking it.
	sassDict = new TibSassDict[TibSassDict.MAX_FID+1];

	// Walk child list
	errors = 0;
	for (TibCfileToken child=cfile.FirstChild();
	     child != null;
	     child=child.Sibling()) {
	    String name;
	    int    cid,dtype,dsize;
	    boolean part,prim;
	    TibSassDict tmp;

	    // Get field name
	    name = child.GetName();

	    // Get field properties
	    cid = child.GetChildValue("CLASS_ID", 0);
	    dtype = child.GetChildValue("DATA_TYPE", 0);
	    dsize = child.GetChildValue("DATA_SIZE", 0);
	    part = child.GetChildValue("IS_PARTIAL", false);

	    // Get type child
	    prim = child.GetChildValue("IS_PRIMITIVE", true);
	    // Non-primitive entries are skipped without counting as errors.
	    if (prim == false)
		continue;

	    // Range check CLASS_ID
	    if (cid < 1 || cid > TibSassDict.MAX_FID) {
		// Each range check logs, counts and skips the entry, so loading continues and every bad
		// entry is reported; entries that passed stay loaded even when 7 is returned.
		Tib.errWriter.println("\n" + name + ": Specified fid " + cid +
				   " not between 1 and " + TibSassDict.MAX_FID);
		errors++;
		continue;
	    }
	    // Range check DATA_TYPE
	    if (dtype < 1 || dtype > 21) {
		Tib.errWriter.println("\n" + name + ": Specified ftype " + dtype +
				   " not between " + 1 +
				   " and " + 21);
		errors++;
		continue;
	    }
	    // Range check DATA_SIZE
	    if (dsize < 1 || dsize > TibSassDict.MAX_FSIZE) {
		Tib.errWriter.println("\n" + name + ": Specified fsize " + dsize +
				   " not between 1" + " and " + TibSassDict.MAX_FSIZE);
		errors++;
		continue;
	    }
	    // Fill in dictionary entry 
	    tmp = new TibSassDict();
	    // A repeated CLASS_ID replaces the earlier entry.
	    sassDict[cid] = tmp;

	    tmp.fname = new String(name);
	    tmp.ftype = dtype;
	    tmp.fsize = dsize;
	    tmp.partial = part;

	    // Fill in max fid
	    if (sassDictMaxFid < cid)
		sassDictMaxFid = cid;
	}
	if (errors != 0)
	    return 7;
	return 0;
    }

    // Extract SASS data dictionary module out of memory and make message
    // containing data definitions
    synchronized static int
    PackDataDictionary(TibMsg Msg)
	throws TibException
    {
	int hint;
	int fid;
	TibSassDict dict;
	TibField field;
	int nameBytes;

	nameBytes = 0;
	// Returns 1 when there is no message or no dictionary loaded.
	if (Msg != null && sassDictMaxFid > 0) {
	    Msg.ReUse();
	    // The FIDS submessage gets one field per defined fid: the dictionary name, the fid as an
	    // unsigned short, and the packed hint.
	    Msg.Append("FIDS", new TibMsg());
	    Msg.Activate("FIDS");

	    for (fid=1; fid<=sassDictMaxFid; fid++) {
		if ((dict = sassDict[fid]) == null)
		    continue;
		// Hint packs partial flag, type and size into one int
		hint = ((((dict.partial)?(1):(0))<<24) &
			~0xffffff) +
		       ((dict.ftype<<16) &
			0xff0000) +
		       (dict.fsize & 0xffff);
		field=new TibField(dict.fname, new Short((short) fid),
				   new Integer(hint));
		field.SetUnsignedData();
		field.SetUnsignedHint();
		Msg.Append(field);
		// Sums each name's length plus one byte, the same count used for nameSize when decoding.
		nameBytes = nameBytes + dict.fname.length() + 1;
	    }
	    Msg.Activate(null);
	    // Appended after leaving FIDS, so MAX_FID and NAME_BYTES sit at the top level, where
	    // UnPackDataDictionary reads MAX_FID.
	    Msg.Append("MAX_FID", 2,
		       (short) sassDictMaxFid, true);
	    Msg.Append("NAME_BYTES", 4,
		       nameBytes, true);
	    return 0;
	}
	return 1;
    }

}
