package com.selnono.rfa.dacs;

/**
 * The callback lists the text command front end reads: one singly linked F_CALLBACK list per
 * event kind, filled by DacsWarpCallback and emptied by ResetCallbacks.
 */
public class FDACS_INFO
{
    public F_CALLBACK loginSuccessCallback = null;
    public F_CALLBACK loginFailureCallback = null;
    public F_CALLBACK logoutSuccessCallback = null;
    public F_CALLBACK logoutFailureCallback = null;
    public F_CALLBACK reloginPassCallback = null;
    public F_CALLBACK reloginFailCallback = null;
    public F_CALLBACK ForceLogoutCallback = null;
    public F_CALLBACK reloginVerifyCallback = null;
    public F_CALLBACK ForceRepermissionCallback = null;

    public void ResetCallbacks()
    {
        loginSuccessCallback = null;
        loginFailureCallback = null;
        logoutSuccessCallback = null;
        logoutFailureCallback = null;
        reloginPassCallback = null;
        reloginFailCallback = null;
        ForceLogoutCallback = null;
        reloginVerifyCallback = null;
        ForceRepermissionCallback = null;
    }
}
