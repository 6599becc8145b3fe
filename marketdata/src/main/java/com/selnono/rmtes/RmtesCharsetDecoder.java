/*
 * Decodes RMTES bytes into chars as a java.nio CharsetDecoder, keeping four designation slots
 * g0..g3 that hold character sets and two group bytes that pick which slot serves bytes with the
 * high bit clear (left area) or set (right area). decodeLoop peeks each byte. Escape bytes go to
 * parseEscSeq, which changes slots through parseLangCode, changes groups through locking or single
 * shifts, or handles repeat and position sequences through parseCSI. Other bytes are looked up in
 * the chosen set's table by parseMappedChar or parseMappedChar2, or passed to lazily built RUTF8,
 * RCSU or EUC-TW decoders. Slots, groups, a pending single shift and the last emitted char carry
 * over between decodeLoop calls on one instance, and implReset puts slots and groups back to their
 * starting values.
 */
package com.selnono.rmtes;

import com.selnono.io.ByteRoutines;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;

import static com.selnono.rmtes.RmtesCodes.*;

class RmtesCharsetDecoder extends CharsetDecoder {
    /**
     * Charsets for the RUTF8 and RCSU delegate decoders; the static block looks them up with
     * Charset.forName and falls back to RmtesCharsetProvider's own map when the platform does not
     * know the names.
     */
    private static final Charset rutf8Charset;

    /**
     * Null unless UseEUC_TW is set and the platform supplies x-EUC-TW; chDecoder then yields null,
     * and CNS bytes are decoded by table lookup in parseMappedChar2 instead.
     */
    private static Charset chCharset = null;

    private static final Charset rcsuCharset;
    private static final char REPLACEMENT_CHAR = '\ufffd';
    /**
     * Written for bytes that fall outside the graphic range of a 94-character set, and for
     * two-byte codes whose bytes mix the left and right halves.
     */
    private static final char FORCE_DEL_CHAR = '\uffff';

    byte[] cL = RmtesCodes.EscRBCFS1;
    byte[] cR = RmtesCodes.EscRBCFS2;
    /**
     * Designation slots; getCharset returns g0, g1, g2 or g3 for the group bytes '(', ')', '*' and
     * '+', and parseLangCode replaces their contents when a designation escape is read.
     */
    CharsetSpec g0, g1, g2, g3;
    /**
     * Group bytes invoking a slot into the left area (0x00..0x7f) and the right area (0x80..0xff);
     * locking shifts in parseEscSeq change them until the next shift.
     */
    byte leftGroup = '(';
    byte rightGroup = ')';
    /**
     * Group in force before a single shift, or 0 when no single shift is pending; getLeft and
     * getRight compare with 0 to decide whether to call shiftOut.
     */
    byte savedLeftGroup = 0;
    byte savedRightGroup = 0;
    /**
     * Last char produced by parseMappedChar or parseMappedChar2, including control chars; a repeat
     * sequence in parseCSI writes this value again.
     */
    char lastChar;

    /**
     * Delegate decoders created on first use by the accessors below and kept for the life of this
     * instance.
     */
    private CharsetDecoder _utf8Decoder;
    private CharsetDecoder _chDecoder;
    private CharsetDecoder _rcsuDecoder;
    /**
     * Trace text built only while DebugDecode or DebugMapDecode is set, and printed to standard
     * output at the end of a run.
     */
    private String debugString = "";

    static {
        Charset rutf8 = null, rcsu = null;
        // If either forName call throws UnsupportedCharsetException, both charsets are taken from
        // the provider map, so the pair comes from one source.
        try {
            rutf8 = Charset.forName("RUTF8");
            rcsu = Charset.forName("RCSU");
        } catch (final UnsupportedCharsetException e) {
            rutf8 = RmtesCharsetProvider.charsets.get("RUTF8");
            rcsu = RmtesCharsetProvider.charsets.get("RCSU");
        }
        rutf8Charset = rutf8;
        rcsuCharset = rcsu;
        // x-EUC-TW is optional: a platform without it leaves chCharset null instead of failing
        // class initialisation.
        if (UseEUC_TW) {
            try {
                chCharset = Charset.forName("x-EUC-TW");
            } catch (final UnsupportedCharsetException e) {
            }
        }
    }

    public RmtesCharsetDecoder(final Charset cs) {
        // Declares an average of 0.99 and a maximum of 20 chars per input byte to CharsetDecoder;
        // resetState gives the slots and groups their starting values before any decode.
        super(cs, 0.99f, 20.0f);
        resetState();
    }

