/*
 * Decodes RCSU bytes with a two-mode state machine. In single-byte mode each byte gives one char,
 * with bytes 0x80-0xFF shifted into a movable window; RLSD moves to double-byte mode, where each
 * byte pair gives one char and a pair in 0xE000-0xEFFF sets the window and returns to single-byte
 * mode. Escape sequences repeat a character, and a 0x10 prefix carries control bytes. decodeLoop
 * decodes one unit per pass and rewinds to that unit's first byte when it can't finish.
 */
package com.selnono.rmtes;

import com.selnono.io.ByteRoutines;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;

class RcsuCharsetDecoder extends CharsetDecoder {

	static final byte RSOF = 1;
	static final byte RDOF = 2;
	
    /* Current decoding mode (RSOF or RDOF). */
    int _mode = RSOF;

    /* Window offset value. */
    int _windowOffset = 128;
    
    private final boolean debug = false;
    
    protected RcsuCharsetDecoder(Charset cs) {
        super(cs, 1.0f, 1.0f);
    }

    private void resetState() {
        _mode = RSOF;
        _windowOffset = 128;
    }

    @Override
    protected void implReset() {
        resetState();
    }

    private String debugString = "";
    
    /**
     * State is reset by reset(), so decoding starts in RSOF with window 128; mode and window
     * carry over between calls.
     */
    protected synchronized CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        CoderResult err = CoderResult.UNDERFLOW;

        RmtesCodes.stripPrefix(in, RmtesCodes.RDRCSU);
        RmtesCodes.stripPrefix(in, RmtesCodes.OERDRCSU);

