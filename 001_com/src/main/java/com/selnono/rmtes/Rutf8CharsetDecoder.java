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

	 	try {
			// Works on the backing arrays, so both buffers must be array-backed.
			utf8ToCharBuffer(out, in.array(), in.position(), in.remaining());
			// Marks all input as consumed after conversion.
			while (in.remaining() > 0) 
				in.get();
			return CoderResult.UNDERFLOW;
		} catch (UTFDataFormatException e) {
			return CoderResult.malformedForLength(in.remaining()); 
		} catch (ArrayIndexOutOfBoundsException e) {
			// Treated as the output array running out of room.
			return CoderResult.OVERFLOW;
		}
 }

	private void utf8ToCharBuffer(CharBuffer out, byte[] bbuf, int offset,
			int length) throws UTFDataFormatException {
		int off = ByteRoutines.utf8ToCharArrayCompleteAllBytes(out.array(), out.
								position(), bbuf, offset, length);
		out.position(off);
	}
}