    /**
     * Returns null when UseEUC_TW is off or x-EUC-TW is unavailable, which sends decodeLoop to the
     * table fallback.
     */
    private CharsetDecoder chDecoder() {
        if (UseEUC_TW) {
            if (_chDecoder == null && chCharset != null) {
                try {
                    _chDecoder = chCharset.newDecoder();
                } catch (final UnsupportedCharsetException e) {
                }
            }
        }
        return _chDecoder;
    }

    private CharsetDecoder utf8Decoder() {
        if (_utf8Decoder == null) {
            _utf8Decoder = rutf8Charset.newDecoder();
        }
        return _utf8Decoder;
    }

    private CharsetDecoder rcsuDecoder() {
        if (_rcsuDecoder == null) {
            _rcsuDecoder = rcsuCharset.newDecoder();
        }
        return _rcsuDecoder;
    }

    /**
     * Called by CharsetDecoder.reset(); restores slots and groups and resets the RCSU delegate if
     * it exists, while the EUC-TW delegate is reset before each use in decodeLoop.
     */
    protected void implReset() {
        resetState();
        if (_rcsuDecoder != null) {
            _rcsuDecoder.reset();
        }
    }

    /**
     * Shared by the constructor and implReset: G0 holds RBCS1 invoked left, G1 holds RBCS2 invoked
     * right, and katakana and kanji wait in G2 and G3 for shifts.
     */
    private void resetState() {
        g0 = RBCS1;
        g1 = RBCS2;
        g2 = JaKatakanaCS;
        g3 = JaKanjiCS;

        leftGroup = '(';
        rightGroup = ')';

        if (DebugDecode) {
            debugString = "";
        }
    }

    /**
     * Bytes arrive widened to sign-extended shorts, so & 0xff first brings them back to 0..255;
     * e.g. (byte)0x41 stays 65 and passes.
     */
    public boolean isGraphic94L(final short b) {
        // 0x21 ('!') .. 0x7e ('~')
        final short c = (short) (b & 0xff);
        return c >= 33 && c <= 126;
    }

    /**
     * Example: (byte)0xa1 widens to -95, & 0xff gives 161 and passes; 0xa0 and 0xff fail, which is
     * why parseMappedChar maps them to FORCE_DEL_CHAR for 94-sets.
     */
    public boolean isGraphic94R(final short b) {
        // 0xa1 .. 0xfe
        final short c = (short) (b & 0xff);
        return c >= 161 && c <= 254;
    }

    /**
     * True when the high bit is clear, e.g. 0x41; 0xc1 is right area. decodeLoop uses this to
     * choose between leftGroup and rightGroup.
     */
    protected boolean isLeftArea(final short c) {
        final short c1 = (short) (c & 0xff);
        return (c1 & 0x80) == 0;
    }

    protected boolean isRightArea(final short c) {
        return !isLeftArea(c);
    }

