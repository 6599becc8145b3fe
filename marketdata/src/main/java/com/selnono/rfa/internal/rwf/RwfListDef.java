package com.selnono.rfa.internal.rwf;

import java.util.Iterator;

/**
 * A field or element list definition: the types (and ids or names) of the entries a list with
 * defined data holds.
 */
interface RwfListDef
{
    /** @return 264 for an element list definition, 266 for a field list definition. */
    public short getType();

    /** @return the number of entry definitions. */
    public int getCount();

    /** @return an Iterator over the entry definitions. */
    public Iterator iterator();
}
