package com.selnono.rfa.omm;

import com.selnono.rfa.internal.rwf.OMMKeys;

/**
 * Unchecked exception thrown by the OMM encoders, decoders and data classes.
 */
public class OMMException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public OMMException(String message)
    {
        super(message);
    }

    public OMMException(Throwable cause)
    {
        super(cause);
    }

    public OMMException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The encoder was called in state <code>currentState</code> where it expected
     * <code>expectedState</code>.
     */
    public OMMException(short currentState, short expectedState)
    {
        super(OMMKeys.INVALID_ENCODER_STATE.format(OMMTypes.toString(currentState) + ", expected "
                + OMMTypes.toString(expectedState)));
    }

    /**
     * The encoder was called in state <code>currentState</code> where it expected
     * <code>expectedState</code> or <code>alternativeState</code>.
     */
    public OMMException(short currentState, short expectedState, short alternativeState)
    {
        super(OMMKeys.INVALID_ENCODER_STATE.format(OMMTypes.toString(currentState) + ", expected "
                + OMMTypes.toString(expectedState) + " or " + OMMTypes.toString(alternativeState)));
    }
}
