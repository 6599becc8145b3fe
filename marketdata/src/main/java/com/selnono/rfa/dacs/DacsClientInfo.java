/*
 * Holds the mutable state of one DACS client in one object: connection state and socket, message
 * and handle counters, downloaded tables as raw bytes with lookup hashtables, and I/O and log
 * buffers. Fields are public or package-visible, so other classes read and update them directly,
 * and no locking is done here. The constructor starts the client in CLIENT_DOWN and resolves the
 * local address and the multiplexer settings.
 */
package com.selnono.rfa.dacs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Vector;

class DacsClientInfo
{

	/**
	 * Sets the length of cBuffer to 0x10000, which is 65536 bytes.
	 */
	public int MAX_MUX_BUF_SIZE = 0x10000;

	public int MAX_CLIENT_NAME = 256;

	public int MAXGETENV = 256;

	/**
	 * Takes one of CLIENT_DOWN, CLIENT_PENDING or CLIENT_UP, the values 1 to 3 defined at the end
	 * of the class.
	 */
	public int ClientState = CLIENT_DOWN;

	public int NextMessage = 1;

	public int NextHandle = 1;

	public SocketChannel nIPCdesc = null;

	public int nMaxMsgSize = 0;

	public int nMaxMsgs = 0;

	public int nUsagePrimary = 2;

	public boolean nUsageForward = false;

	public String ClientName = "";

	public boolean bForceLowerCase = false;

	public boolean bForceUpperCase = false;

	public int nDictionaryChecksum = 0x10000;

	public String m_dacsmuxname = null;

	public String m_dacsmuxping = null;

	public ACCESS_DENIED_INFO ado[];

	public Vector<Object> sinkUserList = new Vector<Object>();

	public byte[] DictionaryTable = null;

	public byte[] MappingTable = null;

	public byte[] ServiceTable = null;

	public byte[] FilterTable = null;

	public byte[] ServiceIDTable = null;

	public byte[] InsertTable = null;

	public byte[] SubscriptionTable = null;
	
	public byte[] QoSTable = null;

	public Hashtable serviceIdToNameList = null;

	public Hashtable serviceToIdList = null;
	
	public Hashtable serviceToMappingList = null;
	
	public Hashtable serviceToQoSList = null;
	
	public Hashtable serviceSubscriptionList = null;
	
	public Hashtable serviceInsertList = null;

	public static final int MAX_PUBLISH_ITEM_ELEMENTS = 100000;
	public  PUBLISH_ITEM_INFO PublishItemInfo = null;
	public  ALL_INVERTED_MAPS AllInvertedMaps= null;
	
	public String host_ip_address = "127.0.0.1";
	
	public long tLastMessage = 0;
	
	public boolean nPing = false;
	
	public byte iUsageRollover = 2;
	
	public boolean bPermState = true;
	
	public boolean bSnapShot = false;
	
	public Hashtable vExchangeCosts = null;

	public jDacsCallback CallBackList;
	
	public class MORE_IPC_DATA_BUF
	{
		public byte[] pBuf = null;
	}

	/**
	 * Allocated once per instance, with the length MAX_MUX_BUF_SIZE held when this initializer
	 * runs, which is 65536 bytes.
	 */
	public byte[] cBuffer = new byte[MAX_MUX_BUF_SIZE];
	
	public String dacsVersion = "dacs7.2.0.F4";
	
	public MORE_IPC_DATA_BUF IpcDataBuf;
	
	public class DACS_LOG_INFORMATION
	{
		/**
		 * 128*1024 gives a 131072-byte action buffer, and 32*1024 gives a forward size of 32768.
		 */
		public static final int DACS_LOG_BUFFER_SIZE = (128*1024);
		public static final int DACS_LOG_FORWARD_SIZE = (32*1024);

		int length = 0;
		byte[]  DacsLogActionBuffer = new byte[DACS_LOG_BUFFER_SIZE]; 
	}

	public DACS_LOG_INFORMATION DacsLogInformation;
	
	public SinkUsageInfo sinkUsageInfo = new SinkUsageInfo();

    public long lastPingSend;
    
    public jDacsOnDemand m_jDacsOnDemand = new jDacsOnDemand();
    
    protected DacsClientInfo()
    {
		 ClientState = CLIENT_DOWN;
    	
    	 try
    	 {
	    	 // Falls back to the loopback address when the local host cannot be resolved, so this
	    	 // constructor always leaves host_ip_address set.
	    	 host_ip_address = InetAddress.getLocalHost().getHostAddress();
    	 }
    	 catch (UnknownHostException e)
    	 {
    		 host_ip_address = "127.0.0.1";
    	 }
    	 
	     IpcDataBuf = new MORE_IPC_DATA_BUF();
	     DacsLogInformation = new DACS_LOG_INFORMATION();
	     lastPingSend = 0;
	     nDictionaryChecksum = 0x10000;
	     
         // Each of these is null when its system property is not set, which is the same as the
         // field's initial value.
         m_dacsmuxname = System.getProperty("reuters.dacs.DACSMUXNAME");
         m_dacsmuxping = System.getProperty("reuters.dacs.DACSMUXPING");
    }
    
	/**
	 * Connection states held by ClientState.
	 */
	static final int CLIENT_DOWN = 1;

	static final int CLIENT_PENDING = 2;

	static final int CLIENT_UP = 3;

	static final int CHANNEL_UNKNOWN = 2;

	static final String S2I_HEADER = "S2I_";

	static final String I2S_HEADER = "I2S_";

	static final String I2Q_HEADER = "I2Q_";

	static final String I2T_HEADER = "I2T_";

	static final String I2U_HEADER = "I2U_";

	static final int AIS_PASS = 1;

	static final int AIS_FAIL = 2;

	static final int PC_MISSING = 3;

	static final int NO_MAPPING_TABLE = 4;

	static final int NO_VENDOR = 5;

	static final int MAJOR_ERROR = 6;

	static final int NO_SERVICE = 7;
}
