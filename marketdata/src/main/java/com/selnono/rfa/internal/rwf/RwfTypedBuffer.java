/*
 * Describes one typed slice (type, start position, length) of a decoder's encoded data and caches
 * the object decoded from it in data. decode() creates that object on first use. Afterwards, when
 * bNeedsDecoding is set, it asks the existing object to re-decode itself in place, falling back to
 * a fresh decode. The set and initialize methods repoint the slice: they keep the cached object
 * when its type still matches and release it to a pool when it does not. clear, releaseData2Pool
 * and resetDecoder hand the cached object back to a pool, and clear also resets the slice.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataWriter;
import com.selnono.io.InvalidDataException;
import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;

class RwfTypedBuffer
	{
		/**
		 * Starts as 128 and is reset to 128 by clear. The value 270 makes clear release data as a
		 * parsed message.
		 */
		short type;
		int startPosition;
		int length;
		RwfDecoder decoder;
		/**
		 * Decoded object owned by this buffer until clear, releaseData2Pool, resetDecoder or a
		 * type-changing set releases it.
		 */
		private RwfPoolableInt data;
		/**
		 * True when data exists but may hold values from older bytes, so decode() refills it
		 * instead of returning it as is.
		 */
		boolean bNeedsDecoding;

		public RwfTypedBuffer()
	    {
	        type = 128;
	    }

	    /**
	     * The new object has no data yet, so set copies only type, position, length and decoder,
	     * and returns before taking any of buf's decoded data.
	     */
	    public RwfTypedBuffer(RwfTypedBuffer buf)
	    {
	        set(buf);
	    }

	    /**
	     * Copies position and type but leaves data and bNeedsDecoding untouched.
	     */
	    public void initialize(RwfTypedBuffer buf, RwfDecoder decoder)
	    {
	        type             = buf.type;
	        startPosition    = buf.startPosition;
	        length           = buf.length;
	        this.decoder     = decoder;
	    }

	    public void setDecoder(RwfDecoder decoder)
	    {
	        this.decoder = decoder;
	        this.bNeedsDecoding = true;
	    }

	    public void setData(RwfPoolableInt data)
	    {
	    	this.data = data;
	    }

	    /**
	     * With no decoder, this returns an empty value instead of failing. Decoder bounds errors
	     * are rethrown as OMMException.
	     */
	    public String getString()
	    {
			try {
				if(decoder == null) return "";

	    		return decoder.decodeString(this);
			}
			catch(OutOfBoundsException ex) {
				throw new OMMException(ex);
			}
	    }

	    static final byte[] EmptyBytes = new byte[0];

	    public byte[] getBytes()
	    {
			
			try {
				if(decoder == null) return EmptyBytes;

	            return decoder.decodeBytes(this);
			}
			catch(OutOfBoundsException ex) {
				throw new OMMException(ex);
			}
	    }

	    /**
	     * Returns the decoder's result, or 0 when there is no decoder.
	     */
	    public int getBytes(byte[] dst, int offset)
	    {
	    	try {
				if(decoder == null) return 0;

	            return decoder.decodeBytes(this, dst, offset);
			}
			catch(OutOfBoundsException ex) {
				throw new OMMException(ex);
			}
	    }

	    public byte[] getReferenceToByteArrayData()
	    {
	        return decoder.getReferenceToByteArrayData();
	    }

	    /**
	     * Writes the still-encoded bytes of this slice straight from the decoder's reader, without
	     * decoding them.
	     */
	    public void copy2Writer(DataWriter dw)
	    {
			if(decoder == null) dw.write(EmptyBytes);
	        else dw.write(decoder.getReader(), startPosition, length);
	    }

	    public short getType()
	    {
	        return this.type;
	    }
	    

	    public void endDecode()
	    {
	    	decoder.endDecode();
	    }
	    
	    /**
	     * The first call decodes a new object. Later calls with bNeedsDecoding set try an in-place
	     * re-decode and fall back to a fresh decode when that returns null. On any decode error,
	     * data is dropped and decoder.endDecode runs before the exception is wrapped.
	     */
	    public RwfPoolableInt decode()
	    {
	    	if (data == null)
	    	{
	    		try {
					data = decoder.decode(this);
		            bNeedsDecoding = false;

					return data;
				}
				catch(InvalidDataException ex) {
		    		// Clearing data makes the next decode() start a fresh decode instead of
		    		// reusing a half-filled object.
		    		data = null;
	                decoder.endDecode();

	        		throw new OMMException(ex);
				}
				catch(OutOfBoundsException ex) {
		    		data = null;
	                decoder.endDecode();

	        		throw new OMMException(ex);
				}
	    	}
	    	
	        if (bNeedsDecoding)
	        {
	        	try {
	        		data = data.decodeTypedBuffer2MyFormat(decoder,this);
	        		if(data == null) {
	        			data = decoder.decode(this);
	                    bNeedsDecoding = false;
	        		}

	        		return data;
				}
				catch(InvalidDataException ex) {
		    		data = null;
	                decoder.endDecode();

	        		throw new OMMException(ex);
				}
				catch(OutOfBoundsException ex) {
		    		data = null;
	                decoder.endDecode();

	        		throw new OMMException(ex);
				}
	    	}
	    	
	    	return data;
	    }

	    /**
	     * Parsed messages (type 270) go back through their own decoder's pool, and any other
	     * object goes through this buffer's decoder. A decoder must therefore be present whenever
	     * data is set.
	     */
	    public void clear()
	    {
			if(data != null) {
				// parsed messages go back to their own pool
				if(type == 270) {
					RwfMsgParsed msg = (RwfMsgParsed)data;

					((OMMPoolInt)msg._decoder.getPool()).releaseParsedMsg(msg);
				}
				else {
					decoder.release(data);
				}

				data = null;
			}

	    	this.type           = 128;
	        this.startPosition  = 0;
	        this.length         = 0;
	        this.decoder        = null;
	    }

	    /** Release only the underlying payload of internal data; keep the decoder and decoder parsing
	     *  index. You may still call decode() to reuse this data without re-copying the raw buffer.
	     * @param pool pool that receives the data
	     */
	    public void releaseData2Pool(RwfPool pool)
	    {
	        // Does nothing if nothing has been decoded yet.
	        if(data == null) return;
	        pool.release(data);
	        data = null;
	    }

	    /** Reinitialize with a new decoder.
	     *  Reuses the shell without re-copying the raw data of the previous RwfTypedBuffer, whose decoded data is no longer needed.
	     *  Ensures this RwfTypedBuffer is decoded again after resetDecoder()
	     *
	     */
	    public void resetDecoder(RwfDecoder decoder)
	    {
	        if(this.data == null) { // not decoded yet
	            this.decoder = decoder;
	        }
	        else {
	            // The old object goes back to the old decoder's pool before the switch, and
	            // bNeedsDecoding forces a fresh decode with the new decoder.
	            if(this.decoder != null) ((RwfPool)this.decoder.getPool()).release(data);
	            this.decoder = decoder;
				this.data = null;
	            this.bNeedsDecoding=true;

	        }
	    }

	    /** clear old references and set new references */
	    public void set(short type, int startPosition, int length, RwfDecoder decoder)
	    {
	    	this.type = type;
	        this.startPosition = startPosition;
	        this.length = length;
	        this.decoder = decoder;
	        
	        // With nothing cached, only the slice changes.
	        if (this.data == null) return;

	        // A different type cannot reuse the cached object, so it is released through the newly
	        // assigned decoder. A matching type keeps the object and marks it for re-decoding.
	        if (this.type != this.data.getType())
	        {
	    		this.decoder.release(data);
	        	this.data = null;
	        	
	        	return;
	        }
	        
            bNeedsDecoding = true;

	    }

	    public void set(RwfTypedBuffer buf)
	    {
	    	this.type = buf.type;
	        this.startPosition = buf.startPosition;
	        this.length = buf.length;
	        this.decoder = buf.decoder;
	        
	        // buf.data is adopted only when this buffer already holds data of the same type. After
	        // that, both buffers reference one object.
	        if (this.data == null) return;

	        if (this.type != this.data.getType())
	        {
	    		this.decoder.release(data);
	        	this.data = null;
	        	
	        	return;
	        }
	        
	        this.data = buf.data;
            this.bNeedsDecoding = true;

	    }

	    public int length()
	    {
	    	return this.length;
	    }
	    
	    public RwfPoolableInt getData()
	    {
	    	return this.data;
	    }
	    
	    public RwfDecoder getDecoder()
	    {
	    	return this.decoder;
	    }
	    
	    /**
	     * Repoints the slice only. Decoder, data and bNeedsDecoding stay as they are.
	     */
	    public void initializeParameters(RwfTypedBuffer buf)
	    {
	    	this.type = buf.type;
	    	this.startPosition = buf.startPosition;
	    	this.length = buf.length;
	    }
	    
	    public void initializeParameters(short type, int start, int length)
	    {
	    	this.type = type;
	    	this.startPosition = start;
	    	this.length = length;
	    }
	    
	    /**
	     * Always marks the slice for re-decoding. Cached data goes back to its own pool when the
	     * type changes or reset is true.
	     */
	    public void initalizeParametersSupportDecoding(RwfTypedBuffer rtb, boolean reset)
	    {
	        this.type = rtb.type;
	        this.startPosition = rtb.startPosition;
	        this.length = rtb.length;
	        this.bNeedsDecoding = true;

	        if (data == null) return;
	        
	        if (this.type != data.getType() || reset)
	        {
				OMMPoolInt pool = (OMMPoolInt)data.getPool();
				
				pool.release(data);
	        	data = null;
	        }
	    }
	    
	    /**
	     * Prints the slice fields and the cached data's type to standard output.
	     */
	    public void dump(String desc)
	    {
	    	System.out.format("%s buffer\n", desc);
	    	System.out.println("===============");
	    	System.out.format("type = %s\n", OMMTypes.toString(this.type));
	    	System.out.format("startPosition = %d\n", this.startPosition);
	    	System.out.format("length = %d\n", this.length);
	    	System.out.format("bNeedsDecoding = %s\n", bNeedsDecoding);
			if (data == null)
			{
				System.out.println("data = NULL");
			}
			else
			{
		    	System.out.format("data = %s\n", OMMTypes.toString(data.getType()));
			}
	    }
	}