    /**
     * Runs until input is used up, output is full, a sequence fails, or a delegated run returns.
     * parseEscSeq checks bytes with absolute reads before it advances the position, so a sequence
     * cut at the input end leaves the position on the escape, to be read again with the next
     * input.
     */
    protected synchronized CoderResult decodeLoop(final ByteBuffer bb, final CharBuffer charBuf) {
        if (DebugDecode) {
            debugString = "Start string at " + bb.position() + "\n";
        }

        try {
            CharsetSpec charset = null;
            CharsetSpec lastCharset = null;
            byte b;
            while (bb.remaining() > 0) {
                // peek does not advance, so parseEscSeq sees the escape from its first byte.
                b = peek(bb);
                if (isEscSeq(b)) {
                    if (DebugDecode) {
                        debugString += "Esc starts at " + bb.position() + "\n";
                    }
                    try {
                        if (!parseEscSeq( charBuf, bb)) {
                            // An unrecognised CSI terminator or escape ends the call as malformed
                            // for all remaining bytes, with the position still on the escape.
                            return CoderResult.malformedForLength(bb.remaining());
                        }
                    } catch (final BufferOverflowException e) {
                        // Thrown by parseCSI when a repeat count exceeds the output room; the
                        // sequence is still unconsumed, so it is handled whole once the caller has
                        // freed space.
                        return CoderResult.OVERFLOW;
                    } catch (final IndexOutOfBoundsException e) {
                        // the sequence is cut at the end of the input: wait for the rest
                        return CoderResult.UNDERFLOW;
                    }
                    continue;
                }
                // a character needs room before its byte is read or a single shift ends
                if (!charBuf.hasRemaining()) {
                    return CoderResult.OVERFLOW;
                }
                if (DebugDecode) {
                    lastCharset = charset;
                }
                // Also ends a pending single shift: after SS2, the next left-area character is
                // decoded from G2 and the earlier left group then returns. getCharset throws for
                // an unknown group byte.
                charset = isLeftArea(b) ? getLeft() : getRight();
                if (DebugDecode) {
                    if (lastCharset != charset) {
                        debugString += charset._name + " starts at " + bb.position() + "\n";
                        lastCharset = charset;
                    }
                }
                // UTF8 and RCSU hand all remaining input of this call to the delegate with
                // endOfInput false and return its result as is, so this loop does not look for
                // escapes in that input.
                if (charset == UTF8) {
                    final CoderResult result = utf8Decoder().decode(bb, charBuf, false);
                    if (DebugDecode) {
                        debugString += "End string at " + bb.position() + "\n";
                        System.out.println(debugString);
                    }
                    return result;
                }
                if (charset == RCSU) {
                    final CoderResult result = rcsuDecoder().decode(bb, charBuf, false);
                    if (DebugDecode) {
                        debugString += "End string at " + bb.position() + "\n";
                        System.out.println(debugString);
                    }
                    return result;
                }
                // With an EUC-TW decoder, a CNS run is bounded by the next escape byte: the limit
                // is lowered to it so the delegate cannot read past it, and restored afterwards.
                if (charset == CNS11643Set1 || charset == CNS11643Set2) {
                    if (chDecoder() != null && UseEUC_TW) {
                        final int mark = bb.position();
                        final int limit = bb.limit();
                        // The scan moves the position, hence the return to mark right after it.
                        final int pos = nextEscSeqPosition( bb);
                        bb.position(mark);
                        if (pos != -1) {
                            bb.limit(pos);
                        }
                        final int start = charBuf.position();
                        // the run ends at an escape, or may go on in the next input
                        final CoderResult result = chDecoder().reset().decode(bb, charBuf, pos != -1);
                        // Overflow, an error, or no output at all (such as a run that holds only
                        // an incomplete character at the input end) ends the call; the limit is
                        // restored first so the caller sees the whole buffer.
                        if (!result.isUnderflow() || charBuf.position() == start) {
                            bb.limit(limit);
                            return result;
                        }

                        bb.limit(limit);
                        // With an escape ahead, decoding goes on from it; otherwise the position
                        // left by the delegate stands.
                        if (pos != -1) {
                            bb.position(pos);
                        }

                        // hacking to remove nul characters.
                        if (charBuf.position() > 0) {
                            // Walks back from the last written char over '\0' chars, which can
                            // include chars written before this run, and drops them by moving the
                            // position; e.g. output "AB\0\0" ends as "AB", and all-NUL output ends
                            // empty.
                            int i = charBuf.position() - 1;
                            while (charBuf.get(i) == '\0') {
                                i--;
                                if (i < 0) {
                                    break;
                                }
                            }
                            charBuf.position(i + 1);
                        }
                        continue;
                    }

                    try {
                        // Without EUC-TW, CNS bytes are looked up in the table by
                        // parseMappedChar2, which clears the high bit of each byte of a two-byte
                        // code.
                        parseMappedChar2( charBuf, bb, charset);
                    } catch (final BufferUnderflowException e) {
                        return CoderResult.malformedForLength(bb.remaining());
                    } catch (final BufferOverflowException e) {
                        return CoderResult.OVERFLOW;
                    }
                    continue;
                }
                if (charset._map != null) {
                    try {
                        // Any other set that has a table is decoded here; a
                        // BufferUnderflowException from reading past the input is reported as
                        // malformed.
                        parseMappedChar( charBuf, bb, charset);
                    } catch (final BufferUnderflowException e) {
                        return CoderResult.malformedForLength(bb.remaining());
                    } catch (final BufferOverflowException e) {
                        return CoderResult.OVERFLOW;
                    }
                }
            }
            if (DebugDecode) {
                debugString += "End string at " + bb.position() + "\n";
                System.out.println(debugString);
            }
            return CoderResult.UNDERFLOW;
        } catch (final ArrayIndexOutOfBoundsException ae) {
            return CoderResult.OVERFLOW;
        } catch (final UnsupportedEncodingException ue) {
            // getCharset throws this when a group byte is not one of the four slot selectors, and
            // every remaining byte is then reported unmappable.
            return CoderResult.unmappableForLength(bb.limit() - bb.position());
        }
    }

