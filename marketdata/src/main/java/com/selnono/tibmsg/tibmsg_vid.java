package com.selnono.tibmsg;

/**
 * The compiled-in version of the TibMsg package, reported with the connection's version info.
 */
public class tibmsg_vid
{
    public static final String tibmsg_VERSION = "tibmsg 1.0";
}
