package com.selnono.rfa.dictionary;

/**
 * An EnumTable holds the display values of the enumerated values that a group of fields share.
 * The tables of a dictionary are got from FieldDictionary.getEnumTables().
 */
public abstract class EnumTable
{
    /**
     * Constructor is protected to enforce creation via field dictionary.
     */
    protected EnumTable()
    { ; }

    /** Returns the ids of the fields that use this table. */
    public abstract short[] getFieldIds();

    /** Returns the enumerated values, in the order of getExpandedValues(). */
    public abstract int[] getEnumValues();

    /** Returns the display values, in the order of getEnumValues(). */
    public abstract String[] getExpandedValues();

    /** Returns the display value for an enumerated value. */
    public abstract String expandedValueFor(int value);
}