    /**
     * Consumes one single- or two-byte code of charset, writes one char and records it in
     * lastChar. A zero byte is consumed and writes nothing. Bytes 1..31 and 128..159 pass through
     * as control chars whatever the set, e.g. 0x0a becomes '\n' and 0x85 becomes U+0085. Two-byte
     * table indexes use the full byte values: 0xb0 followed by 0xa1 gives index 0xb0a1.
     */
    private void parseMappedChar(final CharBuffer charBuf, final ByteBuffer bb, final CharsetSpec charset) {
        final int pos = bb.position();
        byte b1 = bb.get();
        // Unsigned value of the byte, e.g. (byte)0xb0 is -80 and becomes 176.
        int i = b1;
        if (i < 0) {
            i += 256;
        }
        if (b1 == 0 && bb.remaining() == 0) {
            return;
        }
        if (b1 == 0) {
            return;
        }

        if ((i >= 0 && i < 32) || (i >= 128 && i < 160)) {
            // C0 & C1
            lastChar = (char) i;
        } else if (charset._graphicSpace == GraphicSpace.GRAPHIC_94) {
            // is previous byte matched with graphics?
            if (isLeftArea(b1) && !isGraphic94L(b1) || isRightArea(b1) && !isGraphic94R(b1)) {// b1
                // is
                // not
                // graphic
                // characters
                switch (b1 & 0xff) {
                    // Controls and zero were taken earlier, so the non-graphic bytes that reach
                    // here are only 0x20 and 0x7f in the left area and 0xa0 and 0xff in the right.
                    case 0x20:
                        lastChar = ' ';
                        break;
                    case 0x7f:
                        lastChar = REPLACEMENT_CHAR;
                        break;
                    case 0xa0: // 94 and don't have this code
                    case 0xff:
                        lastChar = FORCE_DEL_CHAR;
                        break;
                    default:
                        lastChar = FORCE_DEL_CHAR;
                        break;
                }
            } else if (charset._size < 2) {
                // katakana sits in the right half of the JIS X 0201 table, whichever half the byte came in
                lastChar = (char) charset._map[charset == JaKatakanaCS ? i | 0x80 : i];
            } else {
                // Get the second byte
                if (bb.remaining() == 0) {
                    if (DebugDecode) {
                        System.out.println("2nd byte of two byte character not available");
                        System.out.println(debugString);
                    }
                    // A first byte at the end of the input is consumed and written as
                    // REPLACEMENT_CHAR; it is not kept for the next call.
                    lastChar = REPLACEMENT_CHAR;
                    charBuf.put(lastChar);
                    return;
                }
                final byte b2 = bb.get();
                // For a 94-set both bytes must be graphic and in the same half as b1, e.g. 0x30
                // 0x21 or 0xb0 0xa1; a mixed pair such as 0x30 0xa1 gives FORCE_DEL_CHAR.
                if (charset._graphicSpace == GraphicSpace.GRAPHIC_94
                        && (!(isLeftArea(b1) && isGraphic94L(b1) && isGraphic94L(b2)) && !(isRightArea(b1)
                                && isGraphic94R(b1) && isGraphic94R(b2)))) {
                    lastChar = FORCE_DEL_CHAR;
                } else {
                    i = b1 << 8 & 0xff00 | b2 & 0xff;
                    if (i < 0) {
                        i += 65536;
                    }
                    // Code 8224 is written as a space without a table lookup; the non-94 two-byte
                    // branch below does the same.
                    if (i == 8224) {
                        lastChar = ' ';
                    } else {
                        lastChar = (char) charset._map[i];
                    }
                }
            }
        } else if (charset._size < 2) {
            // Single-byte sets outside the 94 class use the unsigned byte as the index, so
            // right-area 0xe1 reads entry 225.
            lastChar = (char) charset._map[i];
        } else {
            // Get the second byte
            if (bb.remaining() == 0) {
                if (DebugDecode) {
                    System.out.println("2nd byte of two byte character not available");
                    System.out.println(debugString);
                }
                lastChar = REPLACEMENT_CHAR;
                charBuf.put(lastChar);
                return;
            }
            final byte b2 = bb.get();
            i = b1 << 8 & 0xff00 | b2 & 0xff;
            if (i < 0) {
                i += 65536;
            }
            if (i == 8224) {
                lastChar = ' ';
            } else {
                lastChar = (char) charset._map[i];
            }
        }

        // A table entry of 0 is written as REPLACEMENT_CHAR, but lastChar keeps the raw mapped
        // value that parseCSI repeats.
        if (lastChar != 0) {
            charBuf.put(lastChar);
        } else {
            charBuf.put(REPLACEMENT_CHAR);
        }
        // The trace records the input offset, the byte, the index and the resulting char in hex.
        if (DebugMapDecode) {
            debugString += pos + ": " + b1 + ":" + Integer.toHexString(i) + " -> ";
            int j = lastChar;
            if (j < 0) {
                j += 65536;
            }
            debugString += Integer.toHexString(j) + '\n';
        }
    }

