/*
 * Checks the field dictionary against small dictionary files on the classpath, against a binary
 * download built by hand, and against enum fields added directly. The expectations in
 * checkContents are applied both to the dictionary read from files and to a copy rebuilt by
 * encoding it into RDM dictionary series and decoding them. Any field, ripple or enum value lost
 * on that trip therefore fails the same assertions. A malformed field file must raise
 * DictionaryException.
 */
package com.selnono.rfa.internal.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.EnumTable;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Test;

/**
 * A field dictionary and its enum tables read from the files of the formats the library parses,
 * and sent as RDM dictionary series.
 */
public class FieldDictionaryFilesTest
{
    private static String path(String name) throws Exception
    {
        // getResource resolves the name relative to this class's package; for a missing resource
        // it returns null and this line throws NullPointerException.
        return new File(FieldDictionaryFilesTest.class.getResource(name).toURI()).getPath();
    }

    private static FieldDictionary readSmallDictionary() throws Exception
    {
        FieldDictionary dict = FieldDictionary.create();
        // The field definitions are loaded first and the enum tables second, both into the same
        // dictionary object.
        FieldDictionary.readRDMFieldDictionary(dict, path("RDMFieldDictionary.small"));
        FieldDictionary.readEnumTypeDef(dict, path("enumtype.small"));
        return dict;
    }

    @Test
    public void readsFieldAndEnumFiles() throws Exception
    {
        FieldDictionary dict = readSmallDictionary();
        checkContents(dict);
        assertEquals("1.1", dict.getFieldProperty("Version"));
        // A field's enum index selects its table from getEnumTables; the table for RDN_EXCHID must
        // list fid 4 first and hold four values.
        EnumTable table = dict.getEnumTables()[dict.getFidDef((short) 4).getEnumIndex()];
        assertEquals(4, table.getFieldIds()[0]);
        assertEquals(4, table.getEnumValues().length);
        // a value outside the table has no display
        assertEquals("", dict.expandedValueFor((short) 4, 9));
    }

    @Test
    public void roundTripsThroughRdmDictionarySeries() throws Exception
    {
        FieldDictionary dict = readSmallDictionary();
        OMMPool pool = OMMPool.create();
        OMMEncoder enc = pool.acquireEncoder();
        FieldDictionary copy = FieldDictionary.create();

        // Each part goes into its own 4000-byte series; the encoder is re-initialized in between
        // so the enum series does not follow on from the field series.
        enc.initialize(OMMTypes.SERIES, 4000);
        FieldDictionary.encodeRDMFieldDictionary(dict, enc);
        // acquireDataFor wraps the encoded bytes as a series, which is decoded into the empty
        // copy.
        FieldDictionary.decodeRDMFldDictionary(copy, (OMMSeries) pool.acquireDataFor(OMMTypes.SERIES, enc.getBytes()));

        enc.initialize(OMMTypes.SERIES, 4000);
        FieldDictionary.encodeRDMEnumDictionary(dict, enc);
        FieldDictionary.decodeRDMEnumDictionary(copy, (OMMSeries) pool.acquireDataFor(OMMTypes.SERIES, enc.getBytes()));

        checkContents(copy);
        // Beyond the shared checks, the copy must hold the same number of fields as the source and
        // keep its Version property.
        assertEquals(dict.size(), copy.size());
        assertEquals("1.1", copy.getFieldProperty("Version"));
    }

