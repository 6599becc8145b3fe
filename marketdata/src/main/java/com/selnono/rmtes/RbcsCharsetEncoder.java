package com.selnono.rmtes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

class RbcsCharsetEncoder extends CharsetEncoder
{

    public RbcsCharsetEncoder(Charset cs)
    {
        super(cs, 1.0f, 1.0f);
    }

    /**
     * Characters below U+00A4 are written as their own byte. A fixed set of characters above that
     * map to single bytes. Every other character keeps only its low 8 bits, e.g. U+0141 becomes
     * 0x41.
     */
    protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
    {
        char c;
        int lim = in.limit();

        for (int i = in.position(); i < lim; i++)
        {
            if (!out.hasRemaining())
            {
                return CoderResult.OVERFLOW;
            }

            c = in.get();

            if (c < '\u00a4')
            {
                out.put((byte) c);
            }
            else
            {
                switch (c)
                {
				case '\u00a4': // currency sign
                    out.put((byte) 0xA8); break;
				case '\u00ff': // small y with diaeresis
                    out.put((byte) 0xFD); break;
				case '\u0152': // capital ligature OE
                    out.put((byte) 0xD7); break;
				case '\u0153': // small ligature oe
                    out.put((byte) 0xF7); break;
				case '\u0178': // capital Y with diaeresis
                    out.put((byte) 0xDD); break;
				case '\u215b': // one eighth
                    out.put((byte) 0xAC); break;
				case '\u215c': // three eighths
                    out.put((byte) 0xAD); break;
				case '\u215d': // five eighths
                    out.put((byte) 0xAE); break;
				case '\u215e': // seven eighths
                    out.put((byte) 0xAF); break;
				case '\u21e7': // upwards white arrow
                    out.put((byte) 0xDE); break;
				case '\u21e9': // downwards white arrow
                    out.put((byte) 0xFE); break;
				case '\u2407': // symbol for bell
                    out.put((byte) 0xB8); break;
				case '\u24c5': // circled P
                    out.put((byte) 0xD0); break;
				case '\u24c7': // circled R
                    out.put((byte) 0xA4); break;
				case '\u24c9': // circled T
                    out.put((byte) 0xB4); break;
				case '\u24ca': // circled U
                    out.put((byte) 0xF0); break;
				case '\u24cc': // circled W
                    out.put((byte) 0xA6); break;
                // A character not listed above is written as its low byte.
                default:
					out.put((byte) c);
                }
            }
        }

        // Reports UNDERFLOW once the loop has used all the input.
        return CoderResult.UNDERFLOW;
    }

}
