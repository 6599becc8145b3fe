package com.selnono.rfa.omm;

import java.util.Iterator;

/**
 * A buffer or string value. An RMTES string may carry partial updates.
 */
public interface OMMDataBuffer extends OMMData
{
    /** @return the value decoded with the named charset. */
    public String getString(String charsetName);

    public boolean hasPartialUpdates();

    /** @return an Iterator over the partial updates, each an OMMDataBuffer. */
    public Iterator partialUpdateIterator();

    /** @return the position of this partial update in the whole string. */
    public int horizontalPosition();
}
