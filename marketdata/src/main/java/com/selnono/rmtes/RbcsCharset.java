/*
 * Defines a charset named RBCS whose newDecoder and newEncoder each return a fresh
 * RbcsCharsetDecoder or RbcsCharsetEncoder.
 */
package com.selnono.rmtes;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

class RbcsCharset extends Charset
{

    public RbcsCharset()
    {
        super("RBCS", null);
    }

    /**
     * Reports containment for another RBCS instance, any charset with the same name, or US-ASCII;
     * every other charset gets false.
     */
    public boolean contains(Charset cs)
    {
        if ((cs instanceof RbcsCharset) || (cs.name().equals(name()))
                || (cs.name().equals("US-ASCII"))) {
            return true;
        }
        else {
            return false;
        }
    }

    public CharsetDecoder newDecoder()
    {
        return new RbcsCharsetDecoder(this);
    }

    public CharsetEncoder newEncoder()
    {
        return new RbcsCharsetEncoder(this);
    }
}