    private static void checkContents(FieldDictionary dict)
    {
        // Nine fields in total, and fid 5 is checked below to be absent, so the ids are not
        // contiguous.
        assertEquals(9, dict.size());
        FidDef last = dict.getFidDef((short) 6);
        assertEquals("TRDPRC_1", last.getName());
        assertEquals("LAST", last.getLongName());
        assertEquals(OMMTypes.REAL, last.getOMMType());
        assertEquals(7, last.getMaxOMMLengthAsInt());
        // a ripple to the next row, and one resolved by name further down
        assertEquals(7, last.getRippleFieldId());
        assertEquals(23, dict.getFidDef("BID").getRippleFieldId());
        assertEquals(0, dict.getFidDef((short) 7).getRippleFieldId());

        FidDef exch = dict.getFidDef("RDN_EXCHID");
        assertEquals(4, exch.getFieldId());
        assertEquals(OMMTypes.ENUM, exch.getOMMType());
        assertEquals(3, exch.getExpandedLengthAsInt());
        assertEquals(OMMTypes.RMTES_STRING, dict.getFidDef((short) 3).getOMMType());
        assertEquals(OMMTypes.DATE, dict.getFidDef((short) 16).getOMMType());
        assertEquals(OMMTypes.TIME, dict.getFidDef((short) 18).getOMMType());
        assertNull(dict.getFidDef((short) 5));

        assertEquals("NYS", dict.expandedValueFor((short) 4, 2));
        // Value 0 expands to three spaces, the same width as the expanded length of 3 asserted
        // above.
        assertEquals("   ", dict.expandedValueFor((short) 4, 0));
        // a display written in hex between repeated delimiters
        assertEquals("B\u00C3", dict.expandedValueFor((short) 4, 3));
    }

    @Test
    public void enumFieldsAddedInTwoLoadsKeepTheirTables() throws Exception
    {
        FieldDictionary dict = FieldDictionary.create();
        // Each field is added in a separate call, and the second call must not move the first
        // field's enum index or change its table.
        dict.addEnumFidDef((short) 4, "RDN_EXCHID", "IDN EXCHANGE ID", (short) 1, (short) 3, (short) 0, null, (short) 7, (short) 0, true);
        dict.addEnumFidDef((short) 15, "CURRENCY", "CURRENCY", (short) 2, (short) 3, (short) 0, null, (short) 8, (short) 0, true);

        assertEquals(2, dict.size());
        assertEquals(4, dict.getEnumTables()[dict.getFidDef((short) 4).getEnumIndex()].getFieldIds()[0]);
        // Value 8 of fid 15 must resolve through the table built for that field, not through fid
        // 4's.
        assertEquals("EMPTY", dict.expandedValueFor((short) 15, 8));
    }

    @Test
    public void downloadedEnumDisplayInHexIsDecoded() throws Exception
    {
        FieldDictionary dict = FieldDictionary.create();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes each short as two bytes, high byte first, and each string here
        // as its raw bytes with the trailing NUL kept.
        DataOutputStream out = new DataOutputStream(bytes);
        // version 11, one enum field RDN_EXCHID (fid 4)
        out.writeByte(11); out.writeShort(1); out.writeShort(4); out.write("NULL\0".getBytes());
        out.writeByte(3); out.writeByte(3); out.writeByte(6); out.write("RDN_EXCHID\0".getBytes());
        SSLDictionaryFunctions.processAppendixA(dict, bytes.toByteArray(), false);

        // reset empties the buffer while out keeps writing into it, so the enum payload starts at
        // offset 0 of the next byte array.
        bytes.reset();
        // version 10, one table for fid 4 with value 3 shown as the hex display #42C3#
        out.writeByte(10); out.writeShort(1); out.writeShort(1); out.writeShort(4);
        out.writeShort(1); out.writeShort(6); out.writeShort(3); out.write("#42C3#".getBytes());
        SSLDictionaryFunctions.processEnumtypeDef(dict, bytes.toByteArray());

        // Only RDN_EXCHID was defined, so the dictionary holds one field, and its value 3 is read
        // from the downloaded hex display.
        assertEquals(1, dict.size());
        assertEquals("B\u00C3", dict.expandedValueFor((short) 4, 3));
    }

    @Test
    public void rowWithoutRwfColumnsIsRejected() throws Exception
    {
        try
        {
            FieldDictionary.readRDMFieldDictionary(FieldDictionary.create(), path("RDMFieldDictionary.bad"));
            // Reached only when the read returns normally; any other exception type escapes and
            // fails the test as an error.
            fail("DictionaryException expected");
        }
        catch (DictionaryException expected)
        {
        }
    }
}
