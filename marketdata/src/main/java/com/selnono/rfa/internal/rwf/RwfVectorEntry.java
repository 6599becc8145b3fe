/*
 * Holds one vector entry's flags, action code and position, and gives out its permission bytes
 * lazily from a typed buffer; clear resets all of this so a pooled entry can be refilled for the
 * next decode.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMVectorEntry;

/*package*/ class RwfVectorEntry extends RwfEntry implements OMMVectorEntry
{
    int                         _flags;
    byte                        _action;
    private int                 _position;
    RwfTypedBuffer              _permExpBuffer;
    /**
     * Cached copy of the permission bytes, dropped on clear.
     */
    byte[]                      _permExp;

    /**
     * Only the entry and payload buffers are created here; _permExpBuffer stays null until it is
     * assigned elsewhere.
     */
    public RwfVectorEntry(OMMPoolInt pool)
    {
        super( pool );
        _entryBuffer = new RwfTypedBuffer();
        _entryPayloadBuffer = new RwfTypedBuffer();
    }

    public short getType()
    {
        return 260;
    }

    public void clear()
    {
        _flags = 0;
        _action = 0;
        _position = 0;

        // The buffer may never have been assigned, hence the null check; dropping _permExp makes
        // the next getPermissionData read the new buffer.
        if (_permExpBuffer != null)
            _permExpBuffer.clear();

        _permExp = null;
        super.clear();
    }

    public byte getAction()
    {
        return _action;
    }

    public void setAction(byte action)
    {
        _action = action;
    }

    public int getPosition()
    {
        return _position;
    }

    /**
     * There is no range check, so any int is stored as given.
     */
    public void setPosition(int position)
    {
        _position = position;
    }

    public byte[] getPermissionData()
    {
        // flag 1: permission data present
        if (!has(OMMVectorEntry.HAS_PERMISSION_DATA))
            return null;

        // Taken from the buffer once and cached; flag 1 implies _permExpBuffer is non-null.
        if (_permExp == null)
            _permExp = _permExpBuffer.getBytes();

        return _permExp;
    }

    public int getFlags()
    {
        return _flags;
    }

    /**
     * Tests bits in _flags as they were set when the entry was filled.
     */
    public boolean has(int flagBitValue)
    {
        return RwfUtil.isFlagSet(_flags, flagBitValue);
    }

    public boolean noDataAction()
    {
        // actions 3 and 5 carry no payload
        return (_action == 3 || _action == 5);
    }
}
