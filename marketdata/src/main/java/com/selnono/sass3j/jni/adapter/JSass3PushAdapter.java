package com.selnono.sass3j.jni.adapter;

import com.selnono.sass3j.ConfigDb;
import com.selnono.sass3j.Logger;

/**
 * Sass3J push JNI adapter.
 * 
 */
public class JSass3PushAdapter
    extends JSass3Adapter
{
    /**
     *  The Logger used by this adapter.
     */
    protected Logger _logger;
    
    /** 
     * The ConfigDb used by this adapter.
     */
    protected ConfigDb _configDb;
    
    /**
     * The JSass3PushAdapterClient object to be notified at various events.
     */
    protected JSass3PushAdapterClient _client;
    
    /**
     * Constructor for JSass3PushAdapter. Initializes the logger and config database.
     * @param logger the Logger for this instance
     * @param configDb the ConfigDb for this instance
     * @param client the JSass3PushAdapterClient for this instance.
     */
    public JSass3PushAdapter( Logger logger, ConfigDb configDb , JSass3PushAdapterClient client )
    {
        // The native library is loaded and version-checked before the fields below are set. On
        // failure no instance is produced.
        super();
        _logger = logger;
        _configDb = configDb;
        _client = client;
    }

    /**
     * Log a message from the native Sass3J adapter.
     * 
     * @param prefix
     *          The prefix to be output along with the logged message.
     * @param level
     *          The log level for the message being logged.
     * @param msg
     *          The message to be logged.
     */
    public void log(String prefix, int level, String msg)
    {
        // Native log calls go to the Logger given at construction. A null logger makes this throw
        // NullPointerException.
        _logger.log(prefix, level, msg);
    }
    
    /**
     * Process raw deserialized messages from the native Sass3J adapter,
     * which then dispatches process messages.
     * 
     * @param buf
     *          The buffer containing the raw response messages.
     * @param rmcnt
     *          The number of raw response messages in the buffer.
     */
    public void processRawMessages(byte[] buf, int rmcnt)
    {
        // One deserializer is shared by all messages in the buffer. init points it at the new
        // buffer before the first message is read.
        _bad.init(buf);
        
        // A count of zero or less makes no client calls. The loop never moves _bad itself, so each
        // processMessage call starts wherever the previous call left _bad.
        while( rmcnt > 0 )
        {
            _client.processMessage(_bad);
            rmcnt--;
        }
    }
    
    /** 
     * Return an error indicator.
     * 
     * @return True if an error occured. 
     */
    public boolean error()
    {
        // The error state and every lookup below come from the ConfigDb passed in, so answers
        // always match that object.
        return _configDb.error();
    }
    
    /**
     * Return error text for this adapter. 
     * @return The error text.
     */
    public String errorText()
    {
        return _configDb.errorText();
    }
    
    /**
     * Get a string from the config database.
     * @param section The section name in the config database.
     * @param entry   The entry.
     * @param default1 The default value.
     * @return The string value.
     */
    public String stringVal( String section,
                             String entry,
                             String default1 )
    {
        return _configDb.stringVal(section, entry, default1);
    }
    
    /**
     * Get an int from the config database.
     * @param section The section name in the config database.
     * @param entry   The entry.
     * @param default1 The default value.
     * @return The int value.
     */
    public int intVal( String section,
                       String entry,
                       String default1 )
    {
        // The default is passed as a String even for int and boolean lookups. Converting it is
        // left to the ConfigDb.
        return _configDb.intVal(section, entry, default1);
    }
    
    /**
     * Get a boolean from the config database.
     * @param section The section name in the config database.
     * @param entry   The entry.
     * @param default1 The default value.
     * @return The boolean value.
     */
    public boolean boolVal( String section,
                            String entry,
                            String default1 )
    {
        return _configDb.boolVal(section, entry, default1);
    }
}
