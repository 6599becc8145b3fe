package com.selnono.rfa.dictionary;

import java.lang.reflect.Field;

/**
 * A FidDef represents the definition of a field in a field dictionary.
 * A FidDef has the following information about a field:
 * <ul>
 *   <li>What name the field has
 *   <li>What long name the field has
 *   <li>The field ID associated with the field
 *   <li>The ripple field ID and name of the field
 *   <li>The Marketfeed and OMM data types and lengths of the field
 * </ul><p>
 *
 */
public abstract class FidDef {

    /**
     * Constructor is protected to enforce creation via field dictionary.
     */
    protected FidDef()
    { ; }

    /**
     * Returns the unique field id for this field in a message.
     */
    public abstract short getFieldId();

    /**
     * Returns the "ripple" field ID for this field.
     */
     public abstract short getRippleFieldId();


    /**
     * Returns an identifier for enumerated data representations.
     */
    public abstract short getEnumIndex();

    /**
     * Returns the maximum data length for this field as it is received in a
     * Marketfeed message.
     */
    public abstract short getMaxMfeedLength();

    /**
     * Returns the maximum data length for this field as it is received in a
     * Marketfeed message.
     */
    public abstract int getMaxMfeedLengthAsInt();

    /**
     * Returns the data type for this field as it is received in a
     * Marketfeed message.
     */
    public abstract short getMfeedType();

    /**
     * Returns the name of this field.
     */
    public abstract String getName();

    /**
     * Returns the "ripple" name for this field.
     */
     public abstract String getRippleName();

    /**
     * Returns the maximum data length used when expanding the field
     * into a string.
     */
    public abstract short getExpandedLength();

    /**
     * Returns the maximum data length used when expanding the field
     * into a string.
     */
    public abstract int getExpandedLengthAsInt();

    /**
     * Returns the long name of this field.
     */
    public abstract String getLongName();

    /**
     * Returns the maximum data length for this field as it is received in an
     * OMM message
     */
    public abstract short getMaxOMMLength();

    /**
     * Returns the maximum data length for this field as it is received in an
     * OMM message
     */
    public abstract int getMaxOMMLengthAsInt();

    /**
     * Returns the data type for this field as received in an
     * OMM message
     */
    public abstract short getOMMType();

    /**
     * Declares Marketfeed data type constants used in the
     * Field Dictionary.<p>
     */
    public static class MfeedType {

        /**
         * Undefined data type.
         */
        public static final short NONE = (short)-1;

        /**
         * Time in seconds.
         */
        public static final short TIME_SECONDS = (short)0;

        /**
         * Integer data type.
         */
        public static final short INTEGER = (short)1;

        /**
         * Numeric data type.
         */
        public static final short NUMERIC = (short)2;

        /**
         * Date data type.
         */
        public static final short DATE = (short)3;

        /**
         * Price data type.
         */
        public static final short PRICE = (short)4;

        /**
         * Alphanumeric character string.
         */
        public static final short ALPHANUMERIC = (short)5;

        /**
         * Enumerated data type.
         */
        public static final short ENUMERATED = (short)6;

        /**
         * Time data type.
         */
        public static final short TIME = (short)7;

        /**
         * Binary data type.
         */
        public static final short BINARY = (short)8;

        /**
         * Long alphanumeric string.
         */
        public static final short LONG_ALPHANUMERIC = (short)9;

        /**
          * Opaque data type.
          */
        public static final short OPAQUE = (short)10;

        /**
         * Returns the name of the constant with the given value.
         */
        public static String toString(short mfType) {
            // The constant name is found by reflection, so a new short constant added to this
            // class is picked up without changing this method.
            Field[] fields = MfeedType.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                Class<?> ftype = field.getType();
                // Only fields of type short are compared.
                if (ftype == Short.TYPE) {
                    try {
                        // The constants are static, so no instance is needed to read them.
                        short s = field.getShort(null);
                        if (s == mfType)
                            return field.getName();
                    } catch (IllegalAccessException e) { ; }
                }
            }
            // For example, 4 returns "PRICE" and 42 returns "Unknown Type: 42".
            return "Unknown Type: " + mfType;
        }

        /**
         * The constructor is private because the class holds only constants.
         */
        private MfeedType()
        { ; }

    }

}
