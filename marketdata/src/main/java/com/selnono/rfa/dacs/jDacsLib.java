package com.selnono.rfa.dacs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The DACS client library: it connects to the entitlement daemon over jSipcLib, logs users in
 * and out there, and answers permission checks from the profiles the daemon sent at login.
 * <p>
 * Messages (jIpcUtil layout: 12-byte header, then VIEs of type, 2-byte length and data):
 * <ul>
 * <li>CLI_START (to the daemon): VIE NEW_CLIENT_NAME with the application id. The daemon answers
 * with DICT_INFO_UPD: VIE DICT_DATA holding a 2-byte dictionary checksum and one VIE
 * VENDSERV_NAME per service (2-byte service id, then the name). The connection is UP from then
 * on.</li>
 * <li>USR_LOGIN (to the daemon): VIEs USR_NAME, POS_NAME, APP_NAME; the request id field carries
 * the user's pending message number. The daemon answers with the same request id:
 * USR_LOGIN_PASS with VIE USR_INFO_BUF (per service: 2-byte service id, 2-byte PE count, 4-byte
 * PEs) or USR_LOGIN_FAIL with VIE LOGIN_FAIL_MSG.</li>
 * <li>USR_LOGOUT (to the daemon): VIE USR_NAME; no answer.</li>
 * </ul>
 * Locks: byte 0 = 0x03, then per service section a 2-byte service id and a nibble stream of
 * decimal PE digits separated by AND (0xA) and OR (0xB), ended by EOS (0xD, the next section
 * starts on a byte boundary) or, for the last section, EOF (0xC). OR binds tighter than AND, so
 * "1 AND 2 OR 3" needs PE 1 and one of PE 2 and 3; every section must be satisfied.
 */
public class jDacsLib
{
    static final int LOCK_VERSION = 0x03;
    static final int LOCK_AND_OPERATOR = 0xA;
    static final int LOCK_OR_OPERATOR = 0xB;
    static final int LOCK_EOF_OPERATOR = 0xC;
    static final int LOCK_EOS_OPERATOR = 0xD;

    public DacsClientInfo dacsClientInfo;

    jSipcLib m_sipcLib;

    private String m_usageFile = null;

    public jDacsLib()
    {
        dacsClientInfo = new DacsClientInfo();
        m_sipcLib = new jSipcLib();
    }

    public DACS_ERROR_TYPE DACS_ClientStart(String appId, DACS_TYPE type, jDacsCallback callback)
    {
        return DACS_ClientStart(appId, type, callback, null);
    }

