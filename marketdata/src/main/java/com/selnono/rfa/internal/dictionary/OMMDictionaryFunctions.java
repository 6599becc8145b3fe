/*
 * Converts a field dictionary to and from series messages and fills a FieldDictionaryImpl from
 * received ones. The two encoders each write one series: a shared element-list definition, summary
 * data (optional Version, Type, DictionaryId), then one entry per field definition or per enum
 * table. The two parsers read those series back: they check the summary Type, store the other
 * summary entries as properties, and read each entry's values by position rather than by name. The
 * parsers share dictionary state across calls. Ripple names are resolved through
 * _pendingRippleMap, and fields are linked to enum tables by whichever parser runs second, so
 * field and enum series can arrive in either order.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.EnumTable;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMDictionary;
import com.selnono.util.ShortHashMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class OMMDictionaryFunctions
{
    /**
     * Holds only static helpers, so no instances are made.
     */
    private OMMDictionaryFunctions() {}

    public static void encoderRWFFieldSeries(FieldDictionary dict, OMMEncoder encoder)
    {
        final int seriesFlags = 7;
        // The value returned by useSize(0) is kept and passed back at the end, so the encoder's
        // previous setting is restored after the series is written.
        final int initialSize = encoder.useSize(0);
        encoder.encodeSeriesInit(seriesFlags, OMMTypes.ELEMENT_LIST, dict.size());
        {
            {
                encoder.encodeDataDefsInit();
                {
                    // this contains the list Definition
                    encoder.encodeElementListDefInit((short)0);
                    // The order of these definitions must match the order values are written for
                    // each entry below and the order parseRWFFldSeries reads them. Reordering one
                    // place without the others shifts every field into the wrong slot.
                    encoder.encodeElementEntryDef("NAME", OMMTypes.ASCII_STRING);
                    encoder.encodeElementEntryDef("FID", OMMTypes.INT_2);
                    encoder.encodeElementEntryDef("RIPPLETO", OMMTypes.INT_2);
                    encoder.encodeElementEntryDef("TYPE", OMMTypes.INT_1);
                    encoder.encodeElementEntryDef("LENGTH", OMMTypes.UINT_2);
                    encoder.encodeElementEntryDef("RWFTYPE", OMMTypes.UINT_1);
                    encoder.encodeElementEntryDef("RWFLEN", OMMTypes.UINT_2);
                    encoder.encodeElementEntryDef("ENUMLENGTH", OMMTypes.UINT_2);
                    encoder.encodeElementEntryDef("LONGNAME", OMMTypes.ASCII_STRING);
    
                    encoder.encodeListDefComplete();
                }
                encoder.encodeDataDefsComplete();
            }
            {
                // summary data for the dictionary.
                encoder.encodeSummaryDataInit();
                {
                    final int summaryFlags = OMMElementList.HAS_STANDARD_DATA;
                    encoder.encodeElementListInit(summaryFlags, (short)0, (short)0);

                    // Version is written only when the property is non-empty. The parser stores
                    // unrecognised summary names such as Version into _fieldProperties under the
                    // same name, so it round-trips.
                    String version = dict.getFieldProperty("Version");
                    if (version != null && version.length() > 0) {
                        encoder.encodeElementEntryInit("Version", OMMTypes.ASCII_STRING);
                        encoder.encodeBytes(version.getBytes());
                    }
                    encoder.encodeElementEntryInit("Type", OMMTypes.UINT);
                    // The Type entry lets parseRWFFldSeries reject a series that holds enum tables
                    // instead of field definitions.
                    encoder.encodeUInt(RDMDictionary.Type.FIELD_DEFINITIONS);
                    encoder.encodeElementEntryInit("DictionaryId", OMMTypes.UINT);
                    encoder.encodeUInt(dict.getDictId());

                    encoder.encodeAggregateComplete();
                }
            }
            // Series of field definitions.
            {
                // One entry for each FidDef in the dictionary.
                for (int i = dict.getMinNegFieldId(); i <= dict.getMaxFieldId(); i++)
                {
                    FidDef fid = dict.getFidDef((short)i);
                    if (fid == null)
                    {
                        continue;
                    }
                    encoder.encodeSeriesEntryInit();
                    encoder.encodeElementListInit(6,(short)0,(short)0);
                    // No entry names are written. Each value takes the slot given by the
                    // definition above, so nine values must follow in exactly that order.
                    encoder.encodeString(fid.getName(), OMMTypes.ASCII_STRING);
                    encoder.encodeInt(fid.getFieldId());
                    encoder.encodeInt(fid.getRippleFieldId());
                    encoder.encodeInt(fid.getMfeedType());
                    encoder.encodeUInt(fid.getMaxMfeedLengthAsInt());
                    encoder.encodeUInt(fid.getOMMType());
                    encoder.encodeUInt(fid.getMaxOMMLengthAsInt());
                    encoder.encodeUInt(fid.getExpandedLengthAsInt());
                    encoder.encodeString(fid.getLongName(), OMMTypes.ASCII_STRING);
                }
           }
        }
        encoder.encodeAggregateComplete();
        encoder.useSize(initialSize);
    }
    public static void encoderRWFEnumSeries(FieldDictionary dict, OMMEncoder encoder)
    {
        // Saves the encoder's size setting, which is restored after the final aggregate is
        // completed.
        int initialsize = encoder.useSize(0);
        EnumTable[] tables = dict.getEnumTables();

        final int seriesFlags = 7;
        encoder.encodeSeriesInit(seriesFlags, OMMTypes.ELEMENT_LIST, tables.length);
        {
            {
                encoder.encodeDataDefsInit();
                {
                    // this contains the list Definition
                    encoder.encodeElementListDefInit((short)0);
                    encoder.encodeElementEntryDef("FIDS", OMMTypes.ARRAY);
                    encoder.encodeElementEntryDef("VALUES", OMMTypes.ARRAY);
                    encoder.encodeElementEntryDef("DISPLAYS", OMMTypes.ARRAY);
                    encoder.encodeListDefComplete();
                }
                encoder.encodeDataDefsComplete();
            }
            {
                // summary data for the dictionary.
                encoder.encodeSummaryDataInit();
                {
                    final int summaryFlags = OMMElementList.HAS_STANDARD_DATA;
                    encoder.encodeElementListInit(summaryFlags, (short)0, (short)0);

                    // The version is read from the enum property DT_Version but written under the
                    // name Version. parseRWFEnumSeries maps Version back to DT_Version.
                    String version = dict.getEnumProperty("DT_Version");
                    if (version != null && version.length() > 0) {
                        encoder.encodeElementEntryInit("Version", OMMTypes.ASCII_STRING);
                        encoder.encodeBytes(version.getBytes());
                    }
                    encoder.encodeElementEntryInit("Type", OMMTypes.UINT);
                    encoder.encodeUInt(RDMDictionary.Type.ENUM_TABLES);
                    encoder.encodeElementEntryInit("DictionaryId", OMMTypes.UINT);
                    encoder.encodeUInt(dict.getDictId());

                    encoder.encodeAggregateComplete();
                }
            }
            // Series of enum tables.
            {
                for (int i = 0; i < tables.length; i++)
                {
                    EnumTable table = tables[i];
                    // Null slots in the table array produce no series entry.
                    if (table == null) continue;
                    short[] fids = table.getFieldIds();
                    int[] rval = table.getEnumValues();
                    String[] rdisp = table.getExpandedValues();
                    
                    encoder.useSize(1);
                    encoder.encodeSeriesEntryInit();

                    encoder.useSize(0);
                    // Each entry is a list using the defined data FIDS, VALUES, DISPLAYS. The
                    // three arrays must be written in that order, because the parser takes them
                    // positionally.
                    encoder.encodeElementListInit(OMMElementList.HAS_DEFINED_DATA,(short)0, (short)0);
                    {
                        encoder.useSize(1);
                        encoder.encodeArrayInit(OMMTypes.INT, 2);
                        for (int j = 0; j < fids.length; j++)
                        {
                            encoder.encodeArrayEntryInit();
                            // Field ids are stored as shorts but written as INT array items.
                            encoder.encodeInt(fids[j]);
                        }
                        encoder.encodeAggregateComplete();
                    }
    
                    {
                        encoder.encodeArrayInit(OMMTypes.ENUM, 2);
                        for (int j = 0; j < rval.length; j++)
                        {
                            encoder.encodeArrayEntryInit();
                            encoder.encodeEnum(rval[j]);
                        }
                        encoder.encodeAggregateComplete();
                    }
                    {
                        // When every display string has the same length, that length is passed as
                        // the array's item length; otherwise 0 is passed. The equal-length branch
                        // reads rdisp[0], so it relies on the table having at least one display.
                        if (((EnumTableImpl)table).expandedValueLengthsEqual())
                        {
                            encoder.encodeArrayInit(OMMTypes.ASCII_STRING, rdisp[0].length());
                        }
                        else
                        {
                            encoder.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
                        }
    
                        for (int j = 0; j < rdisp.length; j++)
                        {
                            encoder.encodeArrayEntryInit();
                            try
                            {
                                // Displays are written as ISO-8859-1 bytes, the same charset
                                // parseRWFEnumSeries uses to turn them back into strings.
                                encoder.encodeBytes(rdisp[j].getBytes("ISO8859-1"));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                        encoder.encodeAggregateComplete();
                    }
                }
            }
        }
        encoder.encodeAggregateComplete();
        encoder.useSize(initialsize);
    }

    /**
     * Links each field definition to its enum table by storing the table's position in the table
     * array as _enumIndex. A field id listed by more than one table keeps the index of the last
     * such table. Ids with no definition in the dictionary yet are skipped.
     */
    static void associateEnums(FieldDictionaryImpl dict)
    {
        EnumTableImpl[] tables = dict._enumTables;
        for (int i = 0; i < tables.length; i++)
        {
            EnumTableImpl table = tables[i];
            if (table == null) continue;
            short[] fids = table._fids;
            for (int j = 0; j < fids.length; j++) 
            {
                FidDefImpl fid = (FidDefImpl) dict.getFidDef(fids[j]);
                if (fid != null)
                    fid._enumIndex = (short)i;
            }
        }
   }
    
    public static void parseRWFFldSeries(FieldDictionaryImpl dict, OMMSeries ommSeries)
    {
        // Marks the dictionary as loaded from OMM before any validation. A Type mismatch below
        // still leaves this flag, and any DictionaryId already read, applied.
        dict._isOMM = true;
        if (ommSeries.has(OMMSeries.HAS_SUMMARY_DATA))
        {
            OMMElementList e = (OMMElementList) ommSeries.getSummaryData();
            Iterator iter = e.iterator();
            while (iter.hasNext())
            {
                OMMElementEntry entry = (OMMElementEntry) iter.next();
                if (entry.getName().equals("DictionaryId"))
                {
                    // The id is truncated to a short. For example, 70000 becomes 4464.
                    dict.setDictId((short) ((OMMNumeric) entry.getData()).toLong());
                }
                else if (entry.getName().equals("Type"))
                {
                    int type = (int)((OMMNumeric) entry.getData()).toLong();
                    if (type != RDMDictionary.Type.FIELD_DEFINITIONS)
                    {
                        String typeString = RDMDictionary.Type.toString(type);
                        String expectedTypeString = RDMDictionary.Type.toString(RDMDictionary.Type.FIELD_DEFINITIONS);
                        // Thrown when, for example, an enum-table series is passed here. Summary
                        // entries processed before Type remain applied.
                        throw new DictionaryException(DictionaryKeys.RWF_INVALID_DICT_TYPE.format(typeString, expectedTypeString));
                    }
                }
                else
                {
                    // Any summary entry other than DictionaryId and Type becomes a string field
                    // property keyed by its own name.
                    dict._fieldProperties.put(entry.getName(), entry.getData().toString());
                }
            }
        }
        // The series count hint only sizes the list; the actual number of entries comes from
        // iterating.
        ArrayList fields = new ArrayList(ommSeries.getTotalCountHint());
        Iterator iter = ommSeries.iterator();
        while (iter.hasNext())
        {
            OMMEntry entry = (OMMEntry) iter.next();
            Iterator fiter = ((OMMElementList) entry.getData()).iterator();
            FidDefImpl def = new FidDefImpl();
            // Values are read strictly by position: NAME, FID, RIPPLETO, TYPE, LENGTH, RWFTYPE,
            // RWFLEN, then the optional ENUMLENGTH and LONGNAME. An entry with fewer than seven
            // values fails on fiter.next().
            def._name = (((OMMElementEntry) fiter.next()).getData()).toString();
            def._fieldId = (short) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
            // Widens the dictionary's id range with each new field as it is read.
            dict.updateMaxMin(def.getFieldId());
            def._rippleFieldId = (short) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
            def._mfeedType = (short) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
            def._maxMfeedLength = (int) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
            def._ommType = (short) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
            def._maxOMMLength = (int) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
            // ENUMLENGTH and LONGNAME are optional
            if (fiter.hasNext())
            {
                def._expandedLength = (int) ((OMMNumeric) ((OMMElementEntry) fiter.next()).getData()).toLong();
                if (fiter.hasNext())
                {
                    def._longName = (((OMMElementEntry) fiter.next()).getData()).toString();
                }
            }
            fields.add(def);
            // Fields from an earlier call that ripple to this field's id get its name now.
            // Removing the entry ensures each waiting definition is resolved only once.
            if (dict._pendingRippleMap != null)
            {
                FidDefImpl fid = (FidDefImpl) dict._pendingRippleMap.remove(def._fieldId);
                if (fid != null) fid._rippleName = def.getName();
            }
        }
        // Fields are added before the ripple pass, so a ripple target in the same series is found
        // by getFidDef. For example, if field 22 ripples to 23 and both arrive together, 22 gets
        // 23's name at the else branch.
        dict.addFids(fields);
        for (int i = 0; i < fields.size(); i++)
        {
            FidDefImpl def = (FidDefImpl) fields.get(i);
            // A ripple id of 0 means the field has no ripple target.
            if (def._rippleFieldId != 0)
            {
                FidDef fid = dict.getFidDef(def._rippleFieldId);
                if (fid == null)
                {
                    if (dict._pendingRippleMap == null)
                    {
                        // The pending map is created only when some ripple target is missing. It
                        // keeps the waiting definition keyed by the missing target id until a
                        // later call supplies that field.
                        dict._pendingRippleMap = new ShortHashMap();
                    }
                    dict._pendingRippleMap.put(def._rippleFieldId, def);
                }
                else
                {
                    def._rippleName = fid.getName();
                }
            }
        }
        // Enum links are made here only if enum tables were parsed first; otherwise
        // parseRWFEnumSeries makes them once it sees fields.
        if (dict._numEnumTables > 0)
        {
            associateEnums(dict);
        }
    }
    
    /**
     * Builds one EnumTableImpl per series entry from its FIDS, VALUES and DISPLAYS arrays. Each
     * table is filled through temporary buffers and finalised with loadFromTmp, either when the
     * next entry starts or after the loop for the last one.
     */
    public static void parseRWFEnumSeries(FieldDictionaryImpl dict, OMMSeries ommSeries)
    {
        EnumTableImpl table = null;
        ArrayList enumTables = new ArrayList(150);
        dict._isOMM = true;
        if (ommSeries.has(OMMSeries.HAS_SUMMARY_DATA))
        {
            OMMElementList e = (OMMElementList) ommSeries.getSummaryData();
            Iterator iter = e.iterator();
            while (iter.hasNext())
            {
                OMMElementEntry entry = (OMMElementEntry) iter.next();
                if (entry.getName().equals("DictionaryId"))
                {
                    dict.setDictId((short) ((OMMNumeric) entry.getData()).toLong());
                }
                else if (entry.getName().equals("Type"))
                {
                    int type = (int)((OMMNumeric) entry.getData()).toLong();
                    if (type != RDMDictionary.Type.ENUM_TABLES)
                    {
                        String typeString = RDMDictionary.Type.toString(type);
                        String expectedTypeString = RDMDictionary.Type.toString(RDMDictionary.Type.ENUM_TABLES);
                        throw new DictionaryException(DictionaryKeys.RWF_INVALID_DICT_TYPE.format(typeString, expectedTypeString));
                    }
                }
                else if (entry.getName().equals("Version"))
                {
                    // Version is stored under DT_Version, the key encoderRWFEnumSeries reads back.
                    dict._enumProperties.put("DT_Version", entry.getData().toString());
                }
                else
                {
                    dict._enumProperties.put(entry.getName(), entry.getData().toString());
                }
            }
        }
        Iterator iter = ommSeries.iterator();
        while (iter.hasNext())
        {
            if (table != null)
            {
                // Finalises the previous table before a new one is started, since each table is
                // only loaded from its buffers once.
                table.loadFromTmp();
            }
            table = new EnumTableImpl();
            // parseRWFFldSeries checks this count to decide whether enum tables already exist to
            // link.
            dict._numEnumTables++;
            enumTables.add(table);
            OMMEntry entry = (OMMEntry) iter.next();
            OMMElementList el = (OMMElementList) entry.getData();
            Iterator eliter = el.iterator();
            // The three arrays are taken by position, so a list with fewer than three entries
            // fails on eliter.next().
            OMMArray array = (OMMArray) ((OMMElementEntry) eliter.next()).getData();
            Iterator ai = array.iterator();
            while (ai.hasNext())
            {
                OMMEntry aentry = (OMMEntry) ai.next();
                OMMNumeric n = (OMMNumeric) aentry.getData();
                short fid = (short) n.toLong();
                EnumTableImpl.addTmpFid(table, fid);
            }
            array = (OMMArray) ((OMMElementEntry) eliter.next()).getData();
            ai = array.iterator();
            while (ai.hasNext())
            {
                OMMEntry aentry = (OMMEntry) ai.next();
                OMMEnum e = (OMMEnum) aentry.getData();
                int val = e.getValue();
                table.updateMaxMin(val);
                EnumTableImpl.addTmpEnumValues(table, val);
                table._numEnumsInGroup++;
            }
            // The counter is reset after the values, so after the displays loop it holds the
            // display count rather than a running total.
            table._numEnumsInGroup = 0;
            array = (OMMArray) ((OMMElementEntry) eliter.next()).getData();
            ai = array.iterator();
            while (ai.hasNext())
            {
                OMMEntry aentry = (OMMEntry) ai.next();
                OMMDataBuffer b = (OMMDataBuffer) aentry.getData();
                String s = b.getString("ISO8859-1");
                // Each display adds its length plus one. For example, "BUY" adds 4.
                dict._expTextLen += (s.length() + 1);
                EnumTableImpl.addTmpExpandedValues(table, s);
                table._numEnumsInGroup++;
            }
        }
        // An empty series leaves table null, so no tables are finalised or added to the
        // dictionary.
        if (table != null)
        {
            table.loadFromTmp();
            dict.addEnumTables(enumTables);
        }
        // Fields are linked only when field definitions are already loaded; otherwise
        // parseRWFFldSeries links them later.
        if (dict._enumTables != null && dict._numFids > 0)
        {
            associateEnums(dict);
        }
    }
}
