/*
 * Exposes the RMTES, RBCS, RCSU and RUTF8 charsets through the java.nio CharsetProvider service
 * from one static map keyed by upper-case name; lookups upper-case the requested name, so letter
 * case does not matter.
 */
package com.selnono.rmtes;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RmtesCharsetProvider extends CharsetProvider {
    public static Map<String, Charset> charsets    = new HashMap<String, Charset>();

    static {
        charsets.put("RMTES", new RmtesCharset());
        charsets.put("RBCS", new RbcsCharset());
        charsets.put("RCSU", new RcsuCharset());
        charsets.put("RUTF8", new Rutf8Charset());
    }

    public RmtesCharsetProvider() {
    }

    @Override
    public Iterator<Charset> charsets() {
        return charsets.values().iterator();
    }

    @Override
    public Charset charsetForName( final String charsetName) {
        return charsets.get(charsetName.toUpperCase());
    }

}