    /**
     * Follows the same steps as parseMappedChar but serves CNS sets decoded without EUC-TW. It
     * makes no katakana adjustment, and it drops the high bit of each byte of a two-byte code, so
     * the left-area and right-area forms of a character read the same table entry.
     */
    private void parseMappedChar2(final CharBuffer charBuf, final ByteBuffer bb, final CharsetSpec charset) {
        final int pos = bb.position();
        byte b1 = bb.get();
        int i = b1;
        if (i < 0) {
            i += 256;
        }
        if (b1 == 0 && bb.remaining() == 0) {
            return;
        }
        if (b1 == 0) {
            return;
        }

        if ((i >= 0 && i < 32) || (i >= 128 && i < 160)) {
            // C0 & C1
            lastChar = (char) i;
        } else if (charset._graphicSpace == GraphicSpace.GRAPHIC_94) {
            // is previous byte matched with graphics?
            if (isLeftArea(b1) && !isGraphic94L(b1) || !isLeftArea(b1) && !isGraphic94R(b1)) {// b1
                // is
                // not
                // graphic
                // characters
                switch (b1 & 0xff) {
                    case 0x20:
                        lastChar = ' ';
                        break;
                    case 0x7f:
                        lastChar = REPLACEMENT_CHAR;
                        break;
                    case 0xa0: // 94 and don't have this code
                    case 0xff:
                        lastChar = FORCE_DEL_CHAR;
                        break;
                    default:
                        lastChar = FORCE_DEL_CHAR;
                        break;
                }
            } else if (charset._size < 2) {
                // The single-byte lookup keeps the full byte value; only two-byte codes lose their
                // high bits.
                lastChar = (char) charset._map[i];
            } else {
                // Get the second byte
                if (bb.remaining() == 0) {
                    if (DebugDecode) {
                        System.out.println("2nd byte of two byte character not available");
                        System.out.println(debugString);
                    }
                    lastChar = REPLACEMENT_CHAR;
                    charBuf.put(lastChar);
                    return;
                }
                final byte b2 = bb.get();
                if (charset._graphicSpace == GraphicSpace.GRAPHIC_94
                        && (!(isLeftArea(b1) && isGraphic94L(b1) && isGraphic94L(b2)) && !(isRightArea(b1)
                                && isGraphic94R(b1) && isGraphic94R(b2)))) {
                    lastChar = FORCE_DEL_CHAR;
                } else {
                    // Example: b1 0xc4 and b2 0xa1: -60 << 8 is 0xffffc400, & 0x7f00 gives 0x4400,
                    // b2 & 0x7f gives 0x21, so the index is 0x4421, the same as for the bytes 0x44
                    // 0x21.
                    i = b1 << 8 & 0x7f00 | b2 & 0x7f;
                    if (i < 0) {
                        i += 65536;
                    }
                    if (i == 8224) {
                        lastChar = ' ';
                    } else {
                        lastChar = (char) charset._map[i];
                    }
                }
            }
        } else if (charset._size < 2) {
            lastChar = (char) charset._map[i];
        } else {
            // Get the second byte
            if (bb.remaining() == 0) {
                if (DebugDecode) {
                    System.out.println("2nd byte of two byte character not available");
                    System.out.println(debugString);
                }
                lastChar = REPLACEMENT_CHAR;
                charBuf.put(lastChar);
                return;
            }
            final byte b2 = bb.get();
            i = b1 << 8 & 0x7f00 | b2 & 0x7f;
            if (i < 0) {
                i += 65536;
            }
            if (i == 8224) {
                lastChar = ' ';
            } else {
                lastChar = (char) charset._map[i];
            }
        }

        if (lastChar != 0) {
            charBuf.put(lastChar);
        } else {
            charBuf.put(REPLACEMENT_CHAR);
        }
        if (DebugMapDecode) {
            debugString += pos + ": " + Integer.toHexString(i) + " -> ";
            int j = lastChar;
            if (j < 0) {
                j += 65536;
            }
            debugString += Integer.toHexString(j) + '\n';
        }
    }

