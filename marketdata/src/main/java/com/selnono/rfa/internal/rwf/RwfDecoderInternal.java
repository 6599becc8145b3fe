/*
 * Public RwfDecoder subclass that passes its arguments straight through, prefixing the source name
 * with "Internal-".
 */
package com.selnono.rfa.internal.rwf;

/**
 * @see RwfDecoder
 */
public class RwfDecoderInternal extends RwfDecoder {
    public RwfDecoderInternal(OMMPoolInt pool, byte majorVersion, byte minorVersion, String src) 
    {
    	super(pool,majorVersion,minorVersion,"Internal-"+src);
    }
}
