package com.selnono.rfa.omm;

import java.util.Iterator;

/**
 * A container whose entries can be walked with an Iterator.
 */
public interface OMMIterable
{
    /** @return an Iterator over the entries of this container. */
    public Iterator iterator();

    /** @return an Iterator over the entries for which <code>predicate</code> is true. */
    public Iterator iterator(OMMEntryPredicate predicate);
}
