package com.selnono.tibmsg;

import java.io.PrintWriter;

/**
 * Shared values of the package: the writer for diagnostics and the price hints that the decoders
 * put on numeric fields (hint type 6, size 1).
 */
public class Tib
{
    /**
     * Decoders report malformed input here. It flushes on each line.
     */
    public static PrintWriter errWriter = new PrintWriter(System.err, true);

    // Fractional prices: the code is log2 of the denominator, 0 for a plain value.
    public static final byte HINT_DENOM_NONE = 0;
    public static final byte HINT_DENOM_2    = 1;
    public static final byte HINT_DENOM_4    = 2;
    public static final byte HINT_DENOM_8    = 3;
    public static final byte HINT_DENOM_16   = 4;
    public static final byte HINT_DENOM_32   = 5;
    public static final byte HINT_DENOM_64   = 6;
    public static final byte HINT_DENOM_128  = 7;
    public static final byte HINT_DENOM_256  = 8;

    // Decimal prices: 0x10 plus the number of decimal places.
    public static final byte HINT_DECIMAL_1  = 0x11;
    public static final byte HINT_DECIMAL_2  = 0x12;
    public static final byte HINT_DECIMAL_3  = 0x13;
    public static final byte HINT_DECIMAL_4  = 0x14;
    public static final byte HINT_DECIMAL_5  = 0x15;
    public static final byte HINT_DECIMAL_6  = 0x16;
    public static final byte HINT_DECIMAL_7  = 0x17;
    public static final byte HINT_DECIMAL_8  = 0x18;
    public static final byte HINT_DECIMAL_9  = 0x19;

    // A zero that was sent as an empty value.
    public static final byte HINT_BLANK_VALUE = 0x20;

    public static final Byte HINT_DENOM_NONE_OBJ = new Byte(HINT_DENOM_NONE);
    public static final Byte HINT_DENOM_2_OBJ    = new Byte(HINT_DENOM_2);
    public static final Byte HINT_DENOM_4_OBJ    = new Byte(HINT_DENOM_4);
    public static final Byte HINT_DENOM_8_OBJ    = new Byte(HINT_DENOM_8);
    public static final Byte HINT_DENOM_16_OBJ   = new Byte(HINT_DENOM_16);
    public static final Byte HINT_DENOM_32_OBJ   = new Byte(HINT_DENOM_32);
    public static final Byte HINT_DENOM_64_OBJ   = new Byte(HINT_DENOM_64);
    public static final Byte HINT_DENOM_128_OBJ  = new Byte(HINT_DENOM_128);
    public static final Byte HINT_DENOM_256_OBJ  = new Byte(HINT_DENOM_256);
    public static final Byte HINT_DECIMAL_1_OBJ  = new Byte(HINT_DECIMAL_1);
    public static final Byte HINT_DECIMAL_2_OBJ  = new Byte(HINT_DECIMAL_2);
    public static final Byte HINT_DECIMAL_3_OBJ  = new Byte(HINT_DECIMAL_3);
    public static final Byte HINT_DECIMAL_4_OBJ  = new Byte(HINT_DECIMAL_4);
    public static final Byte HINT_DECIMAL_5_OBJ  = new Byte(HINT_DECIMAL_5);
    public static final Byte HINT_DECIMAL_6_OBJ  = new Byte(HINT_DECIMAL_6);
    public static final Byte HINT_DECIMAL_7_OBJ  = new Byte(HINT_DECIMAL_7);
    public static final Byte HINT_DECIMAL_8_OBJ  = new Byte(HINT_DECIMAL_8);
    public static final Byte HINT_DECIMAL_9_OBJ  = new Byte(HINT_DECIMAL_9);
    public static final Byte HINT_BLANK_VALUE_OBJ = new Byte(HINT_BLANK_VALUE);
}
