package com.selnono.rfa.dictionary;

import com.selnono.rfa.internal.dictionary.FieldDictionaryImpl;
import com.selnono.rfa.internal.dictionary.FileDictionaryFunctions;
import com.selnono.rfa.internal.dictionary.OMMDictionaryFunctions;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMSeries;

import java.util.Map;

/**
 * A FieldDictionary is used for converting field id's to names and 
 * enumerated values to their text representations.  It can be filled
 * from dictionary files or from RDM dictionary series, and encoded
 * into an OMMEncoder.<p>
 *
 */
 public abstract class FieldDictionary {

    /**
     * Set RBCS compatability via this property.
     */
    public static boolean RBCS_ENUMS = false;

    /**
     * Create an empty dictionary.
     */
    public static FieldDictionary  create()
    {
        // The static helpers below cast to FieldDictionaryImpl, so they accept only dictionaries
        // made here.
        return new FieldDictionaryImpl();
    }

    /**
     * Returns the entry associated with the given field id (fid).
     * @param fid field identifier
     * @return Entry data description for this field id
     * @see #getFidDef(String)
     */
    public abstract FidDef getFidDef(short fid);

    /**
     * Returns the Entry associated with the given name.
     * @return Entry entry associated with the name
     * @param name name of dictionary entry
     * @see #getFidDef
     */
    public abstract FidDef getFidDef(String name);

    /**
     * Converts an enumerated value to the text representation.
     * @param fid field identifier
     * @param fval field value
     * @return String enumerated value
     */
    public abstract String expandedValueFor(short fid, int fval);

    /**
     * Returns a map of the fields by name.
     */
    public abstract Map toNameMap();

    /**
     * Returns the array of enumerated tables in this dictionary.
     */
    public abstract EnumTable[] getEnumTables();

    /**
     * Gets the largest field ID.
     */
    public abstract short getMaxFieldId();

    /**
     * Returns the smallest negative field ID.
     */
    public abstract short getMinNegFieldId();

    /** 
     * Gets the number of fields in this dictionary.
     */
    public abstract int size();

    /**
     * Returns the dictionary ID of this field dictionary.
     */
    public abstract short getDictId();

    /**
     * Sets the dictionary ID of this field dictionary.
     * @throws DictionaryException
     */
    public abstract void setDictId(short id)
        throws DictionaryException;

    /**
     * Returns whether this is an OMM dictionary.
     */
    public abstract boolean isOMM();

    /**
     * Returns whether this dictionary is complete.
     */
    public abstract boolean isComplete();

    /**
     * Sets the property indicator for the completeness of the dictionary.
     */
    public abstract void setIsComplete( boolean complete );

    /**
     * Gets the value from the dictionary where the property is the given
     * string.
     *
     * @param propString the property string for the dictionary
     * @return the String value of the field property
     */
    public abstract String getFieldProperty( String propString );

    /**
     * Gets the value from the dictionary where the property is the given
     * string.
     *
     * @param propString the property string for the dictionary
     * @return the String value of the enum property
     */
    public abstract String getEnumProperty( String propString );

    /**
     * Adds a field to the field dictionary.
     *
     * @param fid - the field id
     * @param name - the ACRONYM
     * @param longName - optional longer name
     * @param fieldType - one of the MfeedTypes
     * @param fieldLength - optional length
     * @param rippleFid - optional corresponding ripple field id
     * @param expandedlen - optional expanded length
     * @param fieldslen - fields data type
     * @param rippleName - optional corresponding ripple name
     *
     * @return an instance of the FidDef
     */
    public abstract FidDef addFidDef(
            short fid,
            String name,
            String longName,
            short fieldType,
            short fieldLength,
            short rippleFid,
            short expandedlen,
            short fieldslen,
            String rippleName );

    /**
     * Adds a field to the field dictionary.
     *
     * @param fid - the field id
     * @param name - the ACRONYM
     * @param longName - optional longer name
     * @param fieldType - one of the MfeedTypes
     * @param fieldLength - optional length
     * @param rippleFid - optional corresponding ripple field id
     * @param expandedlen - optional expanded length
     * @param fieldslen - fields data type
     * @param rippleName - optional corresponding ripple name
     *
     * @return an instance of the FidDef
     */
    public abstract FidDef addFidDef(
            short fid,
            String name,
            String longName,
            short fieldType,
            int fieldLength,
            short rippleFid,
            int expandedlen,
            short fieldslen,
            String rippleName );

    /**
     * Adds an enum field to the field dictionary.
     *
     * @param fid - the field id
     * @param name - the ACRONYM
     * @param longName - optional longer name
     * @param fieldType - one of the MfeedTypes
     * @param fieldLength - optional length
     * @param rippleFid - optional corresponding ripple field id
     * @param rippleName - optional corresponding ripple name
     * @param eDataId - Identifier for enumerated data type
     * @param fieldslen fields data len
     * @param fillWithBlanks rmtes expansion of enums backward compatability
     * @return an instance of the FidDef
     */
    public abstract FidDef addEnumFidDef(
            short fid,
            String name,
            String longName,
            short fieldType,
            short fieldLength,
            short rippleFid,
            String rippleName,
            short eDataId,
            short fieldslen,
            boolean fillWithBlanks );

    /**  
     * Parses an RDM enumerated types series into the dictionary.
     */
    public synchronized static void decodeRDMEnumDictionary( FieldDictionary dictionary,
                                                        OMMSeries series )
    {
        // This is a static synchronized method, so every decode, encode and read in this class
        // shares one lock, whichever dictionary is passed.
        try {
            OMMDictionaryFunctions.parseRWFEnumSeries(
                                        (FieldDictionaryImpl)dictionary,
                                        series );
        }
        catch (Exception e) {
            // Any failure, including a dictionary that is not a FieldDictionaryImpl, is rethrown
            // as DictionaryException.
            throw new DictionaryException(e);
        }
    }

    /**  
     * Parses an RDM field dictionary series into the dictionary.
     * @param dictionary 
     * @param series 
     */
    public synchronized static void decodeRDMFldDictionary( FieldDictionary dictionary,
                                                       OMMSeries series )
    {
        try {
            OMMDictionaryFunctions.parseRWFFldSeries(
                                        (FieldDictionaryImpl)dictionary,
                                        series );
        }
        catch (Exception e) {
            throw new DictionaryException(e);
        }
    }


    /** Adds all Fields from this dictionary into the encoder */
    public synchronized static void encodeRDMFieldDictionary( FieldDictionary dictionary,
                                                         OMMEncoder encoder )
    {
        try {
            // No cast is made here, so any FieldDictionary subclass is passed through.
            OMMDictionaryFunctions.encoderRWFFieldSeries(  dictionary, encoder );
        }
        catch (Exception e) {
            // Any failure from the encoder is rethrown as DictionaryException.
            throw new DictionaryException(e);
        }
    }

    /** Adds all EnumTypes from this dictionary into the encoder */
    public synchronized static void encodeRDMEnumDictionary( FieldDictionary dictionary,
                                                       OMMEncoder encoder )
    {
        try {
            OMMDictionaryFunctions.encoderRWFEnumSeries( dictionary, encoder );
        }
        catch (Exception e) {
            throw new DictionaryException(e);
        }
    }

    /**  
     * Reads enumerated type definitions from file into the dictionary.
     * @param dictionary 
     * @param filename 
     */
    public synchronized static void readEnumTypeDef( FieldDictionary dictionary,
                                                       String filename)
        throws DictionaryException
    {
        // The cast is outside any try block, so a dictionary that is not a FieldDictionaryImpl
        // throws ClassCastException rather than DictionaryException.
        FileDictionaryFunctions.readEnumTypeDefFile((FieldDictionaryImpl)dictionary, filename);
    }

    /**  
     * Reads RDM field definitions from file into the dictionary.
     * @param dictionary 
     * @param filename 
     */
    public synchronized static void readRDMFieldDictionary( FieldDictionary dictionary,
                                                       String filename)
        throws DictionaryException
    {
        // The same cast rule applies here: a dictionary that is not a FieldDictionaryImpl throws
        // ClassCastException rather than DictionaryException.
        FileDictionaryFunctions.readFieldDictionaryFile((FieldDictionaryImpl)dictionary, filename, true );
    }

    /**
     * Protected zero-arg constructor.  There is no direct public method
     * for construction of this class.
     */
    protected FieldDictionary()
    { ; }

}
