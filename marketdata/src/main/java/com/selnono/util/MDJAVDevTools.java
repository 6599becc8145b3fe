package com.selnono.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Static debugging helpers. All state here is static and shared across threads without locking.
 */
public class MDJAVDevTools {
   
	public static final byte CONSOLE_OUT = 1;
	public static final byte FILE_OUT = 2;
	public static final int MAX_TRACE_FOR_FILE = 2000;
	public static final int MAX_FLUSH = 5;
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd-HH-mm-ss";
	
	/*
	 *  Tools to assist development/testing.
	 */
	//use a hash of arraylist for a quick lookup
	static HashMap<String, ArrayList<Object>> _classList = new HashMap<String, ArrayList<Object>>(10);
	//keep references to quickly lookup classnames for printTrace
	static HashMap<String, String> _quckiclassList = new HashMap<String, String>(10);
	static boolean _bTrace2file=false;
	
	/**
	 * This function will take a reference to any object type and use JAVA reflection to retrieve
	 * all it's named fields so the values can be printed to stdout
	 * 
	 * @param {@link Object} obj An object whose fields are printed
	 */
	public static void printFields(Object obj)
	{
	    // Lists only fields declared by the runtime class itself, not inherited ones. A field
	    // whose read fails is printed as null after its stack trace.
	    System.out.printf("*** Begin Class Dump: %s%n%n",
	    		obj.getClass().toString());
		
		Field[] fields = obj.getClass().getDeclaredFields();
	    for (Field f : fields)
	    {
		   // setAccessible sits outside the try, so if it is refused the exception ends the whole
		   // dump.
		   f.setAccessible(true);
	       String name = f.getName();

	       Object value = null;
	       try
	       {
	          value = f.get(obj);
	       } 
     	   catch (IllegalArgumentException ex)
     	   {
     		   ex.printStackTrace();
     	   }
     	   catch (IllegalAccessException ex)
     	   {
     		   ex.printStackTrace();
     	   }
	       
	       System.out.printf("\t%s = %s%n", name, value);       
	    }//for f
	    
	    System.out.printf("%n*** End Class Dump: %s%n", obj.getClass().toString());
	}//printFields
	
	/**
	 * Takes a given class and reference and retrieves the index in the class , returns
	 * the name of the enumeration associated with the index.
	 * 
	 * @param {@link String} className A string representation of the class we want 
	 *        to retrieve the field name reference from, to obtain its hashcode
	 * @param {@link Integer} index The value we are looking for in the hash table
	 * @return {@link String} The value associated with the given input reference
	 */
	public static String getString(String className, int index)
	{
		// Each list holds pairs: a field value's hash code, then its "Class::field" name, as built
		// by initalizeClass.
		ArrayList<Object> values = _classList.get(className);
		
		// Lookup requires an earlier initalizeClass call for the same name; otherwise this throws.
		if (values == null) 
		{
			String errStr = String.format("Class %s not initialized!%n", className);
			System.err.printf(errStr);
			throw new RuntimeException(errStr);
		}
		
		int i = 0;
		int count = values.size();
		
		while (i < count)
		{
			// The int autoboxes to an Integer, and an Integer constant's hash code is its own
			// value, so int constants match directly, e.g. "Foo::BAR( 3 )". The first matching
			// pair wins when constants share a value.
			if (values.get(i).equals(index))
			{
				return String.format("%s( %d )", (String)values.get(i+1), index);
			}
			i+=2;
		}
		
		//retrieve the call stack and get the callee method
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		// Index 0 is getStackTrace, 1 is this method and 2 is its caller, on the usual JVM stack
		// layout.
		final StackTraceElement stackTraceElement = stackTraceElements[2];
		String funcClass = stackTraceElement.getClassName();
		String smplFuncClass = _quckiclassList.get(funcClass);
		
		//this saves overhead of split operation below for every error message
		if (smplFuncClass == null)
		{
			String[] temp = funcClass.split("\\.");
			smplFuncClass = temp[temp.length - 1];
			_quckiclassList.put(funcClass, smplFuncClass);
		}
		//get method and line number
		String funcMethod = stackTraceElement.getMethodName();
		int stacklineNumber = stackTraceElement.getLineNumber();
		
		// Prints to stdout on every miss, in addition to the stderr message below.
		MDJAVDevTools.dumpline("stacklineNumber is " + stacklineNumber);
		
		String errorMsg = String.format("%s::%s()-Line %d, Class "
							+ "%s does not contain Input %d%n",
							smplFuncClass, funcMethod, stacklineNumber, className, index);
		System.err.printf(errorMsg);
		
		// An unknown value returns this text instead of throwing, unlike an uninitialized class.
		return "Not found!";
	}
	
	
	public static void printMyMethodName()
	{
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		final StackTraceElement stackTraceElement = stackTraceElements[2];
		String funcClass = stackTraceElement.getClassName();
		String funcMethod = stackTraceElement.getMethodName();
		
		System.out.printf("-> Method Name: %s::%s(...)%n",funcClass, funcMethod);
	}
	
