/*
 * Holds a lock as a slice of a caller-supplied ByteBuffer that starts at _startPosition and spans
 * _length bytes; copy writes that slice into another lock's buffer, and equals compares slices by
 * absolute index without moving either buffer.
 */
package com.dortevan.upa.dacs;

import java.nio.ByteBuffer;

public class DacsLockImpl implements DacsLock
{
    int _startPosition;
    int _length;
    ByteBuffer _data;

    @Override
    public ByteBuffer data()
    {
        return _data;
    }

    @Override
    public void data(ByteBuffer data)
    {
        _data = data;
    }

    @Override
    public int length()
    {
        return _length;
    }

    @Override
    public int startPosition()
    {
        return _startPosition;
    }

    @Override
    public int copy(DacsLock destLock, DacsError error)
    {
        DacsLockImpl dacsLockImpl = (DacsLockImpl)destLock;

        // The destination's current position becomes its start; if it has fewer free bytes than
        // _length, BUFFER_TOO_SMALL is returned before anything is written.
        dacsLockImpl._startPosition =  dacsLockImpl._data.position();
        if ( ( dacsLockImpl._data.limit() -  dacsLockImpl._data.position()) < _length)
        {
            ((DacsErrorImpl)error)._errorId = DacsReturnCodes.BUFFER_TOO_SMALL;
            ((DacsErrorImpl)error)._text = "DacsLock does not have sufficient buffer limit";
            return DacsReturnCodes.BUFFER_TOO_SMALL;
        }
        for (int i = 0; i < _length; ++i) {
            dacsLockImpl._data.put(_data.get());
        }
        dacsLockImpl._length = _length;
        // This frames the copy: for example, start 4 and length 10 leave position 4 and limit 14.
        // The source's relative gets are then undone by rewinding it to its start.
        dacsLockImpl._data.limit( dacsLockImpl._data.position() );
        dacsLockImpl._data.position( dacsLockImpl._startPosition );
        _data.position(_startPosition);
        return DacsReturnCodes.NO_ERROR;
    }

    @Override
    public boolean equals(DacsLock inputLock)
    {
        if (inputLock == null) return false;
        DacsLockImpl dacsLockImpl = (DacsLockImpl)inputLock;
        if (dacsLockImpl._length != _length) return false;
        for (int i = 0; i < _length; ++i)
        {
            if (_data.get(_startPosition + i) != dacsLockImpl._data.get(dacsLockImpl._startPosition + i)) return false;
        }
        return true;
    }

}
