package com.selnono.rfa.internal.connection.rssltrace;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The PrintStream has no autoflush; in RSSLTrace it writes straight into a byte array stream.
 */
class StreamTracePrinter implements TracePrinter 
{
	PrintStream _ps;
	
	public StreamTracePrinter(OutputStream os)
	{
		_ps = new PrintStream(os);
	}
	
    public void print(String s) { 
        _ps.print(s);
    }
    public void print(long i) { 
        _ps.print(i);
    }
    public void print(char i) { 
        _ps.print(i);
    }
    /**
     * Like the other print overloads, this one does not end the line.
     */
    public void print(double d)
    { 
        _ps.print(d);
    }
    public void trace(int i) {
        _ps.println(i); // trace() should have "newline" by default
    }
    public void trace(String s) {
        _ps.println(s); // trace() should have "newline" by default
    }
}
