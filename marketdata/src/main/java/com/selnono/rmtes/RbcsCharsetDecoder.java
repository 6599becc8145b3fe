/*
 * Decodes RBCS one byte at a time through the RmtesCodes.RBCS1 table, writing one char for each
 * byte whose table entry is nonzero.
 */
package com.selnono.rmtes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

class RbcsCharsetDecoder extends CharsetDecoder
{

	protected RbcsCharsetDecoder(Charset cs)
	{
		super(cs,1.0f,1.0f);
	}


	@Override
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
	{
		int lim = in.limit();
		short[] map = RmtesCodes.RBCS1._map;
		char c = 0;

		for (int i = in.position(); i < lim; i++)
		{
			int val = in.get();

			// Bytes are signed, so 0x80-0xFF arrive as -128..-1; adding 256 turns e.g. -1 into
			// table index 255.
			if (val < 0)
				val += 256;

			c = (char) map[val];

			// unmapped bytes are skipped
			if (c != '\0')
			{
				if (!out.hasRemaining())
				{
					// Stepping back one byte leaves the unwritten byte in the input for the next
					// call.
					in.position(in.position() - 1);
					return CoderResult.OVERFLOW;
				}
				out.put(c);
			}
		}

		// Reports UNDERFLOW once the loop has used all the input.
		return CoderResult.UNDERFLOW;
	}

}
