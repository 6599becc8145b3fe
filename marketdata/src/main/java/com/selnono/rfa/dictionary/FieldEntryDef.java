package com.selnono.rfa.dictionary;

/**
 * The definition of one entry of a field list definition: its field id and data type.
 */
public interface FieldEntryDef
{
    public short getFieldId();

    public short getDataType();
}
