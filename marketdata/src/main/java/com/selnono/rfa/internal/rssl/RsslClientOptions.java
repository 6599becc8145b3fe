/*
 * Holds the settings for an RSSL client. Server list, default port, remount, logging, redirection
 * and sequence-recovery settings are declared here, while the tunneling, timeout, buffer,
 * compression and UPA settings are inherited from Options. validate normalizes the values in
 * place: it throws only for a negative port and otherwise swaps missing or out-of-range values for
 * defaults. toString and traceAllOptions each render the options as name/value text with the
 * passwords masked. toString reads serverList.length, so serverList must be non-null before it is
 * called, which a prior validate call guarantees.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.ipc.Options;
import com.selnono.ipc.Protocol;

/**
 * The RsslClientOptions stores the connection, tunneling and UPA options used
 * by an RSSL client.
 */

public final class RsslClientOptions extends Options {

    /** List of servers to connect to */
    public String[] serverList;
    /** TCP port to use when port is not specified in the server entry */
    public int defaultPort;
    /** The remount delay interval */
    public int remountDelay = 0;
    /** Trace mounting flag */
    public boolean mountTrace = false;

    /** The filename to use as the logging output. */
    public String loggerFilename = "";
    public Tracer tracer;

    /** Disables use of the downloaded connection configuration */
    public boolean disableDownloadConnectionConfig;
    /** Server selection order setting */
    public boolean serverSelectionOrder;
    /** Maximum number of redirections */
    public int maxNumRedirection;

    /** Sequence retry interval */
    public int sequenceRetryInterval;
    /** Update buffer limit */
    public int updateBufferLimit;
    /** Sequence number recovery flag */
    public boolean sequenceNumberRecovery;

