package com.selnono.rfa.omm;

/**
 * Selects the entries that an iterator created with
 * {@link OMMIterable#iterator(OMMEntryPredicate)} returns.
 */
public interface OMMEntryPredicate
{
    /** @return true if the entry is to be returned. */
    public boolean test(OMMEntry entry);
}
