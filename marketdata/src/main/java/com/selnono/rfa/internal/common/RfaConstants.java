/*
 * Holds shared version numbers, a default product version text, a startup pool size and
 * configuration variable names as fields. The private constructor keeps other code from creating
 * instances.
 */
package com.selnono.rfa.internal.common;

public class RfaConstants {

	public static String ALLOW_MULTIPLE_CONN_VERSION = "AllowMultiVer";
	public static String NOT_ALLOW_MULTIPLE_CONN_VERSION = "NotAllowMultiVer";

    public static byte DEFAULT_MAJOR_VERSION = 14;
    public static byte DEFAULT_MINOR_VERSION = 1;
    /**
     * These two are final instance fields rather than static ones, so they can be reached only
     * through an instance.
     */
    public final byte MAJOR_VERSION_1 = 14;
    public final byte MINOR_VERSION_1 = 1;
    public static byte MAJOR_VERSION_2 = 20;
    public static byte MINOR_VERSION_2 = 0; 

    public static String DEFAULT_SESSION_CORE_VERSION = "RFAJava product version is unavailable until Session package is loaded";
    
    public static int PROVIDER_STARTUP_SUBMIT_POOL_SIZE = 5120;
        
    public static final String SEQUENCE_RETRY_INTERVAL = "SequenceRetryInterval";
    public static final String UPDATE_BUFFER_LIMIT = "UpdateBufferLimit";
    public static final String SEQUENCE_NUMBER_RECOVERY = "SequenceNumberRecovery";
    
	private RfaConstants() {
	}
}
