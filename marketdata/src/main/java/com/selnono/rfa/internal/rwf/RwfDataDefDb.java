package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMDataDefs;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.util.IntHashMap;

import java.util.Iterator;

/**
 * Maps ids to list definitions. Type 268 accepts only element list defs and 269 only field list
 * defs; for any other db type every set() throws.
 */
public class RwfDataDefDb implements RwfPoolableInt, OMMDataDefs {
	IntHashMap _defs;

	short _type;

	OMMPoolInt _pool;

	byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;

	byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

	public RwfDataDefDb(short type, OMMPoolInt pool) {
		_pool = pool;
		_type = type;
		_defs = new IntHashMap(10);
	}

	public OMMPool getPool() {
		return _pool;
	}

	public void setPool(OMMPoolInt pool) {
		// Same rule as RwfData.setPool: unset to set on acquire, set to unset on release,
		// otherwise it throws.
		if (_pool == null && pool == null)
			throw new OMMException(OMMKeys.ALREADY_RELEASED.format());
		else if (_pool != null && pool != null)
			throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());

		_pool = pool;
	}

	public RwfListDef get(short fieldId) {
		return (RwfListDef) _defs.get(fieldId);
	}

	public void set(int fieldId, RwfListDef dataDef) {
		// The type is checked before the put, so a rejected definition leaves the map unchanged.
		checkDataDefType(dataDef.getType());
		_defs.put(fieldId, dataDef);
	}

	/**
	 * @param type
	 *            Must be the element list def type if this is an element list
	 *            def db, or the field list def type if this is a field list
	 *            def db.
	 */
	void checkDataDefType(short type) {
		// 268: element list def db, 264: element list def
		if (_type == 268) {
			if (type != 264) {
				Object[] params = { "ElementListDefDb", "ElementListDef" };
				throw new OMMException(OMMKeys.INVALID_CONTAINED_DATA
						.format(params));
			} else
				return;

		// 269: field list def db, 266: field list def
		} else if (_type == 269) {
			if (type != 266) {
				Object[] params = { "FieldListDefDb", "FieldListDef" };
				throw new OMMException(OMMKeys.INVALID_CONTAINED_DATA
						.format(params));
			} else
				return;
		}
		// Reached only when this db's own type is neither 268 nor 269.
		throw new OMMException(OMMKeys.DATA_DEF_DB_ERROR.format());
	}

	/**
	 * Resets this RwfDataDefDb.
	 * 
	 *
	 */
	public void clear() {
		// Type and pool are kept, so the db can be refilled with the same kind of definition.
		_defs.clear();
		_majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
		_minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
	}

	/**
	 * Returns the type of this data.
	 *
	 */
	public short getType() {
		return _type;
	}

	/**
	 * Returns an Iterator over the RwfDataDefs in this DB.
	 * 
	 * @return Iterator over the RwfDataDefs in this DB.
	 */
	public Iterator<?> iterator() {
		return _defs.iterator();
	}

	/**
	 * Returns the number of data definitions this supports.
	 * 
	 * @return The number of OMMDataDef instances.
	 */
	public int getCount() {
		return _defs.size();
	}

	/**
	 * @return majorVersion associated MetaInfo member or RfaConstants.DEFAULT_MAJOR_VERSION
	 */
	public byte getMajorVersion() {
		return _majorVersion;
	}

	/**
	 * @return minorVersion associated MetaInfo member or RfaConstants.DEFAULT_MINOR_VERSION
	 */
	public byte getMinorVersion() {
		return _minorVersion;
	}

	/**
	 * Associate MajorVersion/MinorVersion with this data instance.
	 * @param majorVersion byte value submitted as Major Version
	 * @param minorVersion byte value submitted as Minor Version
	 */
	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion) {
		_majorVersion = majorVersion;
		_minorVersion = minorVersion;		
	}

	public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer buffer) throws OutOfBoundsException {
		// This db decodes nothing and returns null.
		return null;
	}

}
