/*
 * Writes an XML trace of message traffic through a TracePrinter: start opens the xmlReplayData
 * root and complete closes it, so every element must be emitted between those two calls. Callers
 * open an element with a processStartOf... method, then add attributes with the processProperty*
 * methods, each printing ` key="value"`. They end it with a processEndOf... method, which writes
 * either "/>" or a full closing line. The _indent field, changed in steps of 2 by increaseIndent
 * and decreaseIndent, sets the leading spaces that xmlDumpIndent writes before each new line.
 */
package com.selnono.rfa.internal.connection.rssltrace;

import java.util.Calendar;

public class XMLEmitter implements OMMTracerClient
{
    private static final String QUOTES_STRING = "\"";
    private static final String SPACE_STR = " ";
    private static final int MAX_SPACES = 20;
    /**
     * Entry i holds exactly i spaces, so indents from 0 to 19 print as one cached string.
     */
    private static final String[] _spacesStr;

    /**
     * Builds each entry by appending one space to the previous one, starting from the empty string
     * at index 0.
     */
    static
    {
        _spacesStr = new String[MAX_SPACES];
        _spacesStr[0] = "";
        for (int i = 1; i < MAX_SPACES; i++)
            _spacesStr[i] = _spacesStr[i - 1] + SPACE_STR;
    }

    protected TracePrinter _xmlPrinter = null;
    /**
     * Current indent in spaces; starts at 0 and stays even because it only moves by 2.
     */
    protected int _indent;

    public XMLEmitter(TracePrinter xmlPrinter)
    {
        _xmlPrinter = xmlPrinter;
    }

    /**
     * Writes the XML declaration and opens the root element; complete must be called later to
     * close it.
     */
    public void start()
    {
        _xmlPrinter.print("<?xml version='1.0' encoding=\"utf-8\" ?>\n");
        _xmlPrinter.print("<xmlReplayData>\n\n");
    }
    
    public void complete()
    {
        _xmlPrinter.print("\n");
        _xmlPrinter.print("</xmlReplayData>\n");
    }
    
    /**
     * The check stops the indent at 0, so an extra decrease after reaching 0 leaves it at 0.
     */
    public void decreaseIndent()
    {
        if (_indent > 0)
            _indent -= 2;
    }
    
    public void increaseIndent()
    {
        _indent += 2;
    }
    
    public void processEndOfDataBody()
    {
        xmlDumpIndent();
        _xmlPrinter.print("</dataBody>\n");      
    }
    
    public void processEndOfDataformat(String series)
    {
        xmlDumpIndent();
        _xmlPrinter.print(series);
        _xmlPrinter.print("\n");      
    }
    
    /**
     * Closes a start tag left open by processStartOfEntry as an empty element, with no indent
     * because it ends the current line.
     */
    public void processEndOfEntry()
    {
        _xmlPrinter.print("/>\n");      
    }
    
    /**
     * Prints a caller-built closing line at the current indent; this overload writes no markup of
     * its own.
     */
    public void processEndOfEntry(String value)
    {
        xmlDumpIndent();
        _xmlPrinter.print(value);
        _xmlPrinter.print("\n");              
    }
    
    /**
     * Ends an open start tag with ">" so child elements can follow on later lines.
     */
    public void processEndOfHeader()
    {
        _xmlPrinter.print(">\n");      
    }
    
    public void processEndOfKeyData()
    {
        _xmlPrinter.print("/>\n");              
    }
    
    public void processEndOfKeyData(String value)
    {
        xmlDumpIndent();
        _xmlPrinter.print(value + "\n");           
    }
    
    public void processEndOfMessage()
    {
        _xmlPrinter.print("/>\n");
    }
    
    /**
     * Wraps the name in a closing tag, e.g. "refreshMsg" prints "</refreshMsg>" after the indent.
     */
    public void processEndOfMessage(String value)
    {
        xmlDumpIndent();
        _xmlPrinter.print("</" + value + ">\n");      
    }
    
    /**
     * No newline is added, so the caller must supply one if the next output starts a new line.
     */
    public void processError(String value)
    {
        xmlDumpIndent();
        _xmlPrinter.print(value);      
    }
    
    public void processKeyData()
    {
        xmlDumpIndent();
        _xmlPrinter.print("<key");
    }
    
    /**
     * Printed as-is with no indent or newline, so it joins whatever is on the current line.
     */
    public void processMessageExtendedHeader(String value)
    {
        _xmlPrinter.print(value);      
    }
    
    /**
     * Prints each byte cast to a char, one character per byte, between the quote opened by
     * xmlDumpTag and the closing quote.
     */
    public void processPropertyPermission(String key, int value, byte[] data)
    {
        xmlDumpTag(key);
        if (data.length == 0) {
            _xmlPrinter.print("");
            _xmlPrinter.print(QUOTES_STRING);
           
        } else {
            for (int i = 0; i < data.length; i++) {
                char c = (char)data[i]; 
                _xmlPrinter.print(c);
            }
            _xmlPrinter.print(QUOTES_STRING);
        }      
    }
    
