package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMData;

/**
 * A container format. Entries and nested containers look their list definitions up through
 * their parent container.
 */
interface RwfDataFormat extends OMMData
{
    /** @return the element list definition with this id, or null. */
    public RwfListDef getElementListDef(short id);

    /** @return the field list definition with this id, or null. */
    public RwfListDef getFieldListDef(short id);
}
