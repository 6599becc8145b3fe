/*
 * Defines the RMTES charset, decoding with RmtesCharsetDecoder and handing encoding to
 * Rutf8CharsetEncoder.
 */
package com.selnono.rmtes;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

class RmtesCharset extends Charset {
    protected RmtesCharset() {
        super("RMTES", null);
    }
    
    /**
     * Claims containment for RMTES, RUTF8 and RBCS instances, a same-named charset, or anything
     * that the charsets looked up as RUTF8, RCSU or RBCS report they contain.
     */
    public boolean contains(Charset cs) {
        if ((cs instanceof RmtesCharset) ||
            (cs instanceof Rutf8Charset) || (cs instanceof RbcsCharset) ||
            (cs.name().equals(name())) ||
            Charset.forName("RUTF8").contains(cs) ||
            Charset.forName("RCSU").contains(cs) ||
            Charset.forName("RBCS").contains(cs))
            return true;
        else
            return false;
    }

    public CharsetDecoder newDecoder() {
        return new RmtesCharsetDecoder(this);
    }

    public CharsetEncoder newEncoder() {
        return new Rutf8CharsetEncoder(this);
    }
}
