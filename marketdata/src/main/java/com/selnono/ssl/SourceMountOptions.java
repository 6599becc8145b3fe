/*
 * Describes the mount options a source mount accepts, using a table of seventeen argument specs
 * that a static block builds once. Each spec gives an option number its type, name, defaults for
 * the JNI and Java paths, allowed range and which paths support it. The overridden getArgSpec and
 * maxMountOption hooks hand the table to the SSLMountOptions base. Port and IPC server name are
 * held as plain fields with setters and getters.
 */
package com.selnono.ssl;

public final class SourceMountOptions extends SSLMountOptions
{
	public SourceMountOptions(boolean isJni)
	{
		super(isJni);
		// The argument array is sized 17 to match maxMountOption and the length of ArgCheck, so
		// one option number indexes all three; changing one count without the others would leave
		// options without a slot or a spec.
		_args = new Object[17];
	}

	public void setPort(int portNumber)
	{
		_port = portNumber;
	}

	public int getPort()
	{
		return _port;
    }
    
	public void setIpcServerName(String ipcServerName)
	{
		_ipcServerName = ipcServerName;
	}

	public String getIpcServerName()
	{
        return _ipcServerName;
	}

	/**
	 * Looks the option number up directly in ArgCheck with no range check: option 0 yields null
	 * because that slot is never filled, and option 3 yields a spec left at its field defaults.
	 * Any option of 17 or more, or a negative byte, throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected SSLMountArgSpec getArgSpec(byte option)
	{

		return ArgCheck[option];
	}

	public void validate()
	{
	}

	@Override
	protected byte maxMountOption()
	{
		// Returns one past the highest configured option 16, matching the lengths of ArgCheck and
		// the argument array.
		return 17;
	}

	/**
	 * Default IPC server name kept until setIpcServerName replaces it; the setter stores whatever
	 * it is given, null included.
	 */
	String _ipcServerName = "triarch_snk";

	/**
	 * Default port 8101, overwritten by setPort without any range check.
	 */
	int _port = 8101;

	/**
	 * Shared by every instance and indexed by option number; it is filled once, when the class
	 * loads.
	 */
	static SSLMountArgSpec[] ArgCheck = new SSLMountArgSpec[17];

