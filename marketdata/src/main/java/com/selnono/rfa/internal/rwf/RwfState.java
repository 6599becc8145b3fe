/*
 * Mutable OMMState value: stream state, data state, code, text, and a flag telling whether the
 * code is a nack code. Each setter clears the inherited _blank marker, and initFrom copies a whole
 * state the same way. Text is kept non-null where possible: setText stores an empty string for
 * null, and getText maps a null field to an empty string. toString and encode read the fields
 * directly, and the nack flag chooses which table names _code.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;

class RwfState extends RwfData implements OMMState
{
    byte _streamState;
    byte _dataState;
    short _code;
    String _text = "";

    /**
     * When true, _code is named through OMMState.NackCode rather than OMMState.Code; in this class
     * only initFrom sets it, and clear resets it.
     */
    boolean _bCodeIsNackCode;

    public byte getStreamState()
    {
        return _streamState;
    }

    public void setStreamState(byte streamState)
    {
        _blank = false;
        _streamState = streamState;
    }

    public byte getDataState()
    {
        return _dataState;
    }

    public void setDataState(byte dataState)
    {
        _blank = false;
        _dataState = dataState;
    }

    public short getCode()
    {
        return _code;
    }

    public void setCode(short code)
    {
        _blank = false;
        _code = code;
    }

    public String getText()
    {
        return _text == null ? "" : _text;
    }


    public void setText(String text)
    {
        _blank = false;
        _text = (text == null) ? "" : text;
    }

    public void clear()
    {
        _text = "";
        _streamState = 0;
        _dataState = 0;
        _code = 0;
        _bCodeIsNackCode = false;
        super.clear();
    }

    /**
     * Stream states 3, 4 and 5 count as final; any other value, including the zero that clear
     * leaves, does not.
     */
    public boolean isFinal()
    {
        return _streamState == 3 ||
               _streamState == 4 ||
               _streamState == 5;
    }

    public boolean isNackCode()
    {
        return _bCodeIsNackCode;
    }

    public short getType()
    {
        return 13;
    }

    public String toString()
    {
        // The 30 added characters only size the buffer at the start; the builder grows if the
        // state names are longer.
        StringBuilder builder = new StringBuilder(30 + getText().length());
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

    public void encode(RwfEncoder encoder)
    {
        encoder.encodeState(_streamState, _dataState, _code, getText());
    }

    public RwfState(OMMPool pool)
    {
	super(pool);
    }

    /* Initialize from another OMMState object */
    void initFrom(OMMState state)
    {
        _streamState = state.getStreamState();
        _dataState = state.getDataState();
        _code = state.getCode();
        // Copied as returned, so it may be null, but getText still turns that into an empty
        // string.
        _text = state.getText();
        _bCodeIsNackCode = state.isNackCode();
        _blank = false;
    }
}
