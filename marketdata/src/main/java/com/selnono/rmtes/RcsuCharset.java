/*
 * Defines a decode-only charset named RCSU: newDecoder gives an RcsuCharsetDecoder, while
 * canEncode reports false and newEncoder throws UnsupportedOperationException.
 */
package com.selnono.rmtes;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

class RcsuCharset extends Charset {

    public RcsuCharset() {
        super("RCSU", null);
    }

    /**
     * True for another RCSU instance, a charset of the same name, or US-ASCII.
     */
    public boolean contains(Charset cs) {
        if ((cs instanceof RcsuCharset) ||
            (cs.name().equals(name())) ||
            (cs.name().equals("US-ASCII")))
            return true;
        else
            return false;
    }

    public CharsetDecoder newDecoder() {
        return new RcsuCharsetDecoder(this);
    }

    public boolean canEncode() {
        return false;
    }

    public CharsetEncoder newEncoder() {
        throw new UnsupportedOperationException("RCSU encoding is not supported");
    }

}