	public static void printTrace(String extra)
	{
		//retrieve the call stack and get the callee method
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		final StackTraceElement stackTraceElement = stackTraceElements[2];
		String funcClass = stackTraceElement.getClassName();
		String smplFuncClass = _quckiclassList.get(funcClass);
		
		//this saves overhead of split operation below for every error message
		if (smplFuncClass == null)
		{
			String[] temp = funcClass.split("\\.");
			smplFuncClass = temp[temp.length - 1];
			_quckiclassList.put(funcClass, smplFuncClass);
		}
		//get method and line number
		String funcMethod = stackTraceElement.getMethodName();
		// Goes through Tracer.log, so nothing appears until setupTracer enables console or file
		// output. printTrace() without arguments always writes to stderr.
		String msg = String.format("-># %s::%s(...); State:- %s%n",smplFuncClass, funcMethod,extra);
		Tracer.log(msg);
	}
	/**
	 * This functions just prints the method name of the scope in which it is called.
	 */
	public static void printTrace()
	{
		//retrieve the call stack and get the callee method
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		final StackTraceElement stackTraceElement = stackTraceElements[2];
		String funcClass = stackTraceElement.getClassName();
		String smplFuncClass = _quckiclassList.get(funcClass);
		
		//this saves overhead of split operation below for every error message
		if (smplFuncClass == null)
		{
			String[] temp = funcClass.split("\\.");
			smplFuncClass = temp[temp.length - 1];
			_quckiclassList.put(funcClass, smplFuncClass);
		}
		//get method and line number
		String funcMethod = stackTraceElement.getMethodName();
		System.err.printf("-># %s::%s(...); %n",smplFuncClass, funcMethod);
	}
	
	/**
	 * Builds an entry to be used to lookup 
	 * 
	 * @param {@link String} className A String representation of the class name so values in the class can
	 * be added to the look up table along with the string value of the member variable to printed
	 * instead of an interger reference.
	 */
	public static void initalizeClass(String className)
	{
		// The list is built once per class name; later calls reuse it but still print it.
		ArrayList<Object> values = _classList.get(className);
		
		 
		if (values == null)
		{
			// Retrieve the fields from a specified class
			Class<?> cons = null;
			
			 try {
			      cons = Class.forName(className);
			    } catch (ClassNotFoundException cnfe) {
			     cnfe.printStackTrace();
			    }
			
			String[] temp = className.split("\\.");
			String smplFuncClass = temp[temp.length - 1];
			
			values = new ArrayList<Object>(10);
			Field[] fields = cons.getDeclaredFields();
			
		    for (Field f : fields)
		    {
			   Object value = null;
			   //record each field's value hash and its qualified name
			   try
			   {
				   // f.get ignores its target for static fields, so static constants are recorded.
				   // Instance or inaccessible fields throw, are logged and skipped. Both adds sit
				   // in one try, so the list stays in value-name pairs.
				   values.add(f.get(cons).hashCode());
				   values.add(new String(smplFuncClass+"::"+f.getName()));
			   }
		   	   catch (IllegalArgumentException ex)
		   	   {
		   		   ex.printStackTrace();
		   	   }
		   	   catch (IllegalAccessException ex)
		   	   {
		   		   ex.printStackTrace();
		   	   }
		    }

		    //add reference to look-up table
		    _classList.put(className, values);
		}
		
		int loop = 0;
		while (loop <values.size())
		{
			System.out.printf("%s == %s%n",values.get(loop), values.get(loop+1));
			loop+=2;
		}
	}//initalizeClass
	
