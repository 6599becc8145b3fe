/*
 * Builds an empty poolable object for a numeric data type code. Most codes map one-to-one to a
 * class; codes 1, 2 and 7 reuse the classes of 3, 4 and 8 but are marked with
 * setTo32TypeForDeprecation. Codes without a class become a RwfDataBuffer carrying the code, and
 * some codes return null.
 */
package com.selnono.rfa.internal.rwf;

class RwfFactory {
    /**
     * Returns null for 128, 129 and for codes above 224 that have no case, so callers must check
     * the result.
     */
    public static RwfPoolableInt createRwfType(short dataType, OMMPoolInt pool) {
	RwfPoolableInt obj = null;
	switch (dataType) {
	case 0:
	    obj = new RwfDataBuffer((short) 0, pool);
	    break;
	case 1:
	    obj = new RwfInt64(pool);
	    ((RwfData) obj).setTo32TypeForDeprecation(dataType);
	    break;
	case 2:
	    obj = new RwfUInt64(pool);
	    ((RwfData) obj).setTo32TypeForDeprecation(dataType);
	    break;
	case 3:
	    obj = new RwfInt64(pool);
	    break;
	case 4:
	    obj = new RwfUInt64(pool);
	    break;
	case 5:
	    obj = new RwfFloat(pool);
	    break;
	case 6:
	    obj = new RwfDouble(pool);
	    break;
	case 7:
	    obj = new RwfReal64(pool);
	    ((RwfData) obj).setTo32TypeForDeprecation(dataType);
	    break;
	case 8:
	    obj = new RwfReal64(pool);
	    break;
	case 9:
	    obj = new RwfDate(pool);
	    break;
	case 10:
	    obj = new RwfTime(pool);
	    break;
	case 11:
	    obj = new RwfDateTime(pool);
	    break;
	case 12:
	    obj = new RwfQos(pool);
	    break;
	case 13:
	    obj = new RwfState(pool);
	    break;
	case 14:
	    obj = new RwfEnum(pool);
	    break;
	case 15:
	    obj = new RwfArray(pool);
	    break;
	case 16:
	    obj = new RwfDataBuffer((short) 16, pool);
	    break;
	case 17:
	    obj = new RwfDataBuffer((short) 17, pool);
	    break;
	case 18:
	    obj = new RwfDataBuffer((short) 18, pool);
	    break;
	case 19:
	    obj = new RwfDataBuffer((short) 19, pool);
	    break;
	case 134:
	    obj = new RwfDataBuffer((short) 134, pool);
	    break;
	case 135:
	    obj = new RwfFilterList(pool);
	    break;
	case 136:
	    obj = new RwfVector(pool);
	    break;
	case 137:
	    obj = new RwfMap(pool);
	    break;
	case 138:
	    obj = new RwfSeries(pool);
	    break;
	case 128:
	case 129:
	    obj = null;
	    break;
	case 130:
	    obj = new RwfDataBuffer((short) 130, pool);
	    break;
	case 131:
	    obj = new RwfDataBuffer((short) 131, pool);
	    break;
	case 132:
	    obj = new RwfFieldList(pool);
	    break;
	case 133:
	    obj = new RwfElementList(pool);
	    break;
	case 257:
	    obj = new RwfFieldEntry(pool);
	    break;
	case 258:
	    obj = new RwfElementEntry(pool);
	    break;
	case 262:
	    obj = new RwfMapEntry(pool);
	    break;
	case 259:
	    obj = new RwfFilterEntry(pool);
	    break;
	case 260:
	    obj = new RwfVectorEntry(pool);
	    break;
	case 261:
	    obj = new RwfSeriesEntry(pool);
	    break;
	case 263:
	    obj = new RwfArrayEntry(pool);
	    break;
	case 264:
	    obj = new RwfElementListDef(pool);
	    break;
	case 265:
	    obj = new RwfElementEntryDef(pool);
	    break;
	case 266:
	    obj = new RwfFieldListDef(pool);
	    break;
	case 267:
	    obj = new RwfFieldEntryDef(pool);
	    break;
	case 268:
	// Both codes share RwfDataDefDb, which receives the code to tell them apart.
	case 269:
	    obj = new RwfDataDefDb(dataType, pool);
	    break;
	case 270:
	    obj = new RwfMsgImpl(pool);
	    break;
	case 271:
	    obj = new RwfAttribInfoImpl(pool);
	    break;
	case 272:
	    obj = new RwfQosReq(pool);
	    break;
	default:
	    // Codes 64 to 127 are turned into a general code by RwfUtil and built through a recursive
	    // call; any other unlisted code up to 224, negatives included, becomes a RwfDataBuffer of
	    // that code. Example: code 20 has no case and is at most 224, so it yields
	    // RwfDataBuffer((short) 20, pool).
	    if ((dataType >= 64) && (dataType <= 127)) {
		short defaultType = RwfUtil.specificDataTypeToDataType(dataType);
		obj = createRwfType(defaultType, pool);
	    } else if (dataType <= 224) {
		obj = new RwfDataBuffer(dataType, pool);
	    } else {
		obj = null;
	    }
	}
	return obj;
    }
}
