/*
 * Sink for trace text, with print overloads for parts of a line and trace for whole lines.
 */
package com.selnono.rfa.internal.connection.rssltrace;

public interface TracePrinter
{
    public void trace(int i);
    public void trace(String s);
    
    public void print(String s);
    public void print(double d);
    public void print(long i);
    public void print(char i);
}
