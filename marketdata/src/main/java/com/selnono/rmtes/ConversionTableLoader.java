/*
 * Builds a 65536-entry short lookup table from a binary classpath resource named by the base name,
 * an optional "_plane" suffix for planes above 0, and ".bin". The resource is read as big-endian
 * shorts in blocks, each filling one contiguous run of the table, so slots that no block touches
 * stay 0. An IOException while reading yields null instead of a table.
 */
package com.selnono.rmtes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ConversionTableLoader
{
    public ConversionTableLoader() {
    }


    public short[] loadMapFromBinRes(String baseFileName, int plane)
    {
        String fileName = baseFileName + planestr(plane) + ".bin";
        InputStream is = getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(is);
        int readsize = 2;
        int startpos = 0;
        int lengthcnt = 0;
        short[] map = new short[65536];

        try
        {
            int available = dis.available();

            // The resource is a sequence of blocks: start position, count, then count values
            while (available > 0)
            {
                startpos = dis.readShort();
                available -= readsize;

                // readShort is signed, so a start above 0x7FFF comes back negative; adding 65536
                // restores the unsigned index, e.g. -256 becomes 65280.
                if ((startpos < 0)) {
                    startpos += 65536;
                }

                lengthcnt = dis.readShort();
                available -= readsize;

                int endpos = startpos + lengthcnt;

                for (int i=startpos; i<endpos; i++)
                {
                    map[i] = (dis.readShort());
                    available -= readsize;
                }
            }

            dis.close();
            is.close();
            return map;
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    
    private String planestr(int plane) {
    	return plane > 0 ? "_" + Integer.toString(plane) : "";
    }
}