	/**
	 * Internal class used for trace debugging to a file
	 */
	static class Tracer {
	    
	    static String _logdir;
	    static BufferedWriter _outFile;
	    static int _fileTraceCount=0;
	    static int _fileCount=1;
	    static int _pendingFlushCount=0;
	    
	    static boolean bLog2File = false;
	    static boolean bLog2Console =false;
	    
	    
	    /**
	     * Flags only switch outputs on; a later call never turns them off. Each call with FILE_OUT
	     * makes a fresh log directory.
	     */
	    static void initailize(String fileName, int customerId, int flags){
	        
	    	//check is a flag is set and set it 
	    	if ((flags & MDJAVDevTools.CONSOLE_OUT) != 0)
	    		bLog2Console = true;
	    	if ((flags & MDJAVDevTools.FILE_OUT)!= 0)
	    		bLog2File = true;
	    	
	    	//nothing more to set up unless logging to a file
	    	if (bLog2File == false)
	    		return;
	    	
	    	//create a directory
	    	File F= new File(".");
	    	String cpath=null;
	    	try
	    	{
	    		cpath=F.getCanonicalPath();
	    	}
	    	catch(Exception e){
	    		System.out.println("Exception is ="+e.getMessage());
	    	}

	        // The name is "log-<fileName>-" plus now(), at one-second resolution, so two setups in
	        // the same second share a directory. mkdir returns false, unchecked, if it already
	        // exists.
	        _logdir = String.format("%s/log-%s-%s", cpath, fileName, MDJAVDevTools.now());

	    	new File(_logdir).mkdir();
	        
	    	//now create a dump file to log in etc.
	        createDumpFile();
	        
	    }
	    
	    public static void createDumpFile(){
	        // %08d pads the counter, e.g. file 1 is log_00000001.txt. The counter advances even
	        // when opening the file fails, and a failed open turns file output off.
	        String fileName = String.format("%s/log_%08d.txt", _logdir,_fileCount);
	        ++_fileCount;
	        
	        FileWriter fstream;
	        try {
	            fstream = new FileWriter(fileName);
	            _outFile = new BufferedWriter(fstream);
	            
	        } 
	        catch (IOException e) {
	            e.printStackTrace();
	            bLog2File = false;
	        }

	    }
	    
	    public static void closeFile(BufferedWriter outFile){
	    	
	        try {
				outFile.close();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
	
	    }

	    public static void log(String message)
	    {
	    	if (bLog2Console)
	    		System.err.printf("%s", message);
	    	
	    	if (bLog2File)
	    	{
	    		// The check runs before the write, so each file holds MAX_TRACE_FOR_FILE + 1
	    		// messages, 2001 with the current value.
	    		if (_fileTraceCount > MAX_TRACE_FOR_FILE)
		        {
		        	_fileTraceCount = 0;
		        	closeFile(_outFile);
		        	createDumpFile();
		        }
		        try {
		        	
			        _outFile.write(message);
			        ++_fileTraceCount;
			        ++_pendingFlushCount;
			        
			        // Flushes on every sixth message, so up to five written messages can sit in
			        // the buffer.
			        if (_pendingFlushCount > MAX_FLUSH)
			        {
			        	_outFile.flush();
			        	_pendingFlushCount=0;
			        }
				} catch (IOException ex) {
					ex.printStackTrace();
				}//if
	    	}//if
	    }//log
	}//Tracer
	
	
	/**
	 * This function call must be called in order to setup the tracer mechanism. Another method
	 * "log" will be used to log data the standard out. To enable file output you must
	 * pass the declared  MDJAVDevTools.FILE_OUT flag in the bitmask into the "flags"
	 * 
	 * @param {@link String} dirName A directory name to write log files into, if necessary
	 * @param {@link Integer} customerId Allows for creating customer specific logs
	 * 		   NOTE: Not Implemented yet!
	 * @param {@link Integer} flags where needed (bitmask), e.g. log to file or just console?
	 */
	public static void setupTracer(String dirName, int customerId, int flags)
	{
	    Tracer.initailize(dirName, customerId, flags);
	}
	
	public static String now() {
	    
	    Calendar cal = Calendar.getInstance();
	    // A new SimpleDateFormat is built per call, since instances are not safe to share across
	    // threads.
	    SimpleDateFormat sdf = new SimpleDateFormat(MDJAVDevTools.DATE_FORMAT_NOW);

	    return sdf.format(cal.getTime());
	}	
	
