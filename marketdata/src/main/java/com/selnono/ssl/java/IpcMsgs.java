package com.selnono.ssl.java;

/**
 * Names of the SSL protocol versions negotiated at mount.
 */
final class IpcMsgs
{
	private IpcMsgs()
	{
	}

	/**
	 * 4 is PT1, 5 PT4 and 6 PT1BE; the mount version is the protocol version less 3.
	 */
	static String protocolVersionString(byte protocolVersion)
	{
		switch (protocolVersion)
		{
		case 4:
			return "4 (PT1)";
		case 5:
			return "5 (PT4)";
		case 6:
			return "6 (PT1BE)";
		default:
			return Byte.toString(protocolVersion) + " (unknown)";
		}
	}
}