    public void processPropertyLong(String key, int value, long data)
    {
        xmlDumpTag(key);
        _xmlPrinter.print(data);
        _xmlPrinter.print(QUOTES_STRING);        
    }
    
    public void processPropertyDouble(String key, int value, double data)
    {
        xmlDumpTag(key);
        _xmlPrinter.print(data);
        _xmlPrinter.print(QUOTES_STRING);        
    }
    
    public void processPropertyString(String key, int value, String data)
    {
        xmlDumpTag(key);
        _xmlPrinter.print(data);
        _xmlPrinter.print(QUOTES_STRING);        
    }
    
    public void processPropertyStringAndLong(String name,
                                             int value, 
                                             String foundWhich, 
                                             long seq) 
    {
        // Only foundWhich is written as the attribute value.
        processPropertyString(name, value, foundWhich);
    }

    public void processPropertyStringAndReal(String name,
                                             int value, 
                                             String foundWhich, 
                                             long mantissa, 
                                             byte exponent) 
    {
        processPropertyString(name, value, foundWhich);
    }

    public void processPropertyStringAndCalendar(String name,
                                                 int value, 
                                                 String foundWhich, 
                                                 Calendar utcTstamp_)
    {
        processPropertyString(name, value, foundWhich); 
    }
    
    public void processStartOfDataBody()
    {
        xmlDumpIndent();
        _xmlPrinter.print("<dataBody>\n");              
    }

    /**
     * With indent true the start tag is closed at once; with false it stays open so properties can
     * follow and a later end call closes it.
     */
    public void processStartOfDataformat(String value, boolean indent, int series)
    {
        xmlDumpIndent();
        _xmlPrinter.print("<");
        _xmlPrinter.print(value);
        if (indent)
            _xmlPrinter.print(">\n");      
    }

    public void processStartOfEntry(String value, int series)
    {
        xmlDumpIndent();
        _xmlPrinter.print("<");
        _xmlPrinter.print(value);
    }

    /**
     * Example: at indent 2 with msgModel 6, major 14 and minor 1, this prints `  <refreshMsg
     * rwfMajorVer="14" rwfMinorVer="1"` and leaves the tag open for more header properties.
     */
    public void processStartOfMessage(int msgModel, int rwfMj, int rwfMn)
    {
        String msgClass  = XMLRwfString.msgTypeToXmlString(msgModel);
        xmlDumpIndent();
        _xmlPrinter.print("<" + msgClass);
        processPropertyString("rwfMajorVer", rwfMj, String.valueOf(rwfMj));
        processPropertyString("rwfMinorVer", rwfMn, String.valueOf(rwfMn));
    }
    
    public void trace(int val)
    {
        _xmlPrinter.trace(val);
    }
    
    public void trace(String msg)
    {
        _xmlPrinter.trace(msg);
    }
    
    /**
     * Below 20 the cached string is used, and a negative indent prints nothing. At 20 or more it
     * prints the 19-space entry plus one space per extra column, e.g. _indent 24 prints 19 + 5 =
     * 24 spaces.
     */
    private void xmlDumpIndent()
    {
        if (_indent >= 0 && _indent < MAX_SPACES) {
            String spaces = _spacesStr[_indent];
            _xmlPrinter.print(spaces);
        } else if (_indent < 0) { 
            _xmlPrinter.print("");
        } else {
           _xmlPrinter.print(_spacesStr[MAX_SPACES - 1]);
           int n = _indent - (MAX_SPACES - 1);
           for (int i = 0; i < n; i++) {
               _xmlPrinter.print(SPACE_STR); 
           }
        }
    }
    
    /**
     * Opens an attribute value: either a space, the key and "=", or, when key is the same ""
     * reference, the current indent; both paths end with the opening quote that each
     * processProperty* method closes.
     */
    private void xmlDumpTag(String key)
    {
        if (key != "") {
            _xmlPrinter.print(SPACE_STR);
            _xmlPrinter.print(key);
            _xmlPrinter.print("=");
        } else
            xmlDumpIndent(); 
        _xmlPrinter.print(QUOTES_STRING);  
    }

    /**
     * Header properties go through the same attribute writers as any other property.
     */
    public void processMessageHeaderProperty(String key, int value, String data, long longData)
    {
        processPropertyStringAndLong(key, value, data, longData);
    }
    
    public void processMessageHeaderProperty(String key, int value, long data)
    {
        processPropertyLong(key, value, data);
    }

    public void processMessageHeaderProperty(String key, int value, String data)
    {
        processPropertyString(key, value, data);
    }
}