        int start = in.position();
        try {
            while (in.remaining() > 0) {
                // start marks the first byte of the current unit so every catch below can rewind
                // to it, making each unit all-or-nothing.
                start = in.position();
                if (_mode == RSOF)
                	decodeRSOF(out,in);
                else
                	decodeRDOF(out,in);
            }
        } catch (ArrayIndexOutOfBoundsException e){
            // Both out-of-space cases give OVERFLOW: CharBuffer.put throws BufferOverflowException
            // when out is full, and the repeat handlers throw it before writing.
            err = CoderResult.OVERFLOW;
            in.position(start);
        } catch (BufferOverflowException e){
            err = CoderResult.OVERFLOW;
            in.position(start);
        } catch (BufferUnderflowException e){
            // A unit cut off by the end of in is rewound and the result stays UNDERFLOW, so the
            // unit is decoded again once more input arrives.
            in.position(start);
        } catch (MalformedInputException  e){
            // the bad unit runs from its first byte to the byte that showed it bad
            err = CoderResult.malformedForLength(in.position() - start);
            in.position(start);
        }
        return err;
    }


    private void decodeRSOF (CharBuffer out,ByteBuffer in) throws MalformedInputException {
    	byte firstByte=getOctetExpandedByte(in);
    	
        if (firstByte==RmtesCodes.ESC){
        	byte secondByte = getOctetExpandedByte(in);
        	
        	if (secondByte==RmtesCodes.CSI[1]){
        		decodeRSOF_CSI(out,in);
        	} else {
        		throw new MalformedInputException(in.position()-1);
        	}
        } else {
        	// SI switches to RDOF, SO decodes a single RDOF character
        	if (firstByte==RmtesCodes.RLSD){
        		_mode=RDOF;
            } else if (firstByte==RmtesCodes.RSSD){
        		decodeRDOF(out,in);
        	} else {
        		out.put(decodeByte(firstByte));
        	}
        }
    }

    /*
     * Called after the CSI sequence has been read; 'v' repeats a single-byte
     * character, 'x' is accepted and ignored.
     */
    private void decodeRSOF_CSI(CharBuffer out,ByteBuffer in) throws MalformedInputException {
    	// Reads digits up to the first non-digit command byte, then rewinds and re-reads that span
    	// into run_buffer for ByteRoutines.atol, leaving in just after the command byte; digits
    	// that run off the end of in throw BufferUnderflowException.
    	int run_start = in.position();
    	byte command = in.get();
    	
    	while (Character.isDigit((char)command)){
    		command = in.get();
    	}
    	
    	int numeric_len = in.position()-run_start;
    	
    	in.position(run_start);
    	
    	byte[] run_buffer = new byte[numeric_len];
    	
    	in.get(run_buffer);
    	
    	int reptCount = (int) ByteRoutines.atol(run_buffer,0,numeric_len);
    	
    	byte reptText;
    	char reptChar;
    	if (command=='v'){
    		reptText=getOctetExpandedByte(in);
    		reptChar = decodeByte(reptText);
    		// Checking room before any put keeps a repeat all-or-nothing, since decodeLoop then
    		// rewinds to the escape and reports OVERFLOW.
    		if (reptCount > out.remaining()){
    			throw new BufferOverflowException();
    		}
    		for (int i=0;i<reptCount;i++){
    			out.put(reptChar);
    		}
    	} else if (command!='x'){
    		throw new MalformedInputException(in.position()-1);
    	}
    	
    }

    /**
     * Bytes below 0x80 are ASCII; higher bytes land at window + (byte - 0x80), e.g. 0xE9 gives
     * U+00E9 with the starting window 128 and U+0469 with window 0x400.
     */
    private char decodeByte(byte b){
    	if ((b & 0x80) == 0){
    		return (char)b;
    	} else{
    		return (char) ((b & 0xff) - 0x80 + _windowOffset);
    	}
    }
    
    private void decodeRDOF (CharBuffer out,ByteBuffer in) throws MalformedInputException {
    	byte b1=getOctetExpandedByte(in);
    	byte b2=getOctetExpandedByte(in);

        if (isCsi(b1,b2))
    		decodeRDOF_CSI(out,in);
    	else {
    		char c = getCharFromBytes(b1,b2);
    		// characters in 0xE000-0xEFFF select a new window and switch back to RSOF
    		if (c>=(char)0xE000 && c<(char)0xF000){
    			// Each step of the low 12 bits moves the window by 16, e.g. U+E040 sets it to
    			// 0x400.
    			_windowOffset = (c-(char)0xE000)*0x10;
        		_mode=RSOF;
    		} else {
    			out.put(c);
    		}
    	}
    }

    
    /*
     * 'w' repeats a double-byte character, 'x' is accepted and ignored.
     */
    private void decodeRDOF_CSI (CharBuffer out,ByteBuffer in) throws MalformedInputException {
    	// Parses the count as decodeRSOF_CSI does, but the repeated character is a byte pair, each
    	// byte octet-expanded.
    	int run_start = in.position();
    	byte command = in.get();
    	while (Character.isDigit((char)command)){
    		command = in.get();
    	}
    	
    	int numeric_len = in.position()-run_start;
    	
    	
    	in.position(run_start);
    	
    	byte[] run_buffer = new byte[numeric_len];
    	
    	in.get(run_buffer);
    	
    	int reptCount = (int) ByteRoutines.atol(run_buffer,0,numeric_len);
    	
    	char reptChar;
    	if (command=='w'){
     		byte b1=getOctetExpandedByte(in);
     		byte b2=getOctetExpandedByte(in);
    		reptChar = getCharFromBytes(b1,b2);
    		if (reptCount > out.remaining()){
    			throw new BufferOverflowException();
    		}
    		for (int i=0;i<reptCount;i++){
    			out.put(reptChar);
    		}
    	} else if (command!='x'){
    		throw new MalformedInputException(in.position()-1);
    	}
    	
    }

    private boolean isCsi(int b1,int b2){
    	return b1==RmtesCodes.CSI[0] && b2==RmtesCodes.CSI[1];
    }
    
    /**
     * E.g. 0x10 then 0x4D yields 0x0D. Any other byte after 0x10 is pushed back through the buffer
     * mark and 0x10 itself is returned; a 0x10 as the last byte of in throws
     * BufferUnderflowException, which decodeLoop turns into a rewind.
     */
    public static byte getOctetExpandedByte (ByteBuffer in){
    	byte c = in.get();
    	// 0x10 followed by 0x40-0x5F encodes a control byte 0x00-0x1F
    	if (c==16){
			in.mark();
    		byte gl1 = in.get();
    		if (gl1>=0x40  && gl1<(0x40+0x20)){
    			c=(byte) (gl1-0x40);
    		} else {
    			in.reset();
    		}
    	}
    	return c;
    }
    
    /**
     * The first argument becomes the high byte and the second the low byte, each masked to 8 bits,
     * e.g. 0x4E and 0x2D give U+4E2D.
     */
    public static char getCharFromBytes(int first, int second) {
        int num = (first << 8) & 0xff00;
        num +=(second & 0xff);
        return(char) num;
    }

}
