/*
 * Tracks the write-side state of one container level while encoding into a DataWriter: a stack of
 * container states, the data definition being walked, and reserved slots for a length, an entry
 * count and parent flags. A caller reserves a slot with a save method, writes the payload, then
 * calls writeLength or writeCount, which seeks back to the slot, patches in the value and returns
 * to the end of the data. Only one length and one count may be pending at a time; saving a second
 * one before the first is written throws or is skipped. reset returns the iterator to an empty
 * state for reuse.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataWriter;
import com.selnono.rfa.common.PublisherPrincipalIdentity;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.util.ShortStack;

import java.io.PrintWriter;
import java.lang.reflect.Field;

class RwfEncIter {

    /**
     * Length slot encodings, chosen by the save methods and dispatched by number in both
     * writeLength overloads, so the case numbers there must stay in step with these values.
     */
    static final int LengthNone = 0;
    static final int LengthU8 = 1;
    static final int LengthU16 = 2;
    static final int LengthU7 = 3;
    static final int LengthU15 = 4;
    static final int LengthU8ob = 5;
    static final int LengthU16ob = 6;

    /**
     * Count slot encodings; they reuse the values 1 and 2 of the length constants.
     */
    static final int CountNone = 0;
    static final int CountU8 = 1;
    static final int CountU16 = 2;

    public short _iterType; // container type from data types
    public int _start; // start of payload, after header
    public int _totalCountHint; // number of entries in array
    public short _entryDataType; // datatype a primitive type or specific to the specific type

    public short _keyDataType; // key type for map and series
    public int _arrayItemLength; /* fixed size of containers primitive or pre-encoded types,
				    containing only one level of entry data not length of all element lists */
    private ShortStack _state; // container return states
    private RwfDataDef _def; // datatype of each field and associated information

    /**
     * Writer offset of the reserved length bytes, meaningful only while _lengthType is nonzero;
     * the slot kind is held in _lengthType.
     */
    public int _lengthPosition;
    private int _lengthType;

    private int _countType;
    private int _countPosition;
    /**
     * Entries written since the count slot was reserved; incCount raises it, and writeCount
     * patches it into the slot and then zeroes it.
     */
    public short _count;

    public int _rwfFlagsPosition;
    public int _parentRwfFlags;
    /**
     * Set by saveRwfFlags; the two fields above hold what that pending write needs.
     */
    public boolean _bWriteRwfFlagsPending;
    PublisherPrincipalIdentity _pi = null;

    public static final int INUSE = -2;
    public static final short FREE = -3;

    /**
     * Looks through this class's declared int fields for one whose value equals the argument and
     * returns its name, else "Unknown"; dumpState uses it to print the length type, and for 1 or 2
     * a count constant can match as well.
     */
    public static String toString(int value) {
	Field fields[] = RwfEncIter.class.getDeclaredFields();
	for (int i = 0; i < fields.length; i++) {
	    Field f = fields[i];
	    try {
		if (f.getType() == Integer.TYPE && f.getInt(null) == value)
		    return f.getName();
	    } catch (IllegalAccessException ex) {
	    }
	}
	return "Unknown";
    }

    /**
     * Starts with a five-slot state stack and _iterType -2, the value of INUSE; reset sets -3, the
     * value of FREE.
     */
    protected RwfEncIter() {
	_state = new ShortStack(5);
	_start = 0;
	_lengthPosition = 0;
	_lengthType = 0;
	_arrayItemLength = 0;
	_countPosition = 0;
	_count = 0;
	_iterType = -2;
	_bWriteRwfFlagsPending = false;
    }

    public void reset() {
	_state.clear();
	_start = 0;
	_lengthPosition = 0;
	_lengthType = 0;
	_countPosition = 0;
	_count = 0;
	_countType = 0;
	_entryDataType = 0;
	_iterType = -3;
    }

    public void pushState(short state) {
	_state.push(state);
    }

    public void popState() {
	_state.pop();
    }

    /**
     * Returns -1 for an empty stack so callers can test the top state without calling
     * hasMoreStates first.
     */
    public short state() {
	if (!hasMoreStates())
	    return -1;
	return _state.peek();
    }

    public boolean hasMoreStates() {
	return _state.count() != 0;
    }

    /**
     * Closes the pending length slot: the chosen writer measures from _start to the current
     * position, patches the slot and returns that length, or returns 0 when nothing is pending.
     */
    public int writeLength(DataWriter iterator) {
	switch (_lengthType) {
	case 0:
	    return 0;
	case 1:
	    return writeLengthU8(iterator);
	case 2:
	    return writeLengthU16(iterator);
	case 3:
	    return writeLengthU7(iterator);
	case 4:
	    return writeLengthU15(iterator);
	case 5:
	    return writeLengthU8ob(iterator);
	case 6:
	    return writeLengthU16ob(iterator);
	default:
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}
    }

    /**
     * Writes a caller-given length into the pending slot instead of measuring it; unlike the
     * measuring form it leaves the writer just after the length bytes and keeps _lengthType set.
     */
    public void writeLength(DataWriter iterator, int length) {
	switch (_lengthType) {
	case 0:
	    return;
	case 1:
	    writeLengthU8(iterator, length);
	    return;
	case 2:
	    writeLengthU16(iterator, length);
	    return;
	case 3:
	    writeLengthU7(iterator, length);
	    return;
	case 4:
	    writeLengthU15(iterator, length);
	    return;
	case 5:
	    writeLengthU8ob(iterator, length);
	    return;
	case 6:
	    writeLengthU16ob(iterator, length);
	    return;
	default:
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}
    }

    /**
     * Example: saveLengthU8 at offset 10 sets _start to 11; after 40 payload bytes the writer is
     * at 51, so 40 is written at offset 10 and the writer returns to 51. Clearing _lengthType lets
     * the next save succeed.
     */
    private int writeLengthU8(DataWriter iterator) {
	int pos = iterator.position();
	int len = pos - _start;

	writeLengthU8(iterator, len);
	iterator.position(pos);
	_lengthType = 0;
	return len;
    }

    private void writeLengthU8(DataWriter iterator, int len) {
	if (len > 255) {
	    throw new OMMException(OMMKeys.ACTUAL_LENGTH_LONGER.format());
	}

	iterator.position(this._lengthPosition);
	iterator.writeUByte(len);
    }

    private int writeLengthU8ob(DataWriter iterator) {
	int pos = iterator.position();
	int len = pos - _start;

	writeLengthU8ob(iterator, len);
	iterator.position(pos);
	_lengthType = 0;
	return len;
    }

    /**
     * This one-byte form stays below 254; 254 is the byte the three-byte form writes first.
     */
    private void writeLengthU8ob(DataWriter iterator, int len) {
	if (len >= 254) {
	    throw new OMMException(OMMKeys.ACTUAL_LENGTH_LONGER.format());
	}

	iterator.position(this._lengthPosition);
	iterator.writeUByte(len);
    }

    private int writeLengthU16ob(DataWriter iterator) {
	int pos = iterator.position();
	int len = pos - _start;

	writeLengthU16ob(iterator, len);
	iterator.position(pos);
	_lengthType = 0;
	return len;
    }

    /**
     * Three bytes: the 254 marker and then the length as an unsigned short, filling exactly what
     * saveLengthU16ob reserved with skipBytes(3).
     */
    private void writeLengthU16ob(DataWriter iterator, int len) {
	if (len > 65535) {
	    throw new OMMException(OMMKeys.ACTUAL_LENGTH_LONGER.format());
	}

	iterator.position(this._lengthPosition);
	iterator.writeByte(254); // 0XFE
	iterator.writeUShort(len);
    }

    private int writeLengthU16(DataWriter iterator) {
	int pos = iterator.position();
	int len = pos - _start;

	writeLengthU16(iterator, len);
	iterator.position(pos);
	_lengthType = 0;
	return len;
    }

    private void writeLengthU16(DataWriter iterator, int len) {
	if (len > 65535) {
	    throw new OMMException(OMMKeys.ACTUAL_LENGTH_LONGER.format());
	}

	iterator.position(this._lengthPosition);
	iterator.writeUShort(len);
    }

    private int writeLengthU7(DataWriter iterator) {
	int pos = iterator.position();
	int len = pos - _start;

	writeLengthU7(iterator, len);
	iterator.position(pos);
	_lengthType = 0;
	return len;
    }

    private void writeLengthU7(DataWriter iterator, int len) {
	if (len >= 128) {
	    throw new OMMException(OMMKeys.ACTUAL_LENGTH_LONGER.format());
	}

	iterator.position(this._lengthPosition);
	iterator.writeByte(len);
    }

    private int writeLengthU15(DataWriter iterator) {
	int pos = iterator.position();
	int len = pos - _start;

	writeLengthU15(iterator, len);
	iterator.position(pos);
	_lengthType = 0;
	return len;
    }

    /**
     * Example: a length of 200 is written as 200 | 0x8000 = 0x80C8; the set high bit tells this
     * two-byte form from the one-byte U7 form, whose values stay below 128.
     */
    private void writeLengthU15(DataWriter iterator, int len) {
	if (len > 32767) {
	    throw new OMMException(OMMKeys.ACTUAL_LENGTH_LONGER.format());
	}

	iterator.position(this._lengthPosition);
	iterator.writeUShort(len | 0x8000); // set the high bit to mark the two-byte form
    }

    /**
     * Reserves the three-byte form only when the expected size exceeds 253, since the one-byte
     * form accepts at most 253.
     */
    public void saveLengthU16ob(DataWriter iterator, int size) {
	saveLengthU16ob(iterator, size > 253);
    }

    /**
     * Throws if a length is already pending; _start is set after the reserved bytes so the
     * measured length excludes the length field itself.
     */
    public void saveLengthU16ob(DataWriter iterator, boolean reserveBytes) {
	if (_lengthType != 0) {
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}

	if (reserveBytes) {
	    _lengthPosition = iterator.position();
	    _lengthType = LengthU16ob;

	    iterator.skipBytes(3);
	} else {
	    _lengthPosition = iterator.position();
	    _lengthType = LengthU8ob;

	    iterator.skipBytes(1);
	}

	_start = iterator.position();
    }

    public void saveLengthU8(DataWriter iterator) {
	if (_lengthType != 0) {
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}

	_lengthPosition = iterator.position();
	_lengthType = LengthU8;

	iterator.skipBytes(1);
	_start = iterator.position();
    }

    public void saveLengthU16(DataWriter iterator) {
	if (_lengthType != 0) {
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}

	_lengthPosition = iterator.position();
	_lengthType = LengthU16;

	iterator.skipBytes(2);
	_start = iterator.position();
    }

    /**
     * Reserves two bytes for the U15 form or one for U7; reserveBytes must be true whenever the
     * payload can reach 128 bytes, or writeLength will throw.
     */
    public void saveLengthU15rb(DataWriter iterator, boolean reserveBytes) {
	if (_lengthType != 0) {
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}

	_lengthPosition = iterator.position();

	if (reserveBytes) {
	    _lengthType = LengthU15;
	    iterator.skipBytes(2);
	} else {
	    _lengthType = LengthU7;
	    iterator.skipBytes(1);
	}

	_start = iterator.position();
    }

    /**
     * Patches the pending count, if any, and always clears _count and _countType, so a later save
     * starts from zero.
     */
    public void writeCount(DataWriter iterator) {
	switch (_countType) {
	case 0:
	    break;
	case 1:
	    writeCountU8(iterator);
	    break;
	case 2:
	    writeCountU16(iterator);
	    break;
	}
	_count = 0;
	_countType = 0;
    }

    /**
     * Throws if a count slot is already pending.
     */
    public void saveCountU8(DataWriter iterator) {
	if (needsCount()) {
	    throw new OMMException(OMMKeys.ENCODING_EXCEPTION.format());
	}

	_countPosition = iterator.position();
	iterator.skipBytes(1);
	_countType = 1;
    }

    private void writeCountU8(DataWriter iterator) {
	int pos = iterator.position();
	iterator.position(_countPosition);
	iterator.writeUByte(_count);
	iterator.position(pos);
	_countType = 0;
    }

    /**
     * Unlike saveCountU8, returns without reserving when a count is already pending, so the
     * existing slot is kept.
     */
    public void saveCountU16(DataWriter iterator) {
	if (needsCount()) {
	    return;
	}

	_countPosition = iterator.position();
	iterator.skipBytes(2);
	_countType = 2;
    }

    private void writeCountU16(DataWriter iterator) {
	if (!needsCount()) {
	    return;
	}

	int pos = iterator.position();
	iterator.position(_countPosition);
	iterator.writeUShort(_count);
	iterator.position(pos);
	_countType = 0;
    }

    /**
     * Shrinks an oversized length reservation once the real size is known by seeking back to the
     * slot and reserving the one-byte form there; because the writer moves back, this must run
     * before any payload follows the slot. Example: a U16ob slot at offset 10 with size 100 is
     * replaced by one byte, so the payload starts at 11 instead of 13.
     */
    public void optimizeVarLength(DataWriter iterator, int size) {
	if (this._lengthType == LengthU16ob && size < 254) {
	    rewindLength(iterator);
	    saveLengthU16ob(iterator, false);
	} else if (this._lengthType == LengthU15 && size < 127) {
	    rewindLength(iterator);
	    saveLengthU15rb(iterator, false);
	}
    }

    /**
     * Drops the pending length by moving the writer back to its slot; bytes after the slot are
     * overwritten by whatever is written next.
     */
    public void rewindLength(DataWriter iterator) {
	if (this._lengthType == 0) {
	    return;
	}

	iterator.position(this._lengthPosition);
	this._lengthType = 0;
    }

    /**
     * Prints the iterator type, data type, pending count and length, then the state stack from the
     * top; it pops a clone so the real stack stays intact, and for state code 278 it also prints
     * the active definition's states.
     */
    public void dumpState(PrintWriter out) {
	out.write("type: ");
	out.write(OMMTypes.toString(_iterType));
	out.write("  |  ");
	if (this._entryDataType != 0) {
	    out.write("dataType: ");
	    out.write(OMMTypes.toString(_entryDataType));
	    out.write("  |  ");
	}
	if (needsCount()) {
	    out.write("count/position: ");
	    out.write(Integer.toString(_count));
	    out.write("/");
	    out.write(Integer.toString(_countPosition));
	    out.write("  |  ");
	}
	if (_lengthType != 0) {
	    out.write("lengthType/position: ");
	    out.write(toString(_lengthType));
	    out.write("/");
	    out.write(Integer.toString(_lengthPosition));
	    out.write("  |  ");
	}
	out.write("states:  ");
	ShortStack state = (ShortStack) _state.clone();
	while (state.count() > 0) {
	    short s = state.pop();
	    out.write(OMMTypes.toString(s));
	    if (s == 278)
		_def.dumpStates(out);
	    out.write("  ");
	}
	out.write("\n");
    }

    public boolean needsCount() {
	return _countType != 0;
    }

    public boolean needsLength() {
	return this._lengthType != 0;
    }

    public void incCount() {
	// The cast keeps the count in a short, so it wraps from 32767 to -32768.
	_count = (short) (this._count + 1);
    }

    public boolean isFirst() {
	return _count == 0;
    }

    /**
     * The four definition methods delegate to _def, which starts null, so activateDef must run
     * first.
     */
    public void advanceDef() {
	_def.nextDataType();
    }

    public short getDefType() {
	return _def.getDataType();
    }

    public void activateDef(RwfDataDef def) {
	_def = def;
	_def.activate();
    }

    public boolean hasNextDef() {
	return _def.hasMoreTypes();
    }

    String dumpState() {
	String str = "";
	for (int i = 0; i < this._state.count(); i++) {
	    short s = _state.peek(i);
	    str += OMMTypes.toString(s);
	    str += "; ";
	}
	return str;
    }

    public void setPrincipalIdentity(PublisherPrincipalIdentity pi) {
	_pi = pi;
    }

    public PublisherPrincipalIdentity getPrincipalIdentity() {
	return _pi;
    }

    /**
     * Records the parent's flags and where they sit in the buffer and marks them as waiting to be
     * written; this class only stores them and never clears _bWriteRwfFlagsPending.
     */
    public void saveRwfFlags(int parentRwfFlags, int rwfFlagsPosition) {
	_parentRwfFlags = parentRwfFlags;
	_rwfFlagsPosition = rwfFlagsPosition;
	_bWriteRwfFlagsPending = true;
    }

}
