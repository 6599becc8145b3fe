/*
 * Holds the RSSL server settings, adding a log file name, a mount-trace switch and a Tracer to the
 * base Options. validate changes fields in place, replacing out-of-range sizes and null strings
 * with defaults and throwing only for a negative port. traceAllOptions writes each setting through
 * logger, so logger must already be set, as RsslServer's constructor does.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.ipc.Options;

/**
 * This class provides a set of RSSL Server-specific Options.
 */
public class RsslServerOptions extends Options
{

    /**
     * Logging file: filename or null for none. Default is "".
     */
    public String loggerFilename                    = ""; // $NON-NLS-1$

    /**
     * Trace pub-side RSSL/Mount provider messages. Default is false.
     */
    public boolean mountTrace                    	= false;
    
    /**
     * When null, RsslPubConnection traces no messages, whatever the trace bits say.
     */
    public Tracer tracer;                    	

    public void validate() throws IllegalArgumentException
    {

        // Only a negative port is rejected, and zero passes.
        if (this.portNumber < 0)
            throw new IllegalArgumentException();
        
        if(this.loggerFilename == null)
            this.loggerFilename = ""; // $NON-NLS-1$

        // Keeps only the low two bits, so 6 becomes 2 and 7 becomes 3.
        this.compressionType &= 3;

        if (this.numInBuf < 1 || this.numInBuf > 2)
            this.numInBuf = 2;
        // An out-of-range value resets to 2 rather than to the nearer bound, so 200000 becomes 2.
        if (this.numOutBuf < 1 || this.numOutBuf > 100000)
           this.numOutBuf = 2;

       // For example, 32 or 2000000 becomes 65535.
       if (this.inBufSize < 64 || this.inBufSize > 1048576)
           this.inBufSize = 65535;       
        
       if (this.outBufSize < 64 || this.outBufSize > 1048576)
           this.outBufSize = 65535;       
       
       if (this.maxUserMsgSize < 64 || this.maxUserMsgSize > 1048576) 
           this.maxUserMsgSize = 6144;         

       // RsslServer calls equalsIgnoreCase on tunnelingType, so this default keeps that call from
       // failing on null.
       if(this.tunnelingType == null)
       	this.tunnelingType = "None";
       
    }
    
    public void traceAllOptions()
    {
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("id", Integer.toString(id)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("trace", Integer.toHexString(trace)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("traceDomains", traceMsgDomains));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("traceTypes", traceMsgTypes));
		logger.traceData(RsslMessageKey.OPTION_VALUE.format("mountTrace", Boolean.toString(mountTrace)));
		logger.traceData(RsslMessageKey.OPTION_VALUE.format("latencyMeasure", Boolean.toString(latencyMeasure)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("port", Integer.toString(portNumber)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("interfaceName: ", interfaceName));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("loggerFilename", loggerFilename));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("pingInterval", Integer.toString(pingInterval)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("minPingInterval", Integer.toString(minPingInterval)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("compressionType", Integer.toString(compressionType)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("compressionThreshold", Integer.toString(compressionThreshold)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("numInBuf", Integer.toString(numInBuf)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("numOutBuf", Integer.toString(numOutBuf)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("inBufSize", Integer.toString(inBufSize)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("outBufSize", Integer.toString(outBufSize)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("maxUserMsgSize", Integer.toString(maxUserMsgSize)));
        logger.traceData(RsslMessageKey.OPTION_VALUE.format("tcpNoDelay: ", Boolean.toString(tcpNoDelay)));
		logger.traceData(RsslMessageKey.OPTION_VALUE.format("tunnelingType", tunnelingType));

    }

}
