package com.dortevan.rssl.transport;

/**
 * States that a channel can be in.
 */
public class RsslChannelState
{
    /** Inactive State. */
    public static final int INACTIVE = 0;
    /** Waiting for an active state, rejection requires a close. */
    public static final int INITIALIZING = 1;
    /** Active state. */
    public static final int ACTIVE = 2;
    /** Connection is closed and releases any resources we were allocated.*/
    public static final int CLOSED = -1;
}
