/*
 * Plain container of connection settings, grouped into common, non-multicast, UPA and multicast
 * options, with every field public and set directly by callers. Nothing is validated, and
 * tcpNoDelay is the only field given a starting value; every other field stays zero, false or null
 * until assigned.
 */
package com.selnono.ipc;

public class Options
{
   /**
    * The body is empty, so calling it writes nothing to the trace.
    */
   public void dumpTrace()
   {
   }


   /////////////////////////////////////////////////////////////////
   /// Common
   /////////////////////////////////////////////////////////////////

   public int id;
   public int portNumber;
   public TraceLogger logger;
   public int trace;
   public String traceMsgDomains;
   public String traceMsgTypes;
   public int pingInterval;
   public int minPingInterval;
   /**
    * Its default of 0 equals Protocol.COMP_NONE; Protocol also defines COMP_ZLIB as 1, COMP_LZ4 as
    * 2 and COMP_ALL_BITS as 3 to mask both.
    */
   public int compressionType;
   public int compressionThreshold;
   public int numInBuf;
   public int numOutBuf;
   public int inBufSize;
   public int outBufSize;
   public int maxUserMsgSize;
   public boolean latencyMeasure;
   /**
    * Starts true, while every other boolean here starts false.
    */
   public boolean tcpNoDelay = true;


   /////////////////////////////////////////////////////////////////
   /// Non-Multicast
   /////////////////////////////////////////////////////////////////

   public int connectionTimeout;
   public int dictionaryRequestTimeout, itemRequestTimeout;
   public String interfaceName, hostName;

   public String tunnelingType;
   public String tunnelingKeystoreType;
   public String tunnelingKeystoreFile;
   public String tunnelingKeystorePasswd;
   public String tunnelingSecurityProtocol;
   public String tunnelingSecurityProvider;
   public String tunnelingTrustManagerAlgorithm;
   public String tunnelingKeyManagerAlgorithm;

   // http tunneling options
   public boolean tunnelingHTTPproxy;
   public String tunnelingHTTPproxyHostName;
   public int tunnelingHTTPproxyPort;
   public int tunnelingReconnectionTime;
   public String tunnelingObjectName;
   public String tunnelingHTTPproxyDomain;
   public String tunnelingHTTPproxyUsername;
   public String tunnelingHTTPproxyPasswd;
   public String tunnelingHTTPproxyLocalHostname;
   public String tunnelingHTTPproxyKRB5configFile;
   public int tunnelingHTTPntlmReconnectCount;
   public int maxIgnoredAuthenticationResponses;
   public int httpOpCode;
   public int maxRetryCount;    

   /**
    * Despite the leading underscore, these version fields are public like the rest.
    */
   public int _majorV;
   public int _minorV;
   public int propertyRetrieveInterval;


   /**
    * Variables that are to be used with the clientComponentVersion method
    */
   public String clientComponentVersionInfo;


   /////////////////////////////////////////////////////////////////
   /// UPA options
   /////////////////////////////////////////////////////////////////

   public boolean bUPA;
   /**
    * Addresses and ports in the UPA and multicast groups are held as String, while portNumber and
    * tunnelingHTTPproxyPort are int, so those values are stored here unparsed.
    */
   public String sUPAConnectionType;
   public String sNetworkType;
   public boolean bDisconnectOnGaps;
   public int iPacketTTL;
   public String sUnicastPortNumber;


   /////////////////////////////////////////////////////////////////
   /// Multicast
   /////////////////////////////////////////////////////////////////

   public String sInterfaceName;
   public String sSendAddress;
   public String sSendPortNumber;
   public String sReceiveAddress;
   public String sReceivePortNumber;
   public int ndata;
   public int nrreq;
   public int tdata;
   public int trreq;
   public int twait;
   public int tbchold;
   public int tpphold;
   public int userQLimit;
   public int nmissing;
   public int pktPoolLimitHigh;
   public int pktPoolLimitLow;
   public int sysSendBufSize;
   public int sysRecvBufSize;
   public String hsmInterface;
   public String hsmMultAddress;
   public String hsmPort;
   public int hsmInterval;
   public boolean hashFilterEnabled;
   public String  tcpControlPort;
   public int portRoamRange;

   /**
    * Unlike trace, which is an int, multicast tracing here is a single on/off flag.
    */
   public boolean traceMulticastCons;
};
