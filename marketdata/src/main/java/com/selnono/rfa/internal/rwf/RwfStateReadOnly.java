/*
 * Read-only OMMState whose public setters and clear throw UnsupportedOperationException; package
 * code fills it through copyFrom, copyTo or direct field writes and resets it with privateClear.
 * Text may stay encoded in _textBuffer and is decoded only on the first getText call, after which
 * the String is cached in _text. copyFrom stores a decoded String from the source, while copyTo
 * passes both the cached text and the buffer parameters, so a destination whose text is still null
 * can decode it later.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMState;

class RwfStateReadOnly extends RwfData implements OMMState
{
	byte _streamState; 
	byte _dataState; 
	short _code; 

	boolean _bCodeIsNackCode;

	RwfTypedBuffer _textBuffer;

	/**
	 * Null means the text has not been decoded yet; privateClear puts it back to null.
	 */
	String _text;

	public RwfStateReadOnly(OMMPoolInt pool)
	{
	    super(pool);
	    _textBuffer = new RwfTypedBuffer();
	}
	
	void copyFrom(RwfStateReadOnly srcState)
	{
	    _streamState = srcState._streamState; 
	    _dataState = srcState._dataState; 
	    _code = srcState._code; 
	
        _bCodeIsNackCode = srcState._bCodeIsNackCode;

	    // Uses the source's getText, so text still held only in the source buffer is decoded
	    // first; this buffer is then cleared so the copied string is the only text.
	    _text = srcState.getText();
	    
	    _textBuffer.clear();
	}
	
	void copyFrom(RwfState srcState)
	{
	    _streamState = srcState._streamState; 
	    _dataState = srcState._dataState; 
	    _code = srcState._code; 
	
        _bCodeIsNackCode = srcState._bCodeIsNackCode;

	    _text = srcState._text;
	}
	
	@Override
	public byte getStreamState()
	{
		return _streamState;
	}

	@Override
	public void setStreamState(byte streamState)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public byte getDataState()
	{
		return _dataState;
	}

	@Override
	public void setDataState(byte dataState)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public short getCode()
	{
		return _code;
	}

	@Override
	public void setCode(short code)
	{
		throw new UnsupportedOperationException();
	}

	public String getText()
	{
	    // decode the text lazily from the buffer on first access
	    if(_text == null)
	    {
	        // Set before decoding, so an empty buffer or a null decode result leaves an empty
	        // string and the decode is not retried.
	        _text = "";
	        
	        if(_textBuffer.length != 0)
	        {
	            RwfPoolableInt poolObj = _textBuffer.decode();
	            if(poolObj != null)
	                _text = poolObj.toString();
	        }
	    }
	    return _text;
	}
	
	@Override
	public void setText(String text)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Package-only reset used in place of the rejected clear; returning _text to null makes the
	 * next getText decode whatever is later put in _textBuffer.
	 */
	void privateClear()
	{
		_text = null; 
		_streamState = 0; 
		_dataState = 0; 
		_code = 0; 
		
	    _bCodeIsNackCode = false;
		
		_textBuffer.clear();
		super.clear();
	}

	@Override
	public boolean isFinal()
	{
	    // Stream states 2, 3, 4 and 5 count as final; zero and other values do not.
	    return _streamState == 3 ||
	           _streamState == 4 ||
	           _streamState == 5 ||
	           _streamState == 2; 
	}

	@Override
	public short getType()
	{
		return 13;
	}
	
    public boolean isNackCode()
    {
        return _bCodeIsNackCode;
    }

    @Override
	public String toString()
	{
	    // getText runs first here, so a pending decode happens before the capacity is computed.
	    StringBuilder builder = new StringBuilder(30+getText().length());
	    builder.append(OMMState.Stream.toString(_streamState));
	    builder.append(", ");
	    builder.append(OMMState.Data.toString(_dataState));
	    builder.append(", ");
		if(_bCodeIsNackCode == false)
		    builder.append(OMMState.Code.toString(_code));
		else
		    builder.append(OMMState.NackCode.toString(_code));
		builder.append(",  \"");
	    builder.append(getText());
	    builder.append("\"");
	    return builder.toString();
	}

	@Override
	public void encode(RwfEncoder encoder)
	{
		// getText decodes any pending buffer text before it is encoded.
		encoder.encodeState(_streamState, _dataState, _code, getText());
	}

	public void copyTo(RwfStateReadOnly dest)
	{
		dest._streamState = _streamState;
		dest._dataState = _dataState;
		dest._code = _code;

		dest._bCodeIsNackCode = _bCodeIsNackCode;

		dest._text = _text;
		// The buffer parameters go along too, so if _text was still null the destination decodes
		// the same text on its own first getText.
		dest._textBuffer.initializeParameters(_textBuffer);
	}	
}