    /**
     * Returns a String containing all RsslClientOptions information
     */
    @Override
    public String toString() {
        // The capacity of 1000 is only an initial size, and the builder grows past it as the many
        // lines below are appended.
        StringBuilder sbuf = new StringBuilder(1000);
        sbuf.append("id: " + Integer.toString(id) + "\n");
        // trace is printed in hexadecimal, as it is in traceAllOptions, so a value of 255 shows as
        // ff.
        sbuf.append("trace: " + Integer.toHexString(trace) + "\n");
        // Fields used here but not declared in this class, such as id, trace and the tunneling and
        // UPA settings, are inherited from Options.
        sbuf.append("traceMsgDomains: " + traceMsgDomains + "\n");
        sbuf.append("mountTrace: " + Boolean.toString(mountTrace) + "\n");
        sbuf.append("latencyMeasure: " + Boolean.toString(latencyMeasure) + "\n");
        sbuf.append("loggerFilename: " + loggerFilename + "\n");
        sbuf.append("serverList: ");
        // Entries are appended with a trailing space each, so ["a", "b"] becomes "a b " before the
        // newline.
        for (int i = 0; i < serverList.length; i++)
            sbuf.append(serverList[i] + " ");
        sbuf.append("\n");
        sbuf.append("defaultPort: " + Integer.toString(defaultPort) + "\n");
        sbuf.append("connectionTimeout: " + Integer.toString(connectionTimeout) + "\n");
        sbuf.append("dictionaryRequestTimeout: " + Integer.toString(dictionaryRequestTimeout) + "\n");
        sbuf.append("itemRequestTimeout: " + Integer.toString(itemRequestTimeout) + "\n");
        sbuf.append("pingInterval: " + Integer.toString(pingInterval) + "\n");
        sbuf.append("remountDelay: " + Integer.toString(remountDelay) + "\n");
        sbuf.append("compressionType: " + Integer.toString(compressionType) + "\n");
        sbuf.append("compressionThreshold: " + Integer.toString(compressionThreshold) + "\n");
        sbuf.append("numInBuf: " + Integer.toString(numInBuf) + "\n");
        sbuf.append("numOutBuf: " + Integer.toString(numOutBuf) + "\n");
        sbuf.append("inBufSize: " + Integer.toString(inBufSize) + "\n");
        sbuf.append("outBufSize: " + Integer.toString(outBufSize) + "\n");
        sbuf.append("tcpNoDelay: " + Boolean.toString(tcpNoDelay) + "\n");
        sbuf.append("tunnelingType: " + tunnelingType + "\n");
        sbuf.append("tunnelingKeystoreType: " + tunnelingKeystoreType + "\n");
        sbuf.append("tunnelingKeystoreFile: " + tunnelingKeystoreFile + "\n");
        // A null keystore password prints as "null", and any other value is replaced character by
        // character with '*', so only its length shows.
        sbuf.append("tunnelingKeystorePasswd: "
                + (tunnelingKeystorePasswd == null ? null : tunnelingKeystorePasswd.replaceAll(".", "*")) + "\n");
        sbuf.append("tunnelingSecurityProtocol: " + tunnelingSecurityProtocol + "\n");
        sbuf.append("tunnelingSecurityProvider: " + tunnelingSecurityProvider + "\n");
        sbuf.append("tunnelingTrustManagerAlgorithm: " + tunnelingTrustManagerAlgorithm + "\n");
        sbuf.append("tunnelingKeyManagerAlgorithm: " + tunnelingKeyManagerAlgorithm + "\n");
        sbuf.append("tunnelingHTTPproxy: " + tunnelingHTTPproxy + "\n");
        sbuf.append("tunnelingHTTPproxyHostName: " + tunnelingHTTPproxyHostName + "\n");
        sbuf.append("tunnelingHTTPproxyPort: " + tunnelingHTTPproxyPort + "\n");
        sbuf.append("tunnelingReconnectionTime: " + tunnelingReconnectionTime + "\n");
        sbuf.append("tunnelingHTTPproxyDomain: " + tunnelingHTTPproxyDomain + "\n");
        sbuf.append("tunnelingHTTPproxyUsername: " + tunnelingHTTPproxyUsername + "\n");
        // The proxy password is masked the same way, showing only its length.
        sbuf.append("tunnelingHTTPproxyPasswd: " + tunnelingHTTPproxyPasswd.replaceAll(".", "*") + "\n");
        sbuf.append("tunnelingHTTPproxyLocalHostname: " + tunnelingHTTPproxyLocalHostname + "\n");
        sbuf.append("tunnelingHTTPproxyKRB5configFile: " + tunnelingHTTPproxyKRB5configFile + "\n");
        sbuf.append("tunnelingHTTPntlmReconnectCount: " + tunnelingHTTPntlmReconnectCount + "\n");
        // The label differs from the field name, and traceAllOptions uses the same label, so log
        // readers see one consistent key.
        sbuf.append("disableDwldConfigInfo: " + Boolean.toString(disableDownloadConnectionConfig) + "\n");
        sbuf.append("serverSelectionOrder: " + Boolean.toString(serverSelectionOrder) + "\n");
        sbuf.append("maxNumRedirection: " + Integer.toString(maxNumRedirection) + "\n");
        // The UPA lines appear only in toString, while traceAllOptions logs traceMsgTypes and
        // tunnelingObjectName instead, so the two outputs do not carry the same set of keys.
        sbuf.append("UPASupport: " + Boolean.toString(bUPA) + "\n");
        sbuf.append("UPAConnectionType: " + sUPAConnectionType + "\n");
        sbuf.append("UPANetworkType: " + sNetworkType + "\n");
        sbuf.append("UPAUnicastPort: " + sUnicastPortNumber + "\n");
        sbuf.append("UPAInterfaceName: " + sInterfaceName + "\n");
        sbuf.append("UPASendAddress: " + sSendAddress + "\n");
        sbuf.append("UPASendPortNumber: " + sSendPortNumber + "\n");
        sbuf.append("UPAReceiveAddress: " + sReceiveAddress + "\n");
        sbuf.append("UPAReceivePortNumber: " + sReceivePortNumber + "\n");
        sbuf.append("UPADisconnectOnGaps: " + bDisconnectOnGaps + "\n");
        sbuf.append("UPAPacketTTL: " + iPacketTTL + "\n");
        sbuf.append("UPAndata: " + ndata + "\n");
        sbuf.append("UPAnrreq: " + nrreq + "\n");
        sbuf.append("UPAtdata: " + tdata + "\n");
        sbuf.append("UPAtrreq: " + trreq + "\n");
        sbuf.append("UPAtwait: " + twait + "\n");
        sbuf.append("UPAtbchold: " + tbchold + "\n");
        sbuf.append("UPAtpphold: " + tpphold + "\n");
        sbuf.append("UPAuserQLimit: " + userQLimit + "\n");
        sbuf.append("UPAnmissing: " + nmissing + "\n");
        sbuf.append("UPApktPoolLimitHigh: " + pktPoolLimitHigh + "\n");
        sbuf.append("UPApktPoolLimitLow: " + pktPoolLimitLow + "\n");
        sbuf.append("UPAsysSendBufSize: " + sysSendBufSize + "\n");
        sbuf.append("UPAsysRecvBufSize: " + sysRecvBufSize + "\n");
        sbuf.append("UPAhsmInterface: " + hsmInterface + "\n");
        sbuf.append("UPAhsmMultAddress: " + hsmMultAddress + "\n");
        sbuf.append("UPAhsmPort: " + hsmPort + "\n");
        sbuf.append("UPAhsmInterval: " + hsmInterval + "\n");
        sbuf.append("UPAtcpControlPort: " + tcpControlPort + "\n");
        sbuf.append("UPAportRoamRange: " + portRoamRange + "\n");
        return sbuf.toString();
    }

