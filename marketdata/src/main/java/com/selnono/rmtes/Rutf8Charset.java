/*
 * Declares the RUTF8 charset, with no aliases, and creates its decoder and encoder, which handle
 * UTF-8 after an RDUTF8 prefix.
 */
package com.selnono.rmtes;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

class Rutf8Charset extends Charset {
	
	public Rutf8Charset() {
		super("RUTF8", null);
	}

	public boolean contains(Charset cs) {
		// Also true for any charset that UTF-8 contains.
		return (cs instanceof Rutf8Charset) || 
				cs.name().equals(name()) ||
				Charset.forName("UTF-8").contains(cs);
	}

	public CharsetDecoder newDecoder() {
		return new Rutf8CharsetDecoder(this);
	}

	public CharsetEncoder newEncoder() {
		 return new Rutf8CharsetEncoder(this);
	}
}