	/**
	 * Output String to console/Std.Out added return character
	 * 
	 * @param message a String to be printed out
	 */
	public static void dumpline(String message)
	{
		System.out.println(message);
	}
	
	/**
	 * This function will display a byte array in hex to std.out. Right hand side 
	 * will be displayed in ASCII with 16 bytes per line displayed to output.
	 * 
	 * @param message
	 * @param length
	 */
	public static void dumpByteArray(byte[] message, int length)
	{
		String dump = HexDump.hexDump(message, length);
		System.out.println(dump);
	}
	
	
	public static void dumpBufferStats(String bufferName, int length, int position)
	{
		System.out.println(String.format("%s.length = %d;" 
				+ " %s.position = %d;", bufferName, length, bufferName, position));
	}
	
	/*
	 * Prints up to the first 15 frames of the current thread's stack trace to
	 * stderr, one "file-line-method()-class" line per frame.
	 */
	public static void printContentsOfStackTrace()
	{
		// The first two frames are getStackTrace and this method itself, and both count toward the
		// 15.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		int maxLines =  15; //max depth of stack
		int minLines =  1;  //min depth of stack
		int nLength = stackTraceElements.length;
		int count=0;
		
		if (nLength <= maxLines)
			maxLines=nLength;
		
		for (StackTraceElement st : stackTraceElements)
		{
			System.err.print(st.getFileName() + "-");
			System.err.print(st.getLineNumber() + "-");
			System.err.print(st.getMethodName() + "()-");
			System.err.print(st.getClassName()+"\n");
			
			++count;
			if (count == maxLines)
				break;
		}
		
		// The trailing blank line appears only when more than one frame was printed.
		if (maxLines > minLines) 
			System.err.println();
	}	
	
	/**
	 * This function will output an index followed by a value. If the value
	 * is an ASCII letter (A-Z or a-z) it is printed as a character, otherwise
	 * it is printed as a raw number.
	 * 
	 * @param count
	 * @param value
	 */
	public static void dumpArrayChar(int count, byte value)
	{
		char temp2 = (char) value;
		
		// The ranges are 'A'-'Z' and 'a'-'z'. A negative byte casts to a char far above them, so
		// it prints as a signed number, e.g. -1 gives "[0] = -1".
		if ((temp2 > '@' && temp2 < '[') || (temp2 > '`' && temp2 < '{'))
		{
			System.out.println(String.format("[%d] = %s",count, temp2));
		}
		else
		{
			System.out.println(String.format("[%d] = %d", count, value));
		}
	}
	
	/**
	 * Simple message dumps
	 * 
	 * @param message A message String to be printed
	 */
	public static void dumpMsg(String message)
	{
		System.out.format("# %s\n", message);
	}
	
	/**
	 * Simple message dumps
	 * 
	 * @param value An Integer value to be printed
	 */
	public static void dumpMsg(int value)
	{
		System.out.format("# %d\n", value);
	}
	
	/**
	 * Simple message dumps
	 * 
	 * @param message A message to be printed
	 * @param value The reference value to be printed
	 */
	public static void dumpMsg(String message, String value)
	{
		System.out.format("# %s = %s\n", message, value);
	}
	
	/**
	 * Simple message dumps
	 * 
	 * @param message A message to be printed
	 * @param value An Integer value to be printed
	 */
	public static void dumpMsg(String message, int value)
	{
		System.out.format("# %s = %d\n", message, value);
	}
	
	/**
	 * Simple message dumps
	 * 
	 * @param message A message to be printed
	 * @param value A Long value to be printed
	 */
	public static void dumpMsg(String message, long value)
	{
		System.out.format("# %s = %d\n", message, value);
	}
	
	/**
	 * Simple method for printing out method headings in unit test
	 * 
	 * @param message A message to be printed
	 */
	public static void dumpHeader(String message)
	{
		System.out.format("# %s\n", message);
		System.out.println("=========================");
	}
	
	
	/**
	 * Simple method for printing a currently executing block of code
	 * 
	 * @param className The class name to be printed
	 * @param methodName The method name to be printed
	 */
	public static void dumpLocation(String className, String methodName)
	{
		System.out.format("-----> %s::%s()\n", className, methodName);
	}
}//DevTools
