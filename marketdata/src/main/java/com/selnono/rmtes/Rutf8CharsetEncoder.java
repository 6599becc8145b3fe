/*
 * Writes the RDUTF8 prefix once per encoding, then UTF-8 bytes, through the JRE encoder if the
 * com.selnono.rmtes.jreUtf8encoder property is true or else through writeUTF; implReset re-arms
 * the prefix.
 */
package com.selnono.rmtes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

class Rutf8CharsetEncoder extends CharsetEncoder {
	

	CharsetEncoder _utf8encoder;
	boolean _prefixWritten;
	
	public Rutf8CharsetEncoder(Charset cs) {
		super(cs, 1.0f, 6.0f);
		if (Boolean.getBoolean("com.selnono.rmtes.jreUtf8encoder"))
			_utf8encoder = Charset.forName("UTF-8").newEncoder();
	}

	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
		// Written once, at the start of the encoding.
		if (!_prefixWritten) {
			// Nothing is written without room for the whole prefix, so a retry starts it again.
			if (out.remaining() < RmtesCodes.RDUTF8.length)
				return CoderResult.OVERFLOW;
			out.put(RmtesCodes.RDUTF8);
			_prefixWritten = true;
		}
		if (_utf8encoder != null) 
			return _utf8encoder.encode(in, out, false);
		return writeUTF(in, out);
	}

	protected void implReset() {
		_prefixWritten = false;
	}

    static CoderResult writeUTF(CharBuffer cb, ByteBuffer bb) {
		char ch;
		int length = cb.remaining(), i = cb.position();
		for(int j =i; j<i+length; ++j){
			ch = cb.get(j);
			// This check comes before cb.get() consumes the char, so a char that does not fit
			// stays for the next call; 0x0000 takes the two-byte form C0 80.
			if (bb.remaining() < (ch>=0x0001 && ch<=0x007F ? 1 : ch>0x07FF ? 3 : 2))
				return CoderResult.OVERFLOW;
			cb.get();
			if(ch>=0x0001 && ch<=0x007F)
				bb.put((byte)ch);
			else if(ch>0x07FF){
				bb.put((byte)(0xE0 | ((ch>>12) & 0x0F)));
				bb.put((byte)(0x80 | ((ch>>6) & 0x3F)));
				bb.put((byte)(0x80 | ((ch >>0) & 0x3F)));
			} else {
				// For example, 'é' (0xE9) gives C3 A9.
				bb.put((byte)(0xC0 | ((ch>>6) & 0x1F)));
				bb.put((byte)(0x80 | ((ch >>0) & 0x3F)));			
			}
		}
		return CoderResult.UNDERFLOW;
    }
}
