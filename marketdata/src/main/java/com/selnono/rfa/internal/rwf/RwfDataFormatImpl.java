package com.selnono.rfa.internal.rwf;

/**
 * Base class for the container format values, e.g. FieldList, ElementList, etc.
 * 
 *
 */
abstract class RwfDataFormatImpl extends RwfData implements RwfDataFormat {

	/**
	 * Constructor
	 * 
	 * @param pool
	 */
	public RwfDataFormatImpl(OMMPoolInt pool) {
		super(pool);
	}

	/**
	 *  Container formats are never primitive.
	 * 
	 * @return false
	 */
	public boolean isPrimitive() {
		// Overrides the base rule, which is always true, so containers report non-primitive.
		return false;
	}

	/*
	 * From RwfDataFormat
	 */

	/**
	 * Gets the global element list definition with the specified id.
	 * 
	 * @param id
	 *            id of the element list definition wanted.
	 * @return Always null.
	 */
	public RwfListDef getGlobalElementListDef(short id) {
		// This base holds no global definitions, so both global lookups return null.
		return null;
	}

	/**
	 * Gets the global field list definition with the specified id.
	 * 
	 * @param id
	 *            id of the field list definition wanted.
	 * @return Always null.
	 */
	public RwfListDef getGlobalFieldListDef(short id) {
		return null;
	}

	/**
	 * Gets the element list definition with the specified id from the
	 * parent, if the parent is set.
	 * 
	 * @param id
	 *            id of the element list definition wanted.
	 * @return The element list definition with the passed in id, or null.
	 */
	public RwfListDef getElementListDef(short id) {
		// Lookups are passed up to the parent; with no parent the lookup ends with null.
		if (_parent == null)
			return null;

		return _parent.getElementListDef(id);
	}

	/**
	 * Gets the field list definition with the specified id from the parent,
	 * if the parent is set.
	 * 
	 * @param id
	 *            id of the field list definition wanted.
	 * @return The definition with the passed-in id, or null.
	 */
	public RwfListDef getFieldListDef(short id) {
		if (_parent == null)
			return null;

		return _parent.getFieldListDef(id);
	}

}