    /**
     * Connects to the daemon named by m_dacsmuxname ("host:port[,...]" or a service name; "dacs_lib"
     * when unset) and sends CLI_START. The connection is PENDING until the daemon's service table
     * arrives through DACS_MessageHandler. usageProps may set dacs.forceUserNameLowerCase.
     */
    public DACS_ERROR_TYPE DACS_ClientStart(String appId, DACS_TYPE type, jDacsCallback callback, Properties usageProps)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        if (type != DACS_TYPE.DACS_SINK)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_UNKNOWN_TYPE);
            return errInfo;
        }
        dacsClientInfo.CallBackList = callback;
        dacsClientInfo.ClientName = (appId == null) ? "" : appId;
        if (usageProps != null)
        {
            dacsClientInfo.bForceLowerCase = "true".equalsIgnoreCase(usageProps.getProperty("dacs.forceUserNameLowerCase"));
        }
        String server = dacsClientInfo.m_dacsmuxname;
        if (server == null || server.length() == 0)
        {
            server = "dacs_lib";
        }
        SocketChannel[] sock = new SocketChannel[1];
        int[] maxMsgSize = new int[1];
        try
        {
            m_sipcLib.c_bind(server, sock, maxMsgSize, new int[1]);
        }
        catch (IOException ex)
        {
            dacsClientInfo.ClientState = DacsClientInfo.CLIENT_DOWN;
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_CS_E_NET_DOWN, ex.getMessage());
            return errInfo;
        }
        dacsClientInfo.nIPCdesc = sock[0];
        dacsClientInfo.nMaxMsgSize = maxMsgSize[0];
        dacsClientInfo.ClientState = DacsClientInfo.CLIENT_PENDING;
        if (!sendMessage(jIpcUtil.IPC_PT200_CLI_START, 0, new int[] {jIpcUtil.IPC_VIE_NEW_CLIENT_NAME},
                         new String[] {dacsClientInfo.ClientName}))
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_CLIENT_SEND_FAILURE);
        }
        return errInfo;
    }

    /**
     * Closes the connection to the daemon and forgets every user.
     */
    public DACS_ERROR_TYPE DACS_ClientExit(String serviceName, DACS_TYPE type)
    {
        if (dacsClientInfo.nIPCdesc != null)
        {
            m_sipcLib.c_ioctl(dacsClientInfo.nIPCdesc, jSipcLib.CS_SHUT_DOWN);
        }
        connectionLost();
        dacsClientInfo.sinkUserList.removeAllElements();
        return new DACS_ERROR_TYPE();
    }

    /**
     * Reads every complete message the daemon has sent and acts on it; login answers go to the
     * callback given at start. A lost connection sets the state to DOWN.
     */
    public DACS_ERROR_TYPE DACS_MessageHandler()
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        if (dacsClientInfo.nIPCdesc == null)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_CLIENT_DOWN);
            return errInfo;
        }
        int[] nbytes = new int[1];
        try
        {
            while (m_sipcLib.c_recv(dacsClientInfo.nIPCdesc, dacsClientInfo.cBuffer, nbytes, 0) == jSipcLib.CS_OK)
            {
                processMessage(dacsClientInfo.cBuffer, nbytes[0]);
            }
        }
        catch (IOException ex)
        {
            connectionLost();
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_E_SVR_EX, ex.getMessage());
        }
        return errInfo;
    }

    /**
     * Sends the login of a user to the daemon. dacsId[0] receives the user handle at once; the
     * answer arrives later through DACS_MessageHandler and the callback.
     */
    public DACS_ERROR_TYPE DACS_UserLogin(String applicationName, String position, String userName, String path, long[] dacsId)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        if (dacsClientInfo.ClientState != DacsClientInfo.CLIENT_UP)
        {
            errInfo.set_dacs_error((dacsClientInfo.ClientState == DacsClientInfo.CLIENT_PENDING)
                                   ? DACS_ERROR_TYPE.DACS_CLIENT_PENDING : DACS_ERROR_TYPE.DACS_CLIENT_DOWN);
            return errInfo;
        }
        if (userName == null || dacsId == null || dacsId.length < 1)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_ARGUMENT);
            return errInfo;
        }
        if (dacsClientInfo.bForceLowerCase)
        {
            userName = userName.toLowerCase();
        }
        SinkUserInfo user = new SinkUserInfo();
        user.UserHandle = dacsClientInfo.NextHandle++;
        user.PendingMessNum = dacsClientInfo.NextMessage;
        // request ids are 2 bytes; 0 is never used, so an answered user (PendingMessNum 0)
        // matches no later answer
        dacsClientInfo.NextMessage = (dacsClientInfo.NextMessage % 0xFFFF) + 1;
        user.UserName = userName;
        dacsClientInfo.sinkUserList.add(user);
        if (!sendMessage(jIpcUtil.IPC_PT200_USR_LOGIN, (int)user.PendingMessNum,
                         new int[] {jIpcUtil.IPC_VIE_USR_NAME, jIpcUtil.IPC_VIE_POS_NAME, jIpcUtil.IPC_VIE_APP_NAME},
                         new String[] {userName, (position == null) ? "" : position, (applicationName == null) ? "" : applicationName}))
        {
            jIpcUtil.RemoveUserHandle(dacsClientInfo, user);
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_CLIENT_SEND_FAILURE);
            return errInfo;
        }
        dacsId[0] = user.UserHandle;
        return errInfo;
    }

    public DACS_ERROR_TYPE DACS_UserLogout(long dacsId)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        SinkUserInfo user = jIpcUtil.FindUsrOfHandle(dacsClientInfo.sinkUserList, dacsId);
        if (user == null)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_UNKNOWN_HANDLE);
            return errInfo;
        }
        if (dacsClientInfo.ClientState == DacsClientInfo.CLIENT_UP)
        {
            sendMessage(jIpcUtil.IPC_PT200_USR_LOGOUT, 0, new int[] {jIpcUtil.IPC_VIE_USR_NAME}, new String[] {user.UserName});
        }
        jIpcUtil.RemoveUserHandle(dacsClientInfo, user);
        return errInfo;
    }

    /**
     * Known variables: GET_CHANNEL_STATUS (the connection state as a char: 1 DOWN, 2 PENDING,
     * 3 UP), SNAPSHOT_USAGE, GET_DICTIONARY_CHECKSUM, S2I_&lt;service name&gt; (service id) and
     * I2S_&lt;service id&gt; (service name). Any other name is an error.
     */
    public DACS_ERROR_TYPE DACS_SpecialVariables(long dacsId, String variable, String[] value)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        if (variable == null || value == null || value.length < 1)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_ARGUMENT);
            return errInfo;
        }
        if (variable.equals("GET_CHANNEL_STATUS"))
        {
            value[0] = String.valueOf((char)dacsClientInfo.ClientState);
            return errInfo;
        }
        if (variable.equals("SNAPSHOT_USAGE"))
        {
            value[0] = dacsClientInfo.bSnapShot ? "TRUE" : "FALSE";
            return errInfo;
        }
        if (dacsClientInfo.ClientState != DacsClientInfo.CLIENT_UP)
        {
            errInfo.set_dacs_error((dacsClientInfo.ClientState == DacsClientInfo.CLIENT_PENDING)
                                   ? DACS_ERROR_TYPE.DACS_CLIENT_PENDING : DACS_ERROR_TYPE.DACS_CLIENT_DOWN);
            return errInfo;
        }
        Object found = null;
        if (variable.equals("GET_DICTIONARY_CHECKSUM"))
        {
            found = String.valueOf(dacsClientInfo.nDictionaryChecksum);
        }
        else if (variable.startsWith(DacsClientInfo.S2I_HEADER))
        {
            found = dacsClientInfo.serviceToIdList.get(variable.substring(DacsClientInfo.S2I_HEADER.length()));
        }
        else if (variable.startsWith(DacsClientInfo.I2S_HEADER))
        {
            try
            {
                found = dacsClientInfo.serviceIdToNameList.get(Integer.valueOf(variable.substring(DacsClientInfo.I2S_HEADER.length())));
            }
            catch (NumberFormatException ex)
            {
            }
        }
        if (found == null)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_ARGUMENT, variable);
            return errInfo;
        }
        value[0] = found.toString();
        return errInfo;
    }

    /**
     * Checks that the user may use the service at all.
     */
    public DACS_ERROR_TYPE DACS_CreateKey(long dacsId, int serviceId)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        SinkUserInfo user = findLoggedInUser(dacsId, errInfo);
        if (user != null)
            servicePEs(user, serviceId, errInfo);
        return errInfo;
    }

    /**
     * Checks that the user may subscribe to items of the service. Items are not listed in the
     * profile, so the item name does not change the answer.
     */
    public DACS_ERROR_TYPE DACS_SubscribeVerify(long dacsId, int serviceId, String itemName)
    {
        return DACS_CreateKey(dacsId, serviceId);
    }

    /**
     * Checks that the user may publish items of the service.
     */
    public DACS_ERROR_TYPE DACS_InsertVerify(long dacsId, int serviceId, String itemName)
    {
        return DACS_CreateKey(dacsId, serviceId);
    }

    /**
     * Checks the lock against the user's PEs. The snapshot flag does not change the answer.
     */
    public DACS_ERROR_TYPE DACS_ItemVerify(long dacsId, ITEM_LOCK_TYPE lock, boolean snapshot)
    {
        return verifyLock(dacsId, lock);
    }

    public DACS_ERROR_TYPE DACS_InsertVerifyLock(long dacsId, ITEM_LOCK_TYPE lock)
    {
        return verifyLock(dacsId, lock);
    }

    private DACS_ERROR_TYPE verifyLock(long dacsId, ITEM_LOCK_TYPE lock)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        SinkUserInfo user = findLoggedInUser(dacsId, errInfo);
        if (user == null)
            return errInfo;
        Vector sections = parseLock((lock == null) ? null : lock.getBinaryLock());
        if (sections == null)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_LOCK);
            return errInfo;
        }
        for (int i = 0; i < sections.size(); i++)
        {
            LockSection section = (LockSection)sections.get(i);
            long[] pes = servicePEs(user, section.serviceId, errInfo);
            if (pes == null)
                return errInfo;
            for (int j = 0; j < section.clauses.size(); j++)
            {
                Vector clause = (Vector)section.clauses.get(j);
                boolean held = false;
                for (int k = 0; k < clause.size() && !held; k++)
                    held = contains(pes, ((Long)clause.get(k)).longValue());
                if (!held)
                {
                    errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_DENIED_USER_ACCESS);
                    return errInfo;
                }
            }
        }
        return errInfo;
    }

    /**
     * Fills peFlags with the user's PEs (Long) for the service that lie in peRange, a comma
     * separated list of values and "low-high" ranges.
     */
    public DACS_ERROR_TYPE DACS_GetPEList(long dacsId, int serviceId, String peRange, Vector peFlags)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        SinkUserInfo user = findLoggedInUser(dacsId, errInfo);
        if (user == null)
            return errInfo;
        long[] pes = servicePEs(user, serviceId, errInfo);
        if (pes == null)
            return errInfo;
        try
        {
            StringTokenizer ranges = new StringTokenizer(peRange, ",");
            Vector bounds = new Vector();
            while (ranges.hasMoreTokens())
            {
                String range = ranges.nextToken().trim();
                int dash = range.indexOf('-');
                long low = Long.parseLong((dash == -1 ? range : range.substring(0, dash)).trim());
                long high = (dash == -1) ? low : Long.parseLong(range.substring(dash + 1).trim());
                bounds.add(new long[] {low, high});
            }
            for (int i = 0; i < pes.length; i++)
            {
                for (int j = 0; j < bounds.size(); j++)
                {
                    long[] bound = (long[])bounds.get(j);
                    if (pes[i] >= bound[0] && pes[i] <= bound[1])
                    {
                        peFlags.add(new Long(pes[i]));
                        break;
                    }
                }
            }
        }
        catch (NumberFormatException ex)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_ARGUMENT, peRange);
        }
        return errInfo;
    }

    /**
     * Publication uses the same PEs as subscription.
     */
    public DACS_ERROR_TYPE DACS_GetInsertPEList(long dacsId, int serviceId, String peRange, Vector peFlags)
    {
        return DACS_GetPEList(dacsId, serviceId, peRange, peFlags);
    }

    /**
     * The profiles hold no on-demand PEs, so the list stays empty for a known user.
     */
    public DACS_ERROR_TYPE DACS_GetPEODList(long dacsId, int serviceId, String peRange, Vector peFlags)
    {
        return userOnly(dacsId);
    }

    /**
     * The profiles hold no item lists, so the list stays empty for a known user.
     */
    public DACS_ERROR_TYPE DACS_GetSubscribeList(long dacsId, int serviceId, Vector list)
    {
        return userOnly(dacsId);
    }

    public DACS_ERROR_TYPE DACS_GetInsertList(long dacsId, int serviceId, Vector list)
    {
        return userOnly(dacsId);
    }

    /**
     * The profiles hold no sub services, so the list stays empty for a known user.
     */
    public DACS_ERROR_TYPE DACS_GetUserSubServices(long dacsId, int serviceId, Vector list)
    {
        return userOnly(dacsId);
    }

    public DACS_ERROR_TYPE DACS_GetUserOdSubServices(long dacsId, int serviceId, Vector list)
    {
        return userOnly(dacsId);
    }

    /**
     * The service table maps no PE to sub services, so the list stays empty.
     */
    public DACS_ERROR_TYPE DACS_PeToSubService(int peValue, Vector list)
    {
        return new DACS_ERROR_TYPE();
    }

    private DACS_ERROR_TYPE userOnly(long dacsId)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        findLoggedInUser(dacsId, errInfo);
        return errInfo;
    }

    /**
     * Usage records are written to usageFile by DACS_LogFlush, or when the record buffer passes
     * the forward size. Before this call usage is counted in the buffer and dropped on flush.
     */
    public DACS_ERROR_TYPE DACS_LogInit(int size, String usageFile)
    {
        m_usageFile = usageFile;
        return new DACS_ERROR_TYPE();
    }

    /**
     * Adds one usage record: time, action number, user, service id and item name.
     */
    public DACS_ERROR_TYPE DACS_LogAction(DACS_LOGGING_TYPE type, long dacsId, LOGDATA data)
    {
        SinkUserInfo user = jIpcUtil.FindUsrOfHandle(dacsClientInfo.sinkUserList, dacsId);
        StringBuffer record = new StringBuffer();
        record.append(System.currentTimeMillis()).append(' ').append(DACS_LOGGING_TYPE.getIntType(type));
        record.append(' ').append((user == null) ? "" : user.UserName);
        if (data != null)
            record.append(' ').append(data.m_serviceId).append(' ').append(data.m_itemName);
        record.append('\n');
        DacsClientInfo.DACS_LOG_INFORMATION log = dacsClientInfo.DacsLogInformation;
        synchronized (log)
        {
            if (log.length + record.length() > DacsClientInfo.DACS_LOG_INFORMATION.DACS_LOG_BUFFER_SIZE)
                DACS_LogFlush();
            jIpcUtil.putString(log.DacsLogActionBuffer, log.length, record.toString());
            log.length += record.length();
            if (log.length > DacsClientInfo.DACS_LOG_INFORMATION.DACS_LOG_FORWARD_SIZE)
                DACS_LogFlush();
        }
        return new DACS_ERROR_TYPE();
    }

    public DACS_ERROR_TYPE DACS_LogFlush()
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        DacsClientInfo.DACS_LOG_INFORMATION log = dacsClientInfo.DacsLogInformation;
        synchronized (log)
        {
            if (m_usageFile != null && log.length > 0)
            {
                FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream(m_usageFile, true);
                    out.write(log.DacsLogActionBuffer, 0, log.length);
                }
                catch (IOException ex)
                {
                    errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_E_IOERR, ex.getMessage());
                }
                finally
                {
                    try
                    {
                        if (out != null)
                            out.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
            log.length = 0;
        }
        return errInfo;
    }

    /**
     * Builds a one-section lock for the service: operation '&amp;' needs every PE, '|' any of them.
     */
    public static DACS_ERROR_TYPE DACS_GetLock(int serviceId, char operation, long[] peList, ITEM_LOCK_TYPE lock)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        if (operation != '&' && operation != '|')
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_BAD_OPERATOR);
            return errInfo;
        }
        if (peList == null || peList.length == 0 || lock == null)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_ARGUMENT);
            return errInfo;
        }
        LockSection section = new LockSection(serviceId);
        Vector clause = new Vector();
        for (int i = 0; i < peList.length; i++)
        {
            if (peList[i] < 0 || peList[i] > 0xFFFFFFFFL)
            {
                errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_ARGUMENT);
                return errInfo;
            }
            if (operation == '&' && clause.size() > 0)
            {
                section.clauses.add(clause);
                clause = new Vector();
            }
            clause.add(new Long(peList[i]));
        }
        section.clauses.add(clause);
        Vector sections = new Vector();
        sections.add(section);
        lock.setBinaryLock(encodeLock(sections));
        return errInfo;
    }

    /**
     * Combines the locks into one that needs all of them: the service sections of every input
     * are put one after the other.
     */
    public static DACS_ERROR_TYPE DACS_CsLock(ITEM_LOCK_TYPE lockOut, COMB_LOCK_TYPE[] locksIn)
    {
        DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
        if (locksIn == null || locksIn.length == 0)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_NO_LOCKS);
            return errInfo;
        }
        Vector sections = new Vector();
        for (int i = 0; i < locksIn.length; i++)
        {
            byte[] lock = (locksIn[i] == null) ? null : locksIn[i].m_lock;
            if (lock == null || lock.length < 4 || lock.length > 65535)
            {
                errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_BAD_INPUT_LOCK);
                return errInfo;
            }
            if (lock[0] == 0x04)
            {
                errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_V4_COMBINE_NOT_ALLOWED);
                return errInfo;
            }
            Vector parsed = parseLock(lock);
            if (parsed == null)
            {
                errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_INVALID_LOCK);
                return errInfo;
            }
            sections.addAll(parsed);
        }
        lockOut.setBinaryLock(encodeLock(sections));
        return errInfo;
    }

    /**
     * One service section of a lock: every clause (a Vector of Long PEs, any one of which
     * satisfies it) must be satisfied.
     */
    static class LockSection
    {
        int serviceId;
        Vector clauses = new Vector();

        LockSection(int serviceId)
        {
            this.serviceId = serviceId;
        }
    }

    static byte[] encodeLock(Vector sections)
    {
        StringBuffer nibbles = new StringBuffer();
        nibbles.append((char)0).append((char)LOCK_VERSION);
        for (int i = 0; i < sections.size(); i++)
        {
            LockSection section = (LockSection)sections.get(i);
            for (int shift = 12; shift >= 0; shift -= 4)
                nibbles.append((char)((section.serviceId >> shift) & 0xF));
            for (int j = 0; j < section.clauses.size(); j++)
            {
                if (j > 0)
                    nibbles.append((char)LOCK_AND_OPERATOR);
                Vector clause = (Vector)section.clauses.get(j);
                for (int k = 0; k < clause.size(); k++)
                {
                    if (k > 0)
                        nibbles.append((char)LOCK_OR_OPERATOR);
                    String digits = clause.get(k).toString();
                    for (int d = 0; d < digits.length(); d++)
                        nibbles.append((char)(digits.charAt(d) - '0'));
                }
            }
            nibbles.append((char)((i == sections.size() - 1) ? LOCK_EOF_OPERATOR : LOCK_EOS_OPERATOR));
            // the next section, or the end, starts on a byte boundary
            if ((nibbles.length() & 1) != 0)
                nibbles.append((char)0);
        }
        byte[] lock = new byte[nibbles.length() / 2];
        int[] pos = new int[1];
        for (int i = 0; i < nibbles.length(); i++)
            jIpcUtil.PUT_NIBBLE(lock, pos, nibbles.charAt(i));
        return lock;
    }

    /**
     * Returns the lock's sections, or null when it is not a well formed version 3 lock.
     */
    static Vector parseLock(byte[] lock)
    {
        if (lock == null || lock.length < 4 || lock[0] != LOCK_VERSION)
            return null;
        int length = lock.length * 2;
        int pos = 2;
        Vector sections = new Vector();
        while (pos + 4 <= length)
        {
            int serviceId = 0;
            for (int i = 0; i < 4; i++)
                serviceId = (serviceId << 4) | jIpcUtil.GET_NIBBLE(lock, pos++);
            LockSection section = new LockSection(serviceId);
            Vector clause = new Vector();
            long pe = 0;
            boolean digits = false;
            int nibble;
            while (true)
            {
                if (pos >= length)
                    return null;
                nibble = jIpcUtil.GET_NIBBLE(lock, pos);
                if (nibble <= 9)
                {
                    pe = pe * 10 + nibble;
                    if (pe > 0xFFFFFFFFL)
                        return null;
                    digits = true;
                }
                else if (nibble == LOCK_AND_OPERATOR || nibble == LOCK_OR_OPERATOR)
                {
                    if (digits)
                        clause.add(new Long(pe));
                    pe = 0;
                    digits = false;
                    if (nibble == LOCK_AND_OPERATOR && clause.size() > 0)
                    {
                        section.clauses.add(clause);
                        clause = new Vector();
                    }
                }
                else if (nibble == LOCK_EOF_OPERATOR || nibble == LOCK_EOS_OPERATOR)
                {
                    break;
                }
                else
                {
                    return null;
                }
                pos++;
            }
            if (digits)
                clause.add(new Long(pe));
            if (clause.size() > 0)
                section.clauses.add(clause);
            sections.add(section);
            if (nibble == LOCK_EOF_OPERATOR)
                return sections;
            pos += ((pos & 1) == 0) ? 2 : 1;
        }
        return null;
    }

    private SinkUserInfo findLoggedInUser(long dacsId, DACS_ERROR_TYPE errInfo)
    {
        SinkUserInfo user = jIpcUtil.FindUsrOfHandle(dacsClientInfo.sinkUserList, dacsId);
        if (user == null || !user.LoggedIn)
        {
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_UNKNOWN_HANDLE);
            return null;
        }
        return user;
    }

    private long[] servicePEs(SinkUserInfo user, int serviceId, DACS_ERROR_TYPE errInfo)
    {
        long[] pes = (long[])user.pUserProfile.get(new Integer(serviceId));
        if (pes == null)
        {
            Object name = dacsClientInfo.serviceIdToNameList.get(new Integer(serviceId));
            errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_DENIED_USER_ACCESS_FOR_SERVICE, (name == null) ? String.valueOf(serviceId) : name.toString());
        }
        return pes;
    }

    private static boolean contains(long[] pes, long pe)
    {
        for (int i = 0; i < pes.length; i++)
        {
            if (pes[i] == pe)
                return true;
        }
        return false;
    }

    private void connectionLost()
    {
        dacsClientInfo.ClientState = DacsClientInfo.CLIENT_DOWN;
        dacsClientInfo.nIPCdesc = null;
    }

    /**
     * Sends one message with a VIE per type and value. A failed send closes the connection and
     * returns false.
     */
    private boolean sendMessage(int msgType, int requestId, int[] vieTypes, String[] vieValues)
    {
        int length = jIpcUtil.IPC_OFF_HP_VAR_START;
        for (int i = 0; i < vieValues.length; i++)
            length += jIpcUtil.IPC_OFF_VIE_ELMNT_DATA + vieValues[i].length();
        byte[] msg = new byte[length];
        jIpcUtil.MakeIPCHeader(msg, length, jIpcUtil.IPC_OFF_HP_VAR_START, 0, 0,
                               jIpcUtil.IPC_PT_LIB_TO_MUX, jIpcUtil.IPC_PV_DACS_1, msgType);
        jIpcUtil.put2Bytes(msg, jIpcUtil.IPC_OFF_HP_REQUEST_ID, requestId);
        int pos = jIpcUtil.IPC_OFF_HP_VAR_START;
        for (int i = 0; i < vieValues.length; i++)
        {
            jIpcUtil.put1Byte(msg, pos + jIpcUtil.IPC_OFF_VIE_ELMNT_TYPE, vieTypes[i]);
            jIpcUtil.put2Bytes(msg, pos + jIpcUtil.IPC_OFF_VIE_ELMNT_LENGTH, vieValues[i].length());
            jIpcUtil.putString(msg, pos + jIpcUtil.IPC_OFF_VIE_ELMNT_DATA, vieValues[i]);
            pos += jIpcUtil.IPC_OFF_VIE_ELMNT_DATA + vieValues[i].length();
        }
        try
        {
            m_sipcLib.c_send(dacsClientInfo.nIPCdesc, msg, length, jSipcLib.CS_NO_WAIT);
            dacsClientInfo.tLastMessage = System.currentTimeMillis();
            return true;
        }
        catch (IOException ex)
        {
            connectionLost();
            return false;
        }
    }

    private void processMessage(byte[] msg, int length)
    {
        int msgType = jIpcUtil.get1Byte(msg, jIpcUtil.IPC_OFF_HP_MSG_TYPE);
        int requestId = jIpcUtil.get2Bytes(msg, jIpcUtil.IPC_OFF_HP_REQUEST_ID);
        int end = Math.min(length, jIpcUtil.get2Bytes(msg, jIpcUtil.IPC_OFF_HP_MSG_LENGTH));
        if (msgType == jIpcUtil.IPC_PT200_DICT_INFO_UPD)
        {
            Hashtable idToName = new Hashtable();
            Hashtable nameToId = new Hashtable();
            for (int pos = jIpcUtil.IPC_OFF_HP_VAR_START; pos + jIpcUtil.IPC_OFF_VIE_ELMNT_DATA <= end; pos += vieSize(msg, pos))
            {
                int type = jIpcUtil.get1Byte(msg, pos);
                int data = pos + jIpcUtil.IPC_OFF_VIE_ELMNT_DATA;
                int dataLength = jIpcUtil.get2Bytes(msg, pos + jIpcUtil.IPC_OFF_VIE_ELMNT_LENGTH);
                if (type == jIpcUtil.IPC_VIE_DICT_DATA && dataLength >= 2)
                {
                    dacsClientInfo.nDictionaryChecksum = jIpcUtil.get2Bytes(msg, data);
                }
                else if (type == jIpcUtil.IPC_VIE_VENDSERV_NAME && dataLength >= 2)
                {
                    Integer serviceId = new Integer(jIpcUtil.get2Bytes(msg, data));
                    String name = jIpcUtil.getString(msg, data + 2, dataLength - 2);
                    idToName.put(serviceId, name);
                    nameToId.put(name, serviceId);
                }
            }
            dacsClientInfo.serviceIdToNameList = idToName;
            dacsClientInfo.serviceToIdList = nameToId;
            dacsClientInfo.ClientState = DacsClientInfo.CLIENT_UP;
        }
        else if (msgType == jIpcUtil.IPC_PT200_USR_LOGIN_PASS || msgType == jIpcUtil.IPC_PT200_USR_LOGIN_FAIL)
        {
            SinkUserInfo user = jIpcUtil.FindUsrOfMessage(dacsClientInfo, requestId);
            if (user == null)
                return;
            user.PendingMessNum = 0;
            Hashtable profile = new Hashtable();
            String failText = "";
            for (int pos = jIpcUtil.IPC_OFF_HP_VAR_START; pos + jIpcUtil.IPC_OFF_VIE_ELMNT_DATA <= end; pos += vieSize(msg, pos))
            {
                int type = jIpcUtil.get1Byte(msg, pos);
                int data = pos + jIpcUtil.IPC_OFF_VIE_ELMNT_DATA;
                int dataEnd = data + jIpcUtil.get2Bytes(msg, pos + jIpcUtil.IPC_OFF_VIE_ELMNT_LENGTH);
                if (type == jIpcUtil.IPC_VIE_USR_INFO_BUF)
                {
                    while (data + 4 <= dataEnd)
                    {
                        int serviceId = jIpcUtil.get2Bytes(msg, data);
                        long[] pes = new long[jIpcUtil.get2Bytes(msg, data + 2)];
                        data += 4;
                        for (int i = 0; i < pes.length; i++, data += 4)
                            pes[i] = jIpcUtil.get4Bytes(msg, data);
                        profile.put(new Integer(serviceId), pes);
                    }
                }
                else if (type == jIpcUtil.IPC_VIE_LOGIN_FAIL_MSG)
                {
                    failText = jIpcUtil.getString(msg, data, dataEnd - data);
                }
            }
            if (msgType == jIpcUtil.IPC_PT200_USR_LOGIN_PASS)
            {
                user.pUserProfile = profile;
                user.LoggedIn = true;
                if (dacsClientInfo.CallBackList != null)
                    dacsClientInfo.CallBackList.loginSuccess(user.UserHandle);
            }
            else
            {
                jIpcUtil.RemoveUserHandle(dacsClientInfo, user);
                DACS_ERROR_TYPE errInfo = new DACS_ERROR_TYPE();
                errInfo.set_dacs_error(DACS_ERROR_TYPE.DACS_DENIED_USER_ACCESS, failText);
                if (dacsClientInfo.CallBackList != null)
                    dacsClientInfo.CallBackList.loginFailure(user.UserHandle, errInfo);
            }
        }
    }

    private static int vieSize(byte[] msg, int pos)
    {
        return jIpcUtil.IPC_OFF_VIE_ELMNT_DATA + jIpcUtil.get2Bytes(msg, pos + jIpcUtil.IPC_OFF_VIE_ELMNT_LENGTH);
    }
}
