package com.selnono.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/** A Class to do hexdumps of byte arrays. */
public class HexDump {
    protected final static int LINE_SIZE = 16;

    /** Returns a hex dump of a byte array as a string */
    public static String hexDump(byte[] data) {
        // data must be non-null. The whole array is dumped.
        return hexDump(data, data.length);
    }

    /** Returns a hex dump of the first n bytes of a byte array */
    public static String hexDump(byte[] data, int n) {
        // The capacity is only a size hint. A negative n makes the StringWriter constructor throw
        // IllegalArgumentException.
        StringWriter writer = new StringWriter(n * 8);
        hexDump(data, n, writer);
        return writer.toString();
    }

    /** Hex dump of the first n bytes of a byte array to a writer. */
    public static void hexDump(byte[] data, int n, Writer writer) {
        try {
            if(n > data.length) {
                // An oversized n is reported in the output and clamped to the array length rather
                // than thrown.
                writer.write("Array out of bounds in HexDump.hexDump(), data.length = " + data.length + ", dataLength = " + n);
                writeNewline(writer);
                n = data.length;
            }
            int i = 0;
            int j = 0;
            int k = 0;

            // Reused for every line. Slots past j keep old bytes, but formatLine prints only the
            // first j.
            int[] line = new int[LINE_SIZE];
            while(i < n) {
                for(j = 0; (j < LINE_SIZE) && (i < n); i++) {
                    line[j++] = data[i];
                }
                if(j > 0) {
                    formatLine(line, k++, j, writer);
                }
            }
            writeNewline(writer);
            writer.flush();
        } catch (IOException e) {
            // Writer errors are ignored.
        }
    }

    /* line is the line to format. lineNum is the number of the line. n is the number of bytes in the line, from 1 to LINE_SIZE. */
    private static void formatLine(int[] line, int lineNum, int n, Writer writer) throws IOException {
        // Offset column is at least 5 hex digits wide, followed by 3 spaces
        String offset = Integer.toHexString(lineNum * LINE_SIZE);
        rightJustify(offset, Math.max(5, offset.length()), writer);
        writer.write("   ");

        for(int i = 0; i < LINE_SIZE; i++) {
            if(i < n) {
                // Bytes are signed: -1 gives "ffffffff", and rightJustify keeps its last two
                // characters, "ff".
                rightJustify(Integer.toHexString(line[i]), 2, writer);
            } else {
                writer.write("  ");
            }
            // This is the gap between the 8th and 9th bytes. It is "--" only when the line
            // continues past 8 bytes.
            if(i == 7) {
                if(n > 8) {
                    writer.write("--");
                } else {
                    writer.write("  ");
                }
            } else {
                writer.write(' ');
            }
        }
        writer.write(" |");
        for(int i = 0; i < LINE_SIZE; i++) {
            if(i < n) {
                int value = line[i];
                // Maps a signed byte back to 0-255, so -1 becomes 255.
                if(value < 0)
                    value += 256;
                char c = (char) value;
                if(!isPrintableAscii(c))
                    c = '.';
                writer.write(c);
            } else {
                writer.write(' ');
            }
            if(i == 7) {
                if(n > 8) {
                    writer.write('-');
                } else {
                    writer.write(' ');
                }
            }
        }
        writer.write('|');
        writeNewline(writer);
    }

    private static boolean isPrintableAscii(char c) {
        // Values 0x80-0x9F are ISO controls and print as dots. Values 0xA0-0xFF print as Latin-1
        // characters.
        return !Character.isISOControl(c);
    }

    private static void writeNewline(Writer writer) throws IOException {
        // println writes the line.separator property. The match is by class name, so only classes
        // whose names start with java.io.PrintWriter take this branch.
        if(writer.getClass().getName().startsWith("java.io.PrintWriter")) {
            ((PrintWriter) writer).println(); // use the system linefeed
        } else {
            writer.write('\n');
        }
    }

    private static void rightJustify(String str, int totalWidth, Writer writer) throws IOException {
        if(str.length() > totalWidth) {
            // Longer strings keep only their last two characters.
            writer.write(str.substring(str.length() - 2, str.length()));
        } else {
            int numToPad = totalWidth - str.length();
            while(numToPad > 0) {
                writer.write('0');
                numToPad--;
            }
            writer.write(str);
        }
    }

}
