package com.selnono.rfa.dacs;

/**
 * Receives the login answers jDacsLib reads from the daemon. The library calls it from
 * DACS_MessageHandler, on the thread that runs the handler.
 */
public interface jDacsCallback
{
    /**
     * The daemon accepted the login of this user handle.
     */
    void loginSuccess(long userHandle);

    /**
     * The daemon refused the login of this user handle; error says why.
     */
    void loginFailure(long userHandle, DACS_ERROR_TYPE error);
}