    /**
     * Scans forward for the first byte isEscSeq accepts and returns its index with the position
     * left on it, or -1 with the position at the limit. Consumes bytes as it goes and overwrites
     * the buffer mark, so callers restore the position themselves, as decodeLoop does.
     */
    private int nextEscSeqPosition(final ByteBuffer bb) {
        while (bb.remaining() > 0) {
            bb.mark();
            final byte b = bb.get();
            if (isEscSeq(b)) {
                bb.reset();
                return bb.position();
            }
        }

        return -1;
    }

    /**
     * Reads the next byte without advancing; needs at least one byte remaining and overwrites the
     * buffer mark.
     */
    private byte peek(final ByteBuffer bb) {
        bb.mark();
        final byte b = bb.get();
        bb.reset();
        return b;
    }

    /**
     * The remaining check is made from the current position, which equals pos at the single call
     * in parseEscSeq, so a lone first byte at the input end is not taken as CSI.
     */
    private boolean isCSI(final ByteBuffer bb, final int pos) {
        if (bb.remaining() < 2) {
            return false;
        }

        return bb.get(pos) == CSI[0] && bb.get(pos + 1) == CSI[1];
    }

    /**
     * Handles the escape at the position and advances only after recognising it; returns false for
     * an unknown sequence with the position unchanged. parseLangCode changes the slots. This
     * method changes the groups: two-byte locking shifts set leftGroup or rightGroup until the
     * next shift, LS0 and LS1 set leftGroup, and SS2 or SS3 save leftGroup and switch it to '*' or
     * '+' for the next left-area character.
     */
    private boolean parseEscSeq( final CharBuffer charBuf, final ByteBuffer bb) {
        final int mark = bb.position();
        if (isCSI( bb, mark)) {
            // ESC CSI
            final int newMark = parseCSI( charBuf, bb, mark);
            if (newMark == -1) {
                return false;
            }
            // parseCSI works with absolute indexes only; these relative reads move the position
            // across the span it measured.
            for (int i = mark; i < newMark; i++) {
                bb.get();
            }
        } else {
            final byte b = bb.get(mark);
            if (b == ESC) {
                final byte[] code = parseLangCode( bb, mark);
                if (code != null) {
                    // we should consume them
                    for (int i = 0; i < code.length; i++) {
                        bb.get();
                    }
                } else {
                    // locking shifts
                    final byte b1 = bb.get(mark + 1);
                    if (b1 == LS1R[1]) {
                        rightGroup = ')';
                        bb.get();
                        bb.get();
                    } else if (b1 == LS2[1]) {
                        leftGroup = '*';
                        bb.get();
                        bb.get();
                    } else if (b1 == LS2R[1]) {
                        rightGroup = '*';
                        bb.get();
                        bb.get();
                    } else if (b1 == LS3[1]) {
                        leftGroup = '+';
                        bb.get();
                        bb.get();
                    } else if (b1 == LS3R[1]) {
                        rightGroup = '+';
                        bb.get();
                        bb.get();
                    } else {
                        return false;
                    }
                }
            } else if (b == LS0[0]) {
                leftGroup = '(';
                bb.get();
            } else if (b == LS1[0]) {
                leftGroup = ')';
                bb.get();
            } else if (b == SS2) {
                // The group in force is saved so getLeft can restore it after the shifted
                // character.
                savedLeftGroup = leftGroup;
                leftGroup = '*';
                bb.get();
            } else if (b == SS3) {
                savedLeftGroup = leftGroup;
                leftGroup = '+';
                bb.get();
            }
        }

        return true;
    }

