/*
 * Holds one decoded map entry: its flags, action, key buffer and permission bytes, which are read
 * lazily. An iterator refills the entry on each step, and clear resets it for reuse from the pool.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMMapEntry;

class RwfMapEntry extends RwfEntry implements OMMMapEntry {
    int _flags;
    
    // for permission expression (RDMPermData)
    RwfTypedBuffer _permExpBuffer;
    byte[] _permExp;

    byte _action;
    RwfTypedBuffer _keyBuffer;
    
    int _keyLengthPosition;


    public RwfMapEntry(OMMPoolInt pool) {
        super(pool);
        _entryBuffer = new RwfTypedBuffer();
        _entryPayloadBuffer = new RwfTypedBuffer();
        
        _keyBuffer = new RwfTypedBuffer();
    }
    
    public int getFlags() {
        return _flags;
    }

    public short getType() {
        return 262;
    }
    
    public void clear() {
        _flags = 0;
        _action = 0;
        if (_permExpBuffer != null)
            _permExpBuffer.clear();
        // Dropping the cached array makes getPermissionData read the permission buffer again for
        // the next entry decoded into this object.
        _permExp = null;
        _keyBuffer.clear();
        super.clear();
    }

    public void setAction(byte action) {
        _action = action;
    }
    
    public byte getAction() {
        return _action;
    }

    public OMMData getKey() {
        return (RwfData)_keyBuffer.decode();
    }

    public byte[] getPermissionData() {
        // flag 1: entry carries permission data
        if (!has(OMMMapEntry.HAS_PERMISSION_DATA)) 
            return null;
        // Bytes are copied out of the buffer on the first call only; later calls return the same
        // array until clear runs.
        if (_permExp == null)
            _permExp = _permExpBuffer.getBytes();
        return _permExp;
    }

    public boolean has(int flag) {
        return RwfUtil.isFlagSet(_flags, flag);
    }

    public boolean noDataAction() {
        return _action == 3;
    }
}
