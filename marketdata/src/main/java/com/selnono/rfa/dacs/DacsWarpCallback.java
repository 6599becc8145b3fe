package com.selnono.rfa.dacs;

import java.nio.channels.SocketChannel;

/**
 * Links jDacsLib to the text command front end: login answers are appended to the lists of the
 * FDACS_INFO the front end reads, and the connection and I/O polls look at the library's channel.
 */
public class DacsWarpCallback implements jDacsCallback
{
    /**
     * Longest time IOWait waits for data, in milliseconds.
     */
    private static final long IO_WAIT_TIME = 100;

    private jDacsLib m_jDacsLib;
    private FDACS_INFO m_dacsInformation;

    public DacsWarpCallback(jDacsLib dacsLib, FDACS_INFO dacsInformation)
    {
        m_jDacsLib = dacsLib;
        m_dacsInformation = dacsInformation;
    }

    public void loginSuccess(long userHandle)
    {
        F_CALLBACK callback = new F_CALLBACK();
        callback.element = userHandle;
        m_dacsInformation.loginSuccessCallback = append(m_dacsInformation.loginSuccessCallback, callback);
    }

    public void loginFailure(long userHandle, DACS_ERROR_TYPE error)
    {
        F_CALLBACK callback = new F_CALLBACK();
        callback.element = userHandle;
        callback.sErrorMessage = error.get_dacs_errorTextExtended().length() != 0
            ? error.get_dacs_errorText() + " (" + error.get_dacs_errorTextExtended() + ")"
            : error.get_dacs_errorText();
        callback.iErrorType = error.get_dacs_suberr();
        callback.iErrorCode = error.get_dacs_error();
        m_dacsInformation.loginFailureCallback = append(m_dacsInformation.loginFailureCallback, callback);
    }

    /**
     * Appends at the tail, so the front end reports callbacks in arrival order.
     */
    private F_CALLBACK append(F_CALLBACK head, F_CALLBACK callback)
    {
        if (head == null)
            return callback;
        F_CALLBACK last = head;
        while (last.next != null)
            last = last.next;
        last.next = callback;
        return head;
    }

    /**
     * True while the library holds a connected channel to the daemon.
     */
    public boolean pollConnection()
    {
        SocketChannel channel = m_jDacsLib.dacsClientInfo.nIPCdesc;
        return channel != null && channel.isConnected();
    }

    /**
     * True when data from the daemon is waiting. The selected keys are cleared again, so the
     * library's own read sees the channel as ready.
     */
    public boolean pollIO()
    {
        if (!pollConnection())
            return false;
        try
        {
            boolean ready = m_jDacsLib.m_sipcLib.m_selector.selectNow() > 0;
            m_jDacsLib.m_sipcLib.m_selector.selectedKeys().clear();
            return ready;
        }
        catch (Exception ex)
        {
            // a closed selector means the connection is gone; the next message handler call
            // finds that out
            return true;
        }
    }

    /**
     * Waits until data from the daemon is ready or IO_WAIT_TIME has passed; without a connection
     * it only sleeps that long.
     */
    public void IOWait()
    {
        try
        {
            if (pollConnection())
            {
                m_jDacsLib.m_sipcLib.m_selector.select(IO_WAIT_TIME);
                m_jDacsLib.m_sipcLib.m_selector.selectedKeys().clear();
                return;
            }
        }
        catch (Exception ex)
        {
            return;
        }
        try
        {
            Thread.sleep(IO_WAIT_TIME);
        }
        catch (InterruptedException ex)
        {
        }
    }
}
