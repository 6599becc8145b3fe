package com.selnono.mainloop;

import com.selnono.ipc.Options;
import com.selnono.util.ServerInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The underlying TCP IP methods can vary depending on what's
 * available and the proper mainloop designed to implement all of
 * them is instantiated.
 */
public abstract class MainLoop implements Runnable {

	/**
	 * Layer name, assigned through setLayer() in the implementation.
	 */
	public String _layer;
	
	/**
	 * Maps each short name accepted by create() to an implementation class name. create() fails
	 * for any other name.
	 */
	private static Map<String, String> MainLoopClasses = new HashMap<String, String>();
	
	static {
	    
	    MainLoopClasses.put("Channel", "com.selnono.mainloop.channel.ChannelMainLoop");
	    MainLoopClasses.put("Socket", "com.selnono.mainloop.socket.SocketMainLoop");
	    
	}
	
	/**
	 * Trace flags are single bits, combined with | and tested with &. For example, TRACE_ML |
	 * TRACE_TIMER is 0x401 and turns on both.
	 */
	public static final int TRACE_ML = 0x1;
    public static final int TRACE_READ_BUFFER = 0x2;
    public static final int TRACE_WRITE_BUFFER = 0x4;
    public static final int TRACE_WRITE_BUFFER_QUEUE = 0x8;
    public static final int TRACE_BYTES = 0x10;
    public static final int TRACE_BUFFER_ALLOCATION = 0x20;
    public static final int TRACE_READ_FUNCTION = 0x40;
    public static final int TRACE_WRITE_FUNCTION = 0x80;
    public static final int TRACE_CONNECT = 0x100;
    public static final int TRACE_ML_OPTION = 0x200;
    public static final int TRACE_TIMER = 0x400;
    public static final int TRACE_ALL_TIMERS = 0x800;
    public static final int TRACE_MCAST = 0x1000;
    public static final int TRACE_MAX = 0x1CFF;

	

	public abstract void setLayer (String layer);

	
	/**
	 * Create a Session object.
	 * 
	 * @param host is name of server to which to connect.
	 * @param port is service port.
	 * @param tcpNoDelay set to true for minimum latency, false for some batching
	 * of small packets.
	 */
	public abstract Session createSession (String host, int port, boolean tcpNoDelay);
	
	public abstract Session createUPASession (Options opts);
	
	/**
	 * Create a ServerSession for listening.
	 * 
	 * @param host bound to this network interface.  Null if not important.
	 * @param port listen on this IP port.
	 * @param tcpNoDelay set to true for minimum latency, false for some batching
	 * of small packets.
	 */
	public abstract ServerSession createServerSession (String host, int port,
			boolean tcpNoDelay);
	
	
	/**
	 * Create a Tunneling Session object.
	 * 
	 * @param options are the connection options.
	 * @param info describes the server to which to connect.
	 */
	public abstract Session createTunnelingSession (Options options, ServerInfo info);

	
	/**
	 * Create a ServerSession for listening for Tunneling requests.
	 * 
	 * @param host bound to this network interface.  Null if not important.
	 * @param port listen on this IP port.
	 * @param tcpNoDelay set to true for minimum latency, false for some batching
	 * of small packets.
	 * @param options are the connection options.
	 */
	public abstract ServerSession createTunnelingServerSession (String host, int port,
			boolean tcpNoDelay, Options options);


	public abstract NotificationPipe createNotificationPipe(Dispatcher dispatcher);

	
	public abstract TimerCmd createTimerCmd(TimerClient client);

	/**
	 * Run the mainloop continuously, dispatching time and monitored event
	 * notifications when they occur.
	 */
	public abstract void run();
	
	public abstract void stop();
	
	public abstract void setTrace(int trace);
	
	public abstract void setLogger(Logger logger);

	public abstract int getTrace();

	/**
	 * Cause the run() method to wakeup and do a mainloop iteration.
	 */
	public abstract void wakeup();
	
	/**
	 * Tells if a tunneling session is possible and if true then session/serversession
	 * should be tunneling.
	 * 
	 * @return true if tunneling is needed.
	 */
	public abstract boolean getTunnelingPossible();
	
	/**
	 * Instantiates the mainloop implementation registered under the given name.
	 * 
	 * @param className can be "Channel" or "Socket"
	 * @return the mainloop implementation registered for that name.
	 */
	public static MainLoop create(String className) {
		
		Object ml = null;
		// An unregistered name yields null here. Class.forName then throws, so the call ends in
		// the Error below.
		String mlSpecificClass = MainLoopClasses.get(className);
		
		try {
			// Uses the public no-argument constructor. A constructor that throws, such as one
			// failing to open its selector, is also wrapped in the Error.
			return (MainLoop) Class.forName(mlSpecificClass).getConstructor((Class[])null)
				.newInstance((Object[])null);
		} catch (Exception e) {
			
			// Raised as an unchecked Error, so callers never receive null and need no
			// checked-exception handling.
			throw new Error(e);
		}
		
	}
	

}
