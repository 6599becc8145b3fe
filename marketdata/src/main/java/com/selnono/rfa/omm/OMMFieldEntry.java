package com.selnono.rfa.omm;

/**
 * An entry of an OMMFieldList, identified by a field id.
 */
public interface OMMFieldEntry extends OMMEntry
{
    public short getFieldId();

    /**
     * Returns the data decoded as <code>dataType</code>, the type a dictionary gives the field.
     */
    public OMMData getData(short dataType);
}
