/*
 * Command-line launcher for the mock server: reads optional port and imageCount pairs, configures
 * dump options, starts the server thread and polls until it reports ready.
 */
package com.selnono.rfa.internal.dev.CPMockServer;

import com.selnono.rfa.example.utility.ExampleUtil;
import com.selnono.rfa.internal.dev.common.AppDumpOptions;

public class MockMDHTest 
{    
	static AppDumpOptions _dumpoptions;
	
	/**
	 * Must run after main assigns _dumpoptions, or these calls hit a null reference.
	 */
	static void setDumpOptions()
	{
		_dumpoptions.dumpDirectory (AppDumpOptions.DUMP_ALL);
		_dumpoptions.dumpItemRefresh(5);
	}
	
    public static void main( String[] args ) 
    {
    	System.out.println("Mock ADH TestTool version 1.0.0");
    	
    	int portNumber = 14003;
    	int imageCount = 100;
    	String arg, value;
    	
    	// Arguments are read as name/value pairs; the i+1<args.length test drops a trailing
    	// unpaired name, and unrecognized names are skipped along with their values.
    	for (int i=0; i+1<args.length; i++)
		{
			arg = args[i];
			value = args[++i];
			
	    	if (arg.equalsIgnoreCase("port")) {
	    		portNumber = (int) ExampleUtil.convertStringToNumeric (value);
	    		System.out.println ("port = " + portNumber);
	    	}
	    	else if (arg.equalsIgnoreCase("imageCount")) {
	    		imageCount = (int) ExampleUtil.convertStringToNumeric (value);
	    		System.out.println ("imageCount = " + imageCount);
	    	}	    	    	
		}
    	
    	_dumpoptions = new AppDumpOptions();    	
    	setDumpOptions();
    	
    	RsslMockClientServer rsslServer = new RsslMockClientServer();
    	rsslServer.setPortNumber(portNumber);
    	rsslServer.setImageCount(imageCount);
    	rsslServer.setDumpOptions(_dumpoptions);
    	rsslServer.initServer();
    	
    	// Each isReday call can wait up to three seconds before this extra one-second pause; main
    	// returns once READY is set while the server thread keeps running.
    	while (!rsslServer.isReday())
    	{    		
    		ExampleUtil.slowDown(1000);
    	}
    	    	
    }
}
