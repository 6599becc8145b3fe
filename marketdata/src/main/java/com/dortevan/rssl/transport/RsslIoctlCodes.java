package com.dortevan.rssl.transport;

/**
 * Valid ioctl control codes to use with the ioctl option.
 * 
 */

public class RsslIoctlCodes {
	
	/**
	 * Value is 32 bit integer.
	 * Controls the maximum number of buffers a channel is allowed
	 * to obtain for sending data.
	 */
	static public final int MAX_NUM_BUFFERS = 0x1;
	
	/**
	 * Value is 32 bit integer.
	 * Controls the number of buffers guaranteed for a channel.
	 */
	static public final int NUM_GUARANTEED_BUFFERS = 0x2;
	
	/**
	* Value is 32 bit integer.
	* Controls how full the queue of output buffers needs to be
	* for channel to be considered in written state.
	*/
	static public final int HIGH_WATER_MARK = 0x3;
	
	/**
	 * The System receive buffer size.
	 */
    static public final int SYSTEM_READ_BUFFERS = 0x4;
    
	/**
	 * The System send buffer size.
	 */
    static public final int SYSTEM_WRITE_BUFFERS = 0x5;
    
    
    /** not used **/
    static public final int RESERVED = 0x6;
    
	/**
	 * Controls the priority flush order.
	 */
    static public final int PRIORITY_FLUSH_ORDER = 0x7;
    
    
    /** reserved **/
    static public final int SERVER_NUM_POOL_BUFFERS = 0x8;
    
    /** Controls how large buffers must be before attempting compression.
     */
    static public final int COMPRESSION_THRESHOLD = 0x9;
    
    /**
     * Specialized use only --can be used to dynamically reset the server's peak
     * buffer usage. This allows an application to determine a more sustained
     * value for the server's peak buffer usage. Value can be any number.
     */
    static public final int SERVER_PEAK_BUF_RESET = 0xA;
    
    /** not used -- see RsslChannelInfo componentInfo */
    static public final int COMPONENT_INFO = 0xD;

}
