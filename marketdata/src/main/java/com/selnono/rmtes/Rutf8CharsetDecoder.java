package com.selnono.rmtes;

import com.selnono.io.ByteRoutines;

import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

class Rutf8CharsetDecoder extends CharsetDecoder {
	
 
 CharsetDecoder _utf8decoder;

 protected Rutf8CharsetDecoder(Charset cs) {
	// At most one char is produced per input byte.
	super(cs, 1, 1);
	// Setting the system property com.selnono.rmtes.jreUtf8decoder to true swaps in the JRE UTF-8
	// decoder.
	if (Boolean.getBoolean("com.selnono.rmtes.jreUtf8decoder"))
		_utf8decoder = Charset.forName("UTF-8").newDecoder();
 }
	
 protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out){
	 	// Drops a leading RDUTF8 sequence if one is present.
	 	RmtesCodes.stripPrefix(in, RmtesCodes.RDUTF8);

	 	if (_utf8decoder != null)
	 		return _utf8decoder.decode(in, out, false);

	 	// Takes whole characters only, as many as out has room for; the rest waits for the next call.
	 	int length = 0, chars = 0;
	 	for (int n; length < in.remaining(); length += n) {
	 		int b = in.get(in.position() + length) & 0xff;
	 		n = b < 0xC0 ? 1 : b < 0xE0 ? 2 : b < 0xF0 ? 3 : 4;
	 		if (length + n > in.remaining() || (chars += n / 4 + 1) > out.remaining())
	 			break;
	 	}
	 	CoderResult result = chars > out.remaining() ? CoderResult.OVERFLOW : CoderResult.UNDERFLOW;
	 	try {
			// Works on the backing arrays, so both buffers must be array-backed.
			utf8ToCharBuffer(out, in.array(), in.arrayOffset() + in.position(), length);
			in.position(in.position() + length);
			return result;
		} catch (UTFDataFormatException e) {
			// Keeps the whole characters ahead of the bad byte, then reports that byte alone.
			for (int end = in.position() + length, n; in.position() < end; in.position(in.position() + n)) {
				int b = in.get(in.position()) & 0xff;
				n = b < 0xC0 ? 1 : b < 0xE0 ? 2 : b < 0xF0 ? 3 : 4;
				try {
					utf8ToCharBuffer(out, in.array(), in.arrayOffset() + in.position(), n);
				} catch (UTFDataFormatException bad) {
					return CoderResult.malformedForLength(1);
				}
			}
			return result;
		}
 }

	private void utf8ToCharBuffer(CharBuffer out, byte[] bbuf, int offset,
			int length) throws UTFDataFormatException {
		int off = ByteRoutines.utf8ToCharArrayCompleteAllBytes(out.array(), out.arrayOffset() + out.
								position(), bbuf, offset, length);
		out.position(off - out.arrayOffset());
	}
}