	static
	{
		// Slot 0 and slot 3 are not used by source mounts
		for (int ii = 1; ii < 17; ii += 1)
		{
			ArgCheck[ii] = new SSLMountArgSpec();
		}

		// Options 1 and 2 are strings that default to the empty string and are marked usable on
		// both paths.
		ArgCheck[2].type = String.class;
		ArgCheck[2].defaultstring = "";
		ArgCheck[2].javasupported = true;
		ArgCheck[2].jnisupported = true;
		ArgCheck[2].name = "ApplicationName";

		ArgCheck[1].type = String.class;
		ArgCheck[1].defaultstring = "";
		ArgCheck[1].javasupported = true;
		ArgCheck[1].jnisupported = true;
		ArgCheck[1].name = "ApplicationInstanceId";

		ArgCheck[4].type = Integer.class;
		ArgCheck[4].defaultjniint = 10;
		ArgCheck[4].defaultjavaint = 10;
		ArgCheck[4].minimumvalue = 0;
		ArgCheck[4].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[4].javasupported = true;
		ArgCheck[4].jnisupported = true;
		ArgCheck[4].name = "ConnectionTimeout";

		ArgCheck[5].type = Integer.class;
		ArgCheck[5].defaultjniint = 2;
		ArgCheck[5].defaultjavaint = 2;
		// Minimum and maximum are both 2, so the range admits only the default value.
		ArgCheck[5].minimumvalue = 2;
		ArgCheck[5].maximumvalue = 2;
		ArgCheck[5].javasupported = true;
		ArgCheck[5].jnisupported = true;
		ArgCheck[5].name = "NumIpcInBuf";

		ArgCheck[6].type = Integer.class;
		// The two paths get different defaults here, 3000 for JNI and 150 for Java, under the same
		// minimum of 2.
		ArgCheck[6].defaultjniint = 3000;
		ArgCheck[6].defaultjavaint = 150;
		ArgCheck[6].minimumvalue = 2;
		ArgCheck[6].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[6].javasupported = true;
		ArgCheck[6].jnisupported = true;
		ArgCheck[6].name = "NumIpcOutBuf";
		

        ArgCheck[7].type = Integer.class;
		ArgCheck[7].defaultjniint = 20;
		ArgCheck[7].defaultjavaint = 20;
		ArgCheck[7].minimumvalue = 3;
		ArgCheck[7].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[7].javasupported = true;
		ArgCheck[7].jnisupported = true;
		ArgCheck[7].name = "PingInterval";


		ArgCheck[8].type = Integer.class;
		ArgCheck[8].defaultjniint = 10;
		ArgCheck[8].defaultjavaint = 10;
		ArgCheck[8].minimumvalue = 0;
		ArgCheck[8].maximumvalue = Integer.MAX_VALUE;
		// Both support flags are false, so this option is marked usable on neither path.
		ArgCheck[8].javasupported = false;
		ArgCheck[8].jnisupported = false;
		ArgCheck[8].name = "UnconfirmedMsg";
		
		ArgCheck[9].type = Boolean.class;
		ArgCheck[9].defaultbool = true;
        ArgCheck[9].javasupported = true;
        ArgCheck[9].jnisupported = true;
		ArgCheck[9].name = "BandwidthEnhancement";

		ArgCheck[10].type = Integer.class;
		ArgCheck[10].defaultjniint = 0;
		ArgCheck[10].defaultjavaint = 0;
		ArgCheck[10].minimumvalue = 0;
		ArgCheck[10].maximumvalue = 36863;
		ArgCheck[10].javasupported = true;
		ArgCheck[10].jnisupported = true;
		ArgCheck[10].name = "IpcTraceFlags";

		ArgCheck[11].type = Integer.class;
		ArgCheck[11].defaultjavaint = 0;
		ArgCheck[11].defaultjniint = 0;
		ArgCheck[11].minimumvalue = 0;
		ArgCheck[11].maximumvalue = 0x000fffff;
		ArgCheck[11].javasupported = true;
		// From option 11 through option 16, only the Java path is marked as supported.
		ArgCheck[11].jnisupported = false;
		ArgCheck[11].name = "IpcExtTraceFlags";

		ArgCheck[12].type = Integer.class;
		ArgCheck[12].defaultjniint = 3300;
		// The in and out buffer sizes default to 65535 on Java and 3300 on JNI, with a floor of
		// 1000.
		ArgCheck[12].defaultjavaint = 65535;
		ArgCheck[12].minimumvalue = 1000; 
		ArgCheck[12].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[12].javasupported = true;
		ArgCheck[12].jnisupported = false;
		ArgCheck[12].name = "IpcInBufSize";

		ArgCheck[13].type = Integer.class;
		ArgCheck[13].defaultjniint = 3300;
		ArgCheck[13].defaultjavaint = 65535;
		ArgCheck[13].minimumvalue = 1000;
		ArgCheck[13].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[13].javasupported = true;
		ArgCheck[13].jnisupported = false;
		ArgCheck[13].name = "IpcOutBufSize";

		ArgCheck[14].type = Integer.class;
		ArgCheck[14].defaultjniint = 0;
		ArgCheck[14].defaultjavaint = 0;
		ArgCheck[14].minimumvalue = 0;
		ArgCheck[14].maximumvalue = 3;
		ArgCheck[14].javasupported = true;
		ArgCheck[14].jnisupported = false;
		ArgCheck[14].name = "LatencyMeasure";

		ArgCheck[15].type = Integer.class;
		ArgCheck[15].defaultjniint = 0;
		ArgCheck[15].defaultjavaint = 0;
		ArgCheck[15].minimumvalue = 0;
		ArgCheck[15].maximumvalue = 1;
		ArgCheck[15].javasupported = true;
		ArgCheck[15].jnisupported = false;
		ArgCheck[15].name = "CompressionType";

		ArgCheck[16].type = Integer.class;
		ArgCheck[16].defaultjniint = 0;
		ArgCheck[16].defaultjavaint = 3300;
		// Minimum and maximum both equal 3300, which fixes the value at the Java default.
		ArgCheck[16].minimumvalue = 3300; 
		ArgCheck[16].maximumvalue = 3300;
		ArgCheck[16].javasupported = true;
		ArgCheck[16].jnisupported = false;
		ArgCheck[16].name = "MaxUserMsgSize";
	}
}