    /**
     * Validates the ranges for the different primitive to make sure we at all
     * times have properly set values.
     * 
     * @throws IllegalArgumentException
     *             if the port number is negative.
     */
    public void validate() throws IllegalArgumentException {
        // The exception is thrown without a message, so callers only learn that one of the two
        // ports was negative.
        if (portNumber < 0)
            throw new IllegalArgumentException();
        if (defaultPort < 0)
            throw new IllegalArgumentException();
        // Normalizing null to an empty string lets later code and the trace output treat the
        // filename as a plain string.
        if (loggerFilename == null)
            loggerFilename = "";
        // A null list, an empty array or a single empty entry all fall back to the one-element
        // list ["localhost"], which keeps serverList non-null and non-empty for toString.
        if (serverList == null || serverList.length == 0 || (serverList.length == 1 && serverList[0].length() == 0)) {
            serverList = new String[1];
            serverList[0] = "localhost";
        }
        // Only ZLIB and LZ4 are kept, and any other value, including an unknown number, is reset
        // to COMP_NONE.
        if (compressionType != Protocol.COMP_ZLIB && compressionType != Protocol.COMP_LZ4)
            compressionType = Protocol.COMP_NONE;
        // numInBuf is cleared before either branch, so any value set earlier is discarded.
        numInBuf = 0;
        final String strIn = System.getProperty("inputbuf");
        // Input buffer is set from outside,
        // don't overwrite the numInBuf value
        if (strIn != null) {
            // The "inputbuf" system property wins when present, and a non-numeric value makes
            // Integer.parseInt throw NumberFormatException out of validate.
            numInBuf = Integer.parseInt(strIn);
        } else {
            // numInBuf is 0 at this point, so without the property it always ends up as 2.
            if (numInBuf < 1 || numInBuf > 2) {
                numInBuf = 2;
            }
        }
        // Out-of-range counts fall back to 2, so for example 0 or 200000 both become 2.
        if (numOutBuf < 1 || numOutBuf > 100000)
            numOutBuf = 2;
        // Sizes outside 64 to 1048576 bytes fall back to 65535, so 32 becomes 65535 while 64 is
        // kept.
        if (inBufSize < 64 || inBufSize > 1048576)
            inBufSize = 65535;
        if (outBufSize < 64 || outBufSize > 1048576)
            outBufSize = 65535;
        // A null tunneling type becomes the literal "None", which the trace methods then print.
        if (tunnelingType == null)
            tunnelingType = "None";
    }

    /**
     * Traces all the options to the logger.
     */
    public void traceAllOptions() {
        // Each option is formatted through the OPTION_VALUE message with its name and string
        // value, then passed to the inherited logger's traceData, producing one trace entry per
        // option.
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("id", Integer.toString(id)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("trace", Integer.toHexString(trace)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("traceMsgDomains", traceMsgDomains));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("traceMsgTypes", traceMsgTypes));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("latencyMeasure", Boolean.toString(latencyMeasure)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("defaultPort", Integer.toString(defaultPort)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("loggerFilename", loggerFilename));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("serverList", serverList));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("connectionTimeout", Integer.toString(connectionTimeout)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("dictionaryRequestTimeout",
                Integer.toString(dictionaryRequestTimeout)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("itemRequestTimeout", Integer.toString(itemRequestTimeout)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("pingInterval", Integer.toString(pingInterval)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("remountDelay", Integer.toString(remountDelay)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("compressionType", Integer.toString(compressionType)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("compressionThreshold",
                Integer.toString(compressionThreshold)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("numInBuf", Integer.toString(numInBuf)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("numOutBuf", Integer.toString(numOutBuf)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("inBufSize", Integer.toString(inBufSize)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("outBufSize", Integer.toString(outBufSize)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingType", tunnelingType));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingKeystoreType", tunnelingKeystoreType));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingKeystoreFile", tunnelingKeystoreFile));
        // A null keystore password is passed through as null, and any other value is masked to
        // asterisks of the same length.
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingKeystorePasswd",
                tunnelingKeystorePasswd == null ? null : tunnelingKeystorePasswd.replaceAll(".", "*")));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingSecurityProtocol", tunnelingSecurityProtocol));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingSecurityProvider", tunnelingSecurityProvider));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingTrustManagerAlgorithm",
                tunnelingTrustManagerAlgorithm));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingKeyManagerAlgorithm",
                tunnelingKeyManagerAlgorithm));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxy", tunnelingHTTPproxy));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyHostName", tunnelingHTTPproxyHostName));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyPort", tunnelingHTTPproxyPort));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingReconnectionTime", tunnelingReconnectionTime));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingObjectName", tunnelingObjectName));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyDomain", tunnelingHTTPproxyDomain));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyUsername", tunnelingHTTPproxyUsername));
        // The proxy password is masked by the same character-by-character replacement as in
        // toString.
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyPasswd",
                tunnelingHTTPproxyPasswd.replaceAll(".", "*")));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyLocalHostname",
                tunnelingHTTPproxyLocalHostname));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPproxyKRB5configFile",
                tunnelingHTTPproxyKRB5configFile));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingHTTPntlmReconnectCount",
                tunnelingHTTPntlmReconnectCount));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("disableDwldConfigInfo",
                Boolean.toString(disableDownloadConnectionConfig)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("serverSelectionOrder",
                Boolean.toString(serverSelectionOrder)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("maxNumRedirection", Integer.toString(maxNumRedirection)));
    }
}
