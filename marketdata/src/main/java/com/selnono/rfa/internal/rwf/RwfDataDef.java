package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMTypes;

import java.io.PrintWriter;

/**
 * One field or element list definition as the encoder keeps it: the data type of each entry,
 * with the field id (field lists) or the name (element lists) beside it. While defined data is
 * encoded, a cursor walks the types in order.
 */
class RwfDataDef
{
    short _dataDefId;
    int _count;
    short[] _dataTypes = new short[16];
    short[] _fids = new short[16];
    String[] _names = new String[16];
    int _cursor;

    void clear()
    {
        _dataDefId = 0;
        _count = 0;
        _cursor = 0;
        java.util.Arrays.fill(_names, null);
    }

    void addDataType(short type)
    {
        addDataType((short) 0, null, type);
    }

    void addDataType(short fieldId, String name, short type)
    {
        if (_count == _dataTypes.length)
        {
            int newLength = _count * 2;
            _dataTypes = java.util.Arrays.copyOf(_dataTypes, newLength);
            _fids = java.util.Arrays.copyOf(_fids, newLength);
            _names = java.util.Arrays.copyOf(_names, newLength);
        }
        _dataTypes[_count] = type;
        _fids[_count] = fieldId;
        _names[_count] = name;
        _count++;
    }

    /** Rewinds the cursor to the first entry definition. */
    void activate()
    {
        _cursor = 0;
    }

    boolean hasMoreTypes()
    {
        return _cursor < _count;
    }

    /** @return the data type at the cursor. */
    short getDataType()
    {
        return _dataTypes[_cursor];
    }

    void nextDataType()
    {
        _cursor++;
    }

    void dumpStates(PrintWriter out)
    {
        out.write("[");
        for (int i = 0; i < _count; i++)
        {
            if (i == _cursor)
                out.write("*");
            out.write(OMMTypes.toString(_dataTypes[i]));
            if (i + 1 < _count)
                out.write(" ");
        }
        out.write("]");
    }
}
