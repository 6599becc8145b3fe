package com.selnono.rfa.config;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * A dotted name held as bytes from the platform default charset, split into segments on demand.
 */
class ObjectId
{
    protected byte[] _value;

    protected LinkedList<String> _strings; // dot separated segments of the value
    
    /**
     * Creates an ObjectID based on a given string representation
     * 
     * @param name the name of the object identifier as a string.
     */
    public ObjectId(String name)
    {
        _strings = null;
        _value = null;
        
        // name must not be null. After construction _value is never null; "" gives a zero-length
        // array.
        append(name.getBytes());
    }

    /**
     * Returns the number of bytes of the string representation
     * of the ObjectId.
     * 
     * @return int
     */
    public final int count()
    {
        // Counts bytes, not segments. "RV.B1" gives 5.
        return _value != null? _value.length: 0;
     }

    /**
     * Gets the iterator traversing the sequence of the ObjectId.
     * Delegates the tasks of creating parsing value of the given
     * Object ID to its respective representation in memory which
     * in this case is a Linked List.
     * 
     * @return Iterator
     */
    public final Iterator<String> iterator()
    {
        // The segment list is built on first use and then reused.
        if (_strings == null)
            parseValue();
        return _strings.iterator();
    }

    /**
     * Returns true if obj is a non-null ObjectId whose value is equal to this one.
     * 
     * @param obj
     *            Expected to be an ObjectId.
     * @return boolean
     */
    public final boolean equals(Object obj)
    {
        ObjectId p = (ObjectId) obj;

        if(p == null)
        {
            return false;
        }

        if (p._value == null)
            return (this._value == null);

        if (this._value == null)
            return (p._value == null);

        if (this._value.length != p._value.length)
            return false;

        int i = 0;
        // Equal only when lengths match and every byte is equal.
        while (i < _value.length && _value[i] == p._value[i])
            i++;

        return (i == _value.length);
    }

    /**
     * Returns the Hash code value for this ObjectId.
     * 
     * @return int
     */
    public final int hashCode()
    {
        int result = 0;
        // Sum of the signed bytes, so ids that are equal always hash the same.
        for (int i = 0; i < _value.length; i++)
        {
            result += _value[i];
        }
        
        
        return result;
    }

    /**
     * Converts this ObjectId to its string representation.
     * 
     * @return String
     */
    public final String toString()
    {
        return new String(_value);
    }

    /**
     * Appends a byte array to this ObjectId.
     * 
     * @param src
     */
    protected final void append(byte[] src)
    {
        if(src == null)
        {
            return;
        }

        int oldLength = (_value != null) ? _value.length : 0;
        int i = 0;

        expand(oldLength + src.length);

        while (i < src.length)
            _value[oldLength++] = src[i++];
    }

    /**
     * Expands this ObjectId with a given required length of space.
     * 
     * @param requiredSize
     */
    protected final void expand(int requiredSize)
    {
        if ((_value != null) && (_value.length >= requiredSize))
            return;

        int i = 0;
        byte[] oldValue = _value;
        // Grows to exactly the required size, with no spare room.
        _value = new byte[requiredSize];

        if (oldValue != null)
            while (i < oldValue.length)
            {
                _value[i] = oldValue[i++];
            }
    }

    /**
     * Parses this ObjectId into a Linked List.
     */
    protected final void parseValue()
    {
        // Decoded with the same default charset used by the constructor. Runs of dots produce no
        // empty segments.
        StringTokenizer st = new StringTokenizer(new String(_value), ".");
        _strings = new LinkedList<String>();

        while (st.hasMoreElements())
        {
            String temp;
            temp = (String) st.nextElement();
            if (temp.length() > 0)
                _strings.addLast(temp);
        }
    }
}