    /**
     * Reads CSI, decimal digits and a terminator from mark with absolute reads, and returns the
     * index just past the sequence, or -1 for an unknown terminator, without moving the position.
     * For RHPA the number is parsed only for the trace, so positioning writes nothing; RREP writes
     * lastChar again the given number of times, e.g. digits "12" after 'x' write twelve 'x'.
     */
    private int parseCSI(final CharBuffer charBuf, final ByteBuffer bb, final int mark) {
        int pos = mark;
        if (bb.get(pos) == CSI[0]) {
            pos += 2;
        } else {
            ++pos;
        }

        final int pNum = pos;
        // Digits that run up to the limit make bb.get throw IndexOutOfBoundsException, so
        // decodeLoop waits for more input.
        while (Character.isDigit((char) bb.get(pos))) {
            ++pos;
        }
        if (bb.get(pos) == RHPATerm) {
            final int hpa = (int) atol( bb, pNum, pos - pNum);
            if (DebugDecode) {
                debugString += "skipping RHPA starting at " + mark + " with hpa " + hpa + "\n";
            }
            ++pos;
        } else if (bb.get(pos) == RREPTerm) {
            // process REP
            final long repeat = atol( bb, pNum, pos - pNum);
            // The check comes before any write, so an overflow leaves no partial repeat; it also
            // keeps the int cast below within range, since remaining() is an int.
            if (repeat > charBuf.remaining()) {
                throw new BufferOverflowException();
            }
            final int count = (int) repeat;
            for (int i = 0; i < count; ++i) {
                charBuf.put(lastChar);
            }
            if (DebugDecode) {
                debugString += "RREP starting at " + mark + " to repeat '" + lastChar + "' " + count + " times\n";
            }
            ++pos;
        } else {
            return -1;
        }

        return pos;
    }

    /**
     * Matches a designation escape at mark and, as a side effect, places the named set in one of
     * g0..g3; returns the matched constant, whose length the caller consumes, or null when nothing
     * matches. Fixed sequences go through equalBufferArray, which is bounds-checked. For the '$'
     * forms, the byte after '$' picks the slot and the byte after that picks CNS set 1 ('G') or
     * set 2 ('H'); absolute reads past the limit throw and lead to UNDERFLOW.
     */
    private byte[] parseLangCode( final ByteBuffer bb, final int mark) {
        int pos = mark + 1;
        byte[] code = null;
        if (equalBufferArray( bb, mark, EscRBCFS1)) {
            code = EscRBCFS1;
            cL = RmtesCodes.EscRBCFS1;
        } else if (equalBufferArray( bb, mark, EscRBCFS2)) {
            code = EscRBCFS2;
            cR = RmtesCodes.EscRBCFS1;
        } else if (equalBufferArray( bb, mark, EscJaKatakanaG0)) {
            code = EscJaKatakanaG0;
            g0 = JaKatakanaCS;
        } else if (equalBufferArray( bb, mark, EscJaKatakanaG1)) {
            code = EscJaKatakanaG1;
            g1 = JaKatakanaCS;
        } else if (equalBufferArray( bb, mark, EscJaKatakanaG2)) {
            code = EscJaKatakanaG2;
            g2 = JaKatakanaCS;
        } else if (equalBufferArray( bb, mark, EscJaLatinG0)) {
            code = EscJaLatinG0;
            g0 = JaLatinCS;
        } else if (equalBufferArray( bb, mark, EscJaLatinG1)) {
            code = EscJaLatinG1;
            g1 = JaLatinCS;
        } else if (equalBufferArray( bb, mark, EscJaLatinG3)) {
            code = EscJaLatinG3;
            g3 = JaLatinCS;
        } else if (equalBufferArray( bb, mark, EscRBCS1G0)) {
            code = EscRBCS1G0;
            g0 = RBCS1;
        } else if (equalBufferArray( bb, mark, EscRBCS2G1)) {
            code = EscRBCS2G1;
            g1 = RBCS2;
        } else if (bb.get(pos) == '$') {
            if (bb.get(pos + 2) == 'G') {
                switch (bb.get(pos + 1)) {
                    case '(':
                        code = EscCNS11643Set1G0;
                        g0 = CNS11643Set1;
                        break;
                    case ')':
                        code = EscCNS11643Set1G1;
                        g1 = CNS11643Set1;
                        break;
                    case '*':
                        code = EscCNS11643Set1G2;
                        g2 = CNS11643Set1;
                        break;
                    case '+':
                        code = EscCNS11643Set1G3;
                        g3 = CNS11643Set1;

                    default:
                        break;
                }
            } else if (bb.get(pos + 2) == 'H') {
                switch (bb.get(pos + 1)) {
                    case '(':
                        code = EscCNS11643Set2G0;
                        g0 = CNS11643Set2;
                        break;
                    case ')':
                        code = EscCNS11643Set2G1;
                        g1 = CNS11643Set2;
                        break;
                    case '*':
                        code = EscCNS11643Set2G2;
                        g2 = CNS11643Set2;
                        break;
                    case '+':
                        code = EscCNS11643Set2G3;
                        g3 = CNS11643Set2;
                    default:
                        break;
                }
            } else if (bb.get(pos + 1) == '*' && bb.get(pos + 2) == '5') {
                code = EscCNS11643Set1G2a;
                g2 = CNS11643Set1;
            } else if (bb.get(pos + 1) == '+' && bb.get(pos + 2) == '6') {
                code = EscCNS11643Set2G3a;
                g3 = CNS11643Set2;
            }
        } else if (bb.get(pos) == '%') {
            // Both '%' forms place the set in G0 and G1, so with the starting groups bytes of
            // either area go to the delegate.
            if (bb.get(pos + 1) == RDUTF8[2]) {
                code = RDUTF8;
                g0 = UTF8;
                g1 = UTF8;
            } else if (bb.get(pos + 1) == RDRCSU[2]) {
                code = RDRCSU;
                g0 = RCSU;
                g1 = RCSU;
            }
        } else if (bb.get(pos) == '&') {
            // The kanji prefix is matched first, and the byte after it selects the slot: a bare
            // 'B' means G0, otherwise a slot byte followed by 'B' or '4'.
            if (equalBufferArray( bb, mark, EscJaKanji)) {
                pos = mark + EscJaKanji.length;
                if (bb.get(pos) == 'B') {
                    code = EscJaKanjiG0;
                    g0 = JaKanjiCS;
                } else if (bb.get(pos) == ')' && bb.get(pos + 1) == 'B') {
                    code = EscJaKanjiG1;
                    g1 = JaKanjiCS;
                } else if (bb.get(pos) == '*' && bb.get(pos + 1) == 'B') {
                    code = EscJaKanjiG2;
                    g2 = JaKanjiCS;
                } else if (bb.get(pos) == '+' && bb.get(pos + 1) == 'B') {
                    code = EscJaKanjiG3;
                    g3 = JaKanjiCS;
                } else if (bb.get(pos) == '+' && bb.get(pos + 1) == '4') {
                    code = EscJaKanjiG3a;
                    g3 = JaKanjiCS;
                }
            }
        }

        return code;
    }

