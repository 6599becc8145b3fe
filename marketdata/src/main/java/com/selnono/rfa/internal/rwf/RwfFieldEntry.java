/*
 * Field-list entry that pairs a field id with a payload held in a primitive cache buffer; the
 * typed getters decode the payload through RwfEntry.getData and convert numeric results.
 * getData(short) checks or stamps the requested type before decoding, and the decoder fills this
 * object through decodeTypedBuffer2MyFormat.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMTypes;

class RwfFieldEntry extends RwfEntry implements OMMFieldEntry {

    short _fieldId;

    public RwfFieldEntry(OMMPoolInt pool) {
	super(pool);
	_entryPayloadBuffer = new RwfPrimitiveCacheTypedBuffer(pool);
	_entryBuffer = new RwfTypedBuffer();
    }

    /**
     * When the payload type is defined, the request must equal it, its general form or its 64-bit
     * form, or an exception names both types. When it is undefined, a stored type of 0 or the same
     * type is accepted and the requested type is stored on the buffer before decoding; any other
     * stored type throws.
     */
    public OMMData getData(short dataType) {
	if (OMMTypes.isDefinedType(this._entryPayloadBuffer.type)) {
	    if ((dataType != this._entryPayloadBuffer.type)
		    && (dataType != RwfUtil.specificDataTypeToDataType(this._entryPayloadBuffer.type))
		    && (RwfUtil.specificDataTypeToDataType64(this._entryPayloadBuffer.type) != dataType)) {
		Object[] args = { OMMTypes.toString(dataType), "fieldEntry",
			OMMTypes.toString(_entryPayloadBuffer.type) };
		throw new OMMException(OMMKeys.INCOMPATIBLE_TYPE_WITH_REASON.format(args));
	    }
	} else {
	    if ((this._entryPayloadBuffer.type != 0) && (this._entryPayloadBuffer.type != dataType)) {
		throw new OMMException(OMMKeys.INCOMPATIBLE_TYPE.format(OMMTypes.toString(dataType), "FieldEntry"));
	    }

	    this._entryPayloadBuffer.type = dataType;
	}

	return getData();
    }

    public short getFieldId() {
	return this._fieldId;
    }

    public void setFieldId(short fieldId) {
	_fieldId = fieldId;
    }

    public short getType() {
	return 257;
    }

    public void clear() {
	_fieldId = 0;
	super.clear();
    }

    public double getDouble() {
	OMMData data = getData();
	if (!(data instanceof OMMNumeric)) {
	    throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION.format());
	}
	return ((OMMNumeric) data).toDouble();
    }

    public float getFloat() {
	OMMData data = getData();
	if (!(data instanceof OMMNumeric)) {
	    throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION.format());
	}
	return ((OMMNumeric) data).toFloat();
    }

    /**
     * Narrows toLong with an int cast, so values outside the int range wrap instead of throwing.
     */
    public int getInt() {
	OMMData data = getData();
	if (!(data instanceof OMMNumeric)) {
	    throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION.format());
	}
	return (int) ((OMMNumeric) data).toLong();
    }

    public long getLong() {
	OMMData data = getData();
	if (!(data instanceof OMMNumeric)) {
	    throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE_FOR_THIS_OPERATION.format());
	}
	return ((OMMNumeric) data).toLong();
    }

    /**
     * Always false, so getData always decodes the payload.
     */
    public boolean noDataAction() {
	return false;
    }

    /**
     * Lets the decoder fill this entry from the typed buffer; returns null because the entry
     * itself holds the result.
     */
    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer typedBuffer)
	    throws OutOfBoundsException {
	decoder.decodeFieldEntry(this, typedBuffer);
	return null;
    }
}
