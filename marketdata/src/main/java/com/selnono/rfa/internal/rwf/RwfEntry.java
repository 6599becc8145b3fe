/*
 * Shared base for container entries: it holds the entry's whole buffer and its payload buffer, the
 * owning pool, the parent container and the meta-info versions. Subclasses decide through
 * noDataAction whether getData decodes the payload, and they may override
 * decodeTypedBuffer2MyFormat, which returns null here.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

/*
 * Base class for entries.
 */

abstract class RwfEntry implements OMMEntry, RwfPoolableInt {
    RwfDataFormat _parent;

    RwfTypedBuffer _entryBuffer; // buffer of entry
    RwfTypedBuffer _entryPayloadBuffer; // buffer of entry's payload

    OMMPoolInt _pool;

    byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    public RwfEntry(OMMPoolInt pool) {
	_pool = pool;
    }

    public OMMPool getPool() {
	return _pool;
    }

    /**
     * The pool must alternate between set and null: setting a pool while one is held throws
     * already-acquired, and clearing it when none is held throws already-released.
     */
    public void setPool(OMMPoolInt pool) {
	if ((this._pool == null) && (pool == null)) {
	    throw new OMMException(OMMKeys.ALREADY_RELEASED.format());
	}
	if ((this._pool != null) && (pool != null)) {
	    throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());
	}
	this._pool = pool;
    }

    public short getDataType() {
	return this._entryPayloadBuffer.getType();
    }

    public void clear() {
	_parent = null;

	_entryBuffer.clear();
	_entryPayloadBuffer.clear();

	_majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
	_minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }

    /**
     * Decodes the payload buffer on each call and gives the result this entry's parent container.
     */
    public OMMData getData() {
	if (noDataAction()) {
	    return null;
	}

	RwfData ommData = (RwfData) this._entryPayloadBuffer.decode();
	if (ommData != null)
	    ommData._parent = _parent;
	return ommData;
    }

    public byte getMajorVersion() {
	return _majorVersion;
    }

    public byte getMinorVersion() {
	return _minorVersion;
    }

    public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion) {
	_majorVersion = majorVersion;
	_minorVersion = minorVersion;
    }

    public abstract boolean noDataAction();

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer typedBuffer)
	    throws OutOfBoundsException {
	return null;
    }
}