    /**
     * Clears both saved groups together, so ending a single shift in one area also ends any that
     * is pending in the other.
     */
    private void shiftOut() {
        // only restore a group that was saved by a single shift
        if (savedLeftGroup != 0) {
            leftGroup = savedLeftGroup;
        }
        if (savedRightGroup != 0) {
            rightGroup = savedRightGroup;
        }

        savedLeftGroup = 0;
        savedRightGroup = 0;
    }

    /**
     * The set is resolved before the group is restored, so a single-shifted group applies to this
     * character only.
     */
    private CharsetSpec getLeft() throws UnsupportedEncodingException {
        final CharsetSpec charset = getCharset(leftGroup);
        if (savedLeftGroup != 0) {
            shiftOut();
        }
        return charset;
    }

    private CharsetSpec getRight() throws UnsupportedEncodingException {
        final CharsetSpec charset = getCharset(rightGroup);
        if (savedRightGroup != 0) {
            shiftOut();
        }
        return charset;
    }

    /**
     * Any byte other than the four selectors throws, and decodeLoop reports the rest of the input
     * as unmappable.
     */
    private CharsetSpec getCharset(final byte group) throws UnsupportedEncodingException {
        switch (group) {
            case '(':
                return g0;
            case ')':
                return g1;
            case '*':
                return g2;
            case '+':
                return g3;
        }
        throw new UnsupportedEncodingException();
    }

    /**
     * Compares targets with the bytes at index1 using absolute reads, checking the limit first so
     * that a short buffer yields false instead of an exception; an empty targets array always
     * matches.
     */
    boolean equalBufferArray( final ByteBuffer bb, final int index1, final byte[] targets) {
        if (bb.limit() - index1 < targets.length) {
            return false;
        }

        int i = 0;
        int j = index1;
        for (; i < targets.length && bb.get(j) == targets[i]; ++j, ++i) {
        }

        return i == targets.length;
    }

    /**
     * Copies size bytes at pos into an array, parses them with ByteRoutines.atol, then restores
     * the position so that parseCSI's read-ahead consumes nothing.
     */
    private long atol( final ByteBuffer bb, final int pos, final int size) {
        final int mark = bb.position();
        bb.position(pos);
        final byte[] data = new byte[size];
        bb.get(data);
        final long num = ByteRoutines.atol(data, 0, size);
        bb.position(mark);
        return num;
    }
}
