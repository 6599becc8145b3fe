/*
 * Implements OMMAttribInfoInt without holding any data. Every getter returns zero, false or null,
 * except getServiceID, which returns a fixed marker. Most setters, together with clear, initFrom
 * and decoding, ignore their input. setServiceNameWithId and setServiceID throw
 * UnsupportedOperationException on every call.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMPool;

/**
 * Placeholder implementation of OMMAttribInfoInt.
 * Accessors return default values and setters do nothing.
 *
 */

public class RsslKeyInt implements OMMAttribInfoInt
{

	@Override
	public OMMData getAttribCopy(OMMPool pool) {
		// Returns null whatever pool is passed, so callers must expect no attribute copy.
		return null;
	}

	@Override
	public int getEncodedLength() {
		// Reports zero bytes, so an encoder sizing output from this key reserves no space for it.
		return 0;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public int getServiceId() {
		return 0;
	}

	@Override
	public void clear(){
		
	}
	@Override
	public OMMData getAttrib() {
		return null;
	}

	@Override
	public short getAttribType() {
		return 0;
	}

	@Override
	public int getFilter() {
		return 0;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public short getNameType() {
		return 0;
	}

	@Override
	public String getServiceName() {
		return null;
	}

	@Override
	public short getType() {
		return 0;
	}

	@Override
	public boolean has(int key) {
		// Because has always returns false, every optional-field check fails and callers skip the
		// field.
		return false;
	}

	/**
	 * Nothing is copied from the argument, so the key stays empty after initialization.
	 */
	@Override
	public void initFrom(OMMAttribInfo ai) {

	}

	@Override
	public void setFilter(int f) {

	}

	@Override
	public void setId(int id) {

	}

	@Override
	public void setName(String n) {

	}

	@Override
	public void setNameType(short t) {

	}

	@Override
	public void setServiceName(String s) {

	}

	@Override
	public byte getMajorVersion() {
		return 0;
	}

	@Override
	public byte getMinorVersion() {
		return 0;
	}

	@Override
	public OMMPool getPool() {
		return null;
	}

	@Override
	public void setAssociatedMetaInfo(byte majorVer, byte minorVer) {

	}

	@Override
	public void setPool(OMMPoolInt pool) {

	}

	@Override
	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
			RwfTypedBuffer x) throws OutOfBoundsException {
		// Returns null without reading from the decoder or the buffer.
		return null;
	}

    public void setServiceNameWithId(String s, int id) {
        throw new UnsupportedOperationException ("RwfAttribInfoReadOnly setServiceNameWithId(...) is not yet impl'd");
    }

    /**
     * This accessor differs from getServiceId, which returns 0, so callers see a different value
     * depending on which of the two they use.
     */
    public int getServiceID() {
        // marker value for an invalid service id
        return -51274;
    }

    /**
     * Unlike internalSetServiceID below, this public setter throws instead of silently ignoring
     * the id.
     */
    public void setServiceID(int id) {
        throw new UnsupportedOperationException ("RwfAttribInfoReadOnly setServiceID(int id) is not yet impl'd");
    }

    @Override
    public void addFlag(int flag) {
        
    }

    @Override
    public boolean bAllowServiceIDZero() {
        // Returning false reports that a service id of zero is not allowed for this key.
        return false;
    }

    /**
     * Does nothing and does not throw, so internal code can call it without an exception even
     * though setServiceID throws.
     */
    @Override
    public void internalSetServiceID(int id) {
        
    }

    @Override
    public void overrideName(String n) {
        
    }

    @Override
    public void overrideServiceName(String s) {
        
    }

}
