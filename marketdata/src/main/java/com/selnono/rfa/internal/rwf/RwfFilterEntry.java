package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMFilterEntry;

class RwfFilterEntry extends RwfEntry implements OMMFilterEntry {

    int                  _flags;
    byte                 _action;
    byte                 _filterId;
    RwfTypedBuffer             _permExpBuffer;
    byte[]               _permExp;
    
    public RwfFilterEntry(OMMPoolInt pool) {
        super(pool);
        _entryBuffer = new RwfTypedBuffer();
        _entryPayloadBuffer = new RwfTypedBuffer();
    }

   public short getType() {
       return 259;
   }

    /**
     * Clear this OMMFilterEntry. 
     */
    public void clear()
    {
        _filterId = 0;
        _action = 0;
        _flags = 0;
        if (_permExpBuffer != null)
            _permExpBuffer.clear();
        _permExp = null;
        super.clear();
    }
    
    /**
     * Get the action of this filter entry
     */
    public byte getAction()
    {
        return _action;
    }

    /**
     * Get the identifier of this filter entry
     */
    public int getFilterId()
    {
        return (int)_filterId;
    }

    /**
     * Get the content flags of this filterEntry
     * @return int a bitwise OR of the flags that indicate the content of this filterEntry
     */
    public int getFlags()
    {
        return _flags;
    }

    public byte[] getPermissionData()
    {
        // Flag bit 1 gates the permission data. Without it, null is returned even if a buffer is
        // held.
        if (!has(OMMFilterEntry.HAS_PERMISSION_DATA))
            return null;
        // The bytes are fetched once and cached until clear() resets _permExp.
        if (_permExp == null) {
            _permExp = _permExpBuffer.getBytes();
        }
        return _permExp;
    }

    /**
     * Set the action of this filter entry
     */
    public void setAction(byte action)
    {
        _action = action;
    }

    /**
     * Set the identifier of this filter entry
     */
    public void setFilterId(int filterId)
    {
        // Only the low 8 bits are stored. An id of 200 reads back from getFilterId as -56, because
        // the byte is sign-extended.
        _filterId = (byte)filterId;
    }

	/**
	 * Returns true if and only if the constant defined in OMMFilterEntry is set.
	 * @param bit the bit position to check.
     * @return true if the bit is set, false if not set
     */
    public boolean has(int bit) {
        return RwfUtil.isFlagSet(_flags, bit);
    }
    
    /**
     * Whether this filterEntry has the no-data action.
     */
    public boolean noDataAction() {
        // Only action value 3 counts as the no-data action.
        return _action == 3;
    }
}
