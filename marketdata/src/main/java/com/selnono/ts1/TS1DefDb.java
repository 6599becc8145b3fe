package com.selnono.ts1;

import com.selnono.io.ByteRoutines;
import com.selnono.util.IntHashMap;

/**
 *
 * Contains the complete list of all TimeSeries fid definitions, and methods for access to these.
 *
 *
 */
public class TS1DefDb
{
    private static final String INVALID_DATA_PREFIX = "TS1DefDb - Invalid TS1 data will not be added: ";
    /**
     * Keyed by field id. A line with fid 0 is still stored, under key 0.
     */
    IntHashMap _defs = new IntHashMap(2048);
    /**
     * Shared by all instances. It only grows, through addDbRics.
     */
    static String[] Ts1DbRics = new String[] { "QQCN", "QQCO", "QQCP", "QQCQ", "QQOA", "QQOB", "QQOC", "QQOD", "QQOE",
            "QQOF", "QQOG", "QQOH", "QQOI", "QQOJ", "QQOK", "QQOL", "QQOM", "QQCM", "QQTA", "QQTB", "QQTC", "QQTD",
            "QQTE", "QQTF", "QQTG", "QQTH", "QQTI", "QQTJ", "QQTK", "QQUX", "QQVR", "QQVS", "QQVT", "QSKA", "QSKB",
            "QSKC", "QSKD", "QSKE", "QSKF", "QSKG", "QSKH", "QSKI" };

    /**
     *
     * Adds a fid to the map.
     * <p>
     * NOTE: Invalid Data is not entered.
     *
     * @param data
     *            the fid
     * @return true if the definition was added, false if it was not.
     */
    public boolean add(byte[] data)
    {
        boolean defAdded = true;
        try
        {
            TS1Def fd = new TS1Def(data, 0, data.length);
            _defs.put(fd.getFieldId(), fd);
        }
        catch (Exception e)
        {
            // invalid data is not added; the line with the invalid data is printed to standard error
            defAdded = false;
            String inputLineMsg = String.format("%s%s", INVALID_DATA_PREFIX, ByteRoutines.toHexString(data, true));
            System.err.println(inputLineMsg);
        }
        return defAdded;
    }

    public TS1Def getDef(int fid)
    {
        return (TS1Def)_defs.get(fid);
    }

    /**
     *
     * the number of fid definitions.
     *
     *
     */
    public int size()
    {
        return _defs.size();
    }

    /**
     * Builds a new array instead of writing into the old one, so arrays returned earlier keep
     * their contents. Null or empty input is ignored, and duplicates are kept.
     */
    public static synchronized void addDbRics(String[] ricsToAdd)
    {
        if (ricsToAdd == null || ricsToAdd.length == 0)
        {
            return;
        }

        String[] temp = new String[Ts1DbRics.length + ricsToAdd.length];
        System.arraycopy(Ts1DbRics, 0, temp, 0, Ts1DbRics.length);
        System.arraycopy(ricsToAdd, 0, temp, Ts1DbRics.length, ricsToAdd.length);

        Ts1DbRics = temp;
    }

    /**
     * Returns the shared array itself, so writes into it change the list for every caller.
     */
    public static synchronized String[] getTs1DbRics()
    {
        return Ts1DbRics;
    }
}
