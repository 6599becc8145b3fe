package com.selnono.rfa.utility;

import com.selnono.io.ByteRoutines;

/**
 * HexDump formats a byte array into a hex dump
 * e.g. 
 * byte buf[] = ... a buffer;
 * System.out.println(HexDump.hexDump(buf));
 */
public final class HexDump
{
    /**
     * Bytes per dump line; it also fixes the width of the hex column and the character column.
     */
    protected static final int LINE_SIZE = 16;
    
    
    /**
     * Converts byte array to hex string containing no delimiters.
     * @param data Byte array to be converted 
     * @param leadingX When true, prepend 0x 
     * @return String hexadecimal string value of byte array
     */
    public static String toHexString(byte[] data,boolean leadingX)
    {
    	if (data == null)
    		return "";
    	else
    		return ByteRoutines.toHexString(data,leadingX);
    }

    /**
     * Formats byte array into a string containing hexadecimal values.
     * @param data Byte array to be formatted
     * @return String 
     */
    public static String formatHexString (byte[] data)
    {
    	if (data == null)
    		return "";
    	else
    		return ByteRoutines.formatHexString(data);
    }
    
    /**
     * Formats byte array into hexidecimal string representation. Returns
     * hexidecimal representation of bytes followed by "|" delimited ASCII string, 
     * along the line of the UNIX "od -c" command. Each line
     * starts with lineNumber * 16 where lineNumber is the zero-based line number.
     * @param data Byte array to be converted
     * @return String Formatted hex string
     */
    public static String hexDump(byte[] data) 
    {
        // A null array is not accepted here, unlike toHexString and formatHexString, which return
        // an empty string.
        return hexDump(data, data.length);
    }

    /**
     * Formats byte array into hexidecimal string representation. Returns
     * hexidecimal representation of bytes followed by "|" delimited ASCII string, 
     * along the line of the UNIX "od -c" command. Each line
     * starts with lineNumber * 16 where lineNumber is the zero-based line number.
     * @param data Byte array to be converted
     * @param dataLength Num bytes to format
     * @return String Formatted hex string
     */
    public static String hexDump(byte[] data, int dataLength)
    {
    	StringBuilder sb= new StringBuilder(8*dataLength);
    	
        // A length past the array end is clamped to the array length, and a note is put at the top
        // of the output instead of throwing.
        if (dataLength > data.length) 
        {
            sb.append("Array out of bounds in HexDump.hexDump(), data.length = " +
                data.length + ", dataLength = " + dataLength + "\n");
            dataLength = data.length;
        } 

        int[] lineBuf = new int[LINE_SIZE];
        for (int lineNum = 0, i=0; i < dataLength; lineNum++) 
        {
            int j;
            
            for (j=0; j< LINE_SIZE && i< dataLength; j++, i++)
            {
                // Bytes are sign-extended, so 0xFF is stored as -1. rightJustify later keeps the
                // last two hex digits, so "ffffffff" prints as "ff".
                lineBuf[j]= data[i];
            }
            if (j > 0) 
            {
                sb.append(formatLine(lineBuf, lineNum, j));
                sb.append("\n");
            }
        }
        return (sb.toString());
    }

    private static StringBuilder formatLine(int[] data, int lineNumber, int len) 
    {
        StringBuilder sb= new StringBuilder(LINE_SIZE);
 
        // The offset column is hex, zero-padded to at least five digits: line 2 prints "00020".
        // Larger offsets print all their digits.
        String offset = Integer.toHexString(lineNumber*LINE_SIZE);
        sb.append(rightJustify(offset, Math.max(5, offset.length())));
        sb.append("   ");

        for (int i=0; i< LINE_SIZE; i++) 
        {
            if (i < len) 
            {
                sb.append(rightJustify(Integer.toHexString(data[i]), 2));
            } 
            else 
            {
                sb.append("  ");
            }
            // After the eighth byte, "--" shows that the line goes on past eight bytes. Shorter
            // lines get blanks so the columns stay aligned.
            if (i == 7)
            {
            	if (len>8)
            		sb.append("--");
            	else 
            		sb.append("  ");
            }
            else 
            	sb.append(" ");
        }
        sb.append(" |");

        // Print as character string.
        for (int i=0; i< LINE_SIZE; i++)
        {
            if (i < len)
            {
                char c = (char) data[i];

                // Control characters print as '.'; all other values print as they are.
                if (!isPrintableAscii(c))
                {
                    c = '.';
                }
                sb.append(c);
            }
            else
            {
                sb.append(" ");
            }
            if (i == 7)
            {
            	if (len>8)
            		sb.append("-");
            	else
            		sb.append(" ");
            }
        }
        sb.append("|");
        return sb;
    }

    private static boolean isPrintableAscii(char c) 
    {
        return !Character.isISOControl(c);
    }

    /**
     * Pads with leading zeros, or keeps only the rightmost length characters: ("a",2) gives "0a"
     * and ("ffffff9c",2) gives "9c".
     */
    private static String rightJustify(String s, int length) 
    {
        if (s.length() > length)
        {
            s = s.substring(s.length() - length, s.length());
        } 
        else 
        {
            int padLen = length - s.length();
            for (int i=0; i<padLen; i++) 
            {
                s = "0" + s;
            }
        }
        return s;
    }
    
}
