/*
 * Defines a fixed set of message keys, one public constant per message, and ties them all to a
 * single resource bundle that is loaded when the class is initialized. Each constant passes its
 * own field name as the key string. Because the constructor is private, these constants are the
 * only instances. getBundle gives every one of them the same shared bundle, so a key's localized
 * text is the bundle entry spelled like the constant.
 */
package com.selnono.ssl;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

/**
 * Provides message last status keys for JSSL.  
 * These keys should have a message associated
 * with them in the localized resource file supplied by getBundle.
 */
public class SSLMessageKey extends MsgKey
{
    /**
     * Private so that code outside this class cannot create new keys; the only instances are the
     * public static fields declared below.
     */
    private SSLMessageKey( String key )
    {
        // The key string goes to MsgKey as it is given. Every constant here passes its own field
        // name, so the matching resource entry must use that exact spelling.
        super(key);
    }

    /**
     * ResourceBundle resolves this base name against the class path, using the default locale.
     */
    static String         ResourceFile     = "com.selnono.ssl.SSLMessages";
    /**
     * Loaded once, during class initialization. Static fields initialize in textual order, so this
     * runs before any constant below is built. If no bundle with this base name can be found,
     * getBundle throws MissingResourceException and class initialization fails, so no key from
     * this class can be used.
     */
    static ResourceBundle Bundle           = ResourceBundle
                                                   .getBundle(ResourceFile);

    /**
     * A mount request has already been sent on this SSLSink 
     */
    public static final MsgKey SINK_MOUNT_ALREADY_CALLED = 
        new SSLMessageKey("SINK_MOUNT_ALREADY_CALLED");

    /**
     * The Mount Version was not supported 
     */    
    public static final MsgKey UNSUPPORTED_MOUNT_VER = 
        new SSLMessageKey("UNSUPPORTED_MOUNT_VER");    

    /**
     * The Mount opt is out of range 
     */        
    public static final MsgKey MOUNT_OPT_OUT_OF_RANGE = 
        new SSLMessageKey("MOUNT_OPT_OUT_OF_RANGE");

    /**
     * Invalid mount option type 
     */            
    public static final MsgKey INVALID_MOUNT_OPT_TYPE = 
        new SSLMessageKey("INVALID_MOUNT_OPT_TYPE");

    /**
     * Mount option not supported 
     */    
    public static final MsgKey MOUNT_OPT_NOT_SUPPORTED =
        new SSLMessageKey("MOUNT_OPT_NOT_SUPPORTED");

    /**
     * Missing a required mount option
     */   
     public static final MsgKey MISSING_REQ_MOUNT_OPT = 
        new SSLMessageKey("MISSING_REQ_MOUNT_OPT");

    /**
     * Keys from here on carry no doc comment. Each still repeats its field name exactly as the key
     * string; a mismatch between the two would point the key at a bundle entry that does not
     * exist.
     */
    public static final MsgKey APPL_KEY_OUT_OF_RANGE =
        new SSLMessageKey("APPL_KEY_OUT_OF_RANGE");

    public static final MsgKey INVALID_MOUNT_OPTION =
        new SSLMessageKey("INVALID_MOUNT_OPTION");
    
    /**
     * Every field is typed as MsgKey, so callers hold these keys through the base type even though
     * each object is an SSLMessageKey.
     */
    public static final MsgKey SSL_SEND_MESSAGE_FAILED =
        new SSLMessageKey("SSL_SEND_MESSAGE_FAILED");
    
    public static final MsgKey UNKNOWN_POSITION =
    	new SSLMessageKey("UNKNOWN_POSITION");
    
    public static final MsgKey SEND_WHEN_NOT_CONNECTED =
    	new SSLMessageKey("SEND_WHEN_NOT_CONNECTED");

    public static final MsgKey UNKNOWN_SERVICE_INFO_TYPE =
    	new SSLMessageKey("UNKNOWN_SERVICE_INFO_TYPE");

    public static final MsgKey EMPTY_INSERT =
    	new SSLMessageKey("EMPTY_INSERT");
    
    public static final MsgKey EMPTY_PARAM =
        new SSLMessageKey("EMPTY_PARAM");

    public static final MsgKey PARAM_TOO_LONG =
        new SSLMessageKey("PARAM_TOO_LONG");

    public static final MsgKey UNSUPPORTED_PUB_EVENT_TYPE =
        new SSLMessageKey("UNSUPPORTED_PUB_EVENT_TYPE");

    public static final MsgKey SERVICE_ID_ERROR =
    	new SSLMessageKey("SERVICE_ID_ERROR");

    public static final MsgKey INVALID_SUB_EVENT =
        new SSLMessageKey("INVALID_SUB_EVENT");

    public static final MsgKey INVALID_SUB_UNKNOWN_EVENT =
        new SSLMessageKey("INVALID_SUB_UNKNOWN_EVENT");

    public static final MsgKey INVALID_PUB_EVENT =
        new SSLMessageKey("INVALID_PUB_EVENT");

    public static final MsgKey INVALID_PUB_UNKNOWN_EVENT =
        new SSLMessageKey("INVALID_PUB_UNKNOWN_EVENT");
    
    public static final MsgKey ENCODING_ERROR =
    	new SSLMessageKey("ENCODING_ERROR");

    public static final MsgKey UNKNOWN_SERVICE_ID =
    	new SSLMessageKey("UNKNOWN_SERVICE_ID");

    public static final MsgKey LOAD_FIDDB_ERR =
    	new SSLMessageKey("LOAD_FIDDB_ERR");

    public static final MsgKey VERSION_MISMATCH =
    	new SSLMessageKey("VERSION_MISMATCH");

    public static final MsgKey PERM_DATA_NOT_SUPPORTED =
    	new SSLMessageKey("PERM_DATA_NOT_SUPPORTED");

    public static final MsgKey DICT_DOWNLOAD_NOT_SUPPORTED =
    	new SSLMessageKey("DICT_DOWNLOAD_NOT_SUPPORTED");

    public static final MsgKey NUMITEMS_TOO_BIG =
    	new SSLMessageKey("NUMITEMS_TOO_BIG");
    
    public static final MsgKey ALREADY_ACCEPTED =
    	new SSLMessageKey("ALREADY_ACCEPTED");
    
    public static final MsgKey INVALID_MESSAGE_LENGTH =
    	new SSLMessageKey("INVALID_MESSAGE_LENGTH");
    
    /**
     * Adding a key means declaring another field like these and adding an entry with the same name
     * to the resource file named by ResourceFile. Declaring only one of the two leaves the key
     * without text.
     */
    public static final MsgKey RECONNECT_FIRED =
    	new SSLMessageKey("RECONNECT_FIRED");
    public static final MsgKey TRANSPORT_DISCONNECTED_REASON =
    	new SSLMessageKey("TRANSPORT_DISCONNECTED_REASON");
    public static final MsgKey SENDING_SINKMOUNT =
        new SSLMessageKey("SENDING_SINKMOUNT");
    public static final MsgKey TRANSPORT_CONNECTED =
        new SSLMessageKey("TRANSPORT_CONNECTED");

    public static final MsgKey CANNOT_LOAD_JSSL_JNI_LIBRARY =
        new SSLMessageKey("CANNOT_LOAD_JSSL_JNI_LIBRARY");
    public static final MsgKey JNI_DOES_NOT_SUPPORT_TRANSCLIENT =
        new SSLMessageKey("JNI_DOES_NOT_SUPPORT_TRANSCLIENT");
    public static final MsgKey WILL_TRY_TO_RECONNECT =
        new SSLMessageKey("WILL_TRY_TO_RECONNECT");
   
    public static final MsgKey RECEIVED_MOUNT_ACK =
        new SSLMessageKey("RECEIVED_MOUNT_ACK");
    public static final MsgKey RECEIVED_MOUNT_NAK =
        new SSLMessageKey("RECEIVED_MOUNT_NAK");
    public static final MsgKey RECEIVED_PT1BE_MOUNT_ACK =
        new SSLMessageKey("RECEIVED_PT1BE_MOUNT_ACK");
    public static final MsgKey MOUNT_RESPONSE_VERSION =
        new SSLMessageKey("MOUNT_RESPONSE_VERSION");
    public static final MsgKey AUTOMOUNTING_VERSION =
        new SSLMessageKey("AUTOMOUNTING_VERSION");
    public static final MsgKey ENCODING_SINKMOUNT =
        new SSLMessageKey("ENCODING_SINKMOUNT");
    public static final MsgKey PARSING_MOUNT_RESPONSE =
        new SSLMessageKey("PARSING_MOUNT_RESPONSE");

    public static final MsgKey JAVASAPISUBSCRIBER_SINKMOUNT =
        new SSLMessageKey("JAVASAPISUBSCRIBER_SINKMOUNT");
    
    public static final MsgKey PING_TIMER_INTERVAL =
        new SSLMessageKey("PING_TIMER_INTERVAL");
    public static final MsgKey SEND_PING_REQ =
        new SSLMessageKey("SEND_PING_REQ");
    public static final MsgKey RECEIVED_PING =
        new SSLMessageKey("RECEIVED_PING");
    public static final MsgKey RECEIVED_MOUNT_REQ =
        new SSLMessageKey("RECEIVED_MOUNT_REQ");
    public static final MsgKey DISPATCH_FOUND_MESSAGE =
        new SSLMessageKey("DISPATCH_FOUND_MESSAGE");
    public static final MsgKey DISPATCH_NO_MESSAGES =
        new SSLMessageKey("DISPATCH_NO_MESSAGES");
    public static final MsgKey DISPATCH_WAIT =
        new SSLMessageKey("DISPATCH_WAIT");
    public static final MsgKey NOT_CONNECTED_TRACE_REASON =
        new SSLMessageKey("NOT_CONNECTED_TRACE_REASON");
    public static final MsgKey MAX_RETRY_CONNECT_LIMIT =
        new SSLMessageKey("MAX_RETRY_CONNECT_LIMIT");
    public static final MsgKey NOT_CONNECTED_REASON =
        new SSLMessageKey("NOT_CONNECTED_REASON");
    public static final MsgKey SESSION_REJECTED_REASON =
        new SSLMessageKey("SESSION_REJECTED_REASON");
    public static final MsgKey EXCEPTION_PARSING_MESSAGE_REASON =
        new SSLMessageKey("EXCEPTION_PARSING_MESSAGE_REASON");
    public static final MsgKey SESSION_DISMOUNT_REASON =
        new SSLMessageKey("SESSION_DISMOUNT_REASON");

    /**
     * These keys share one prefix but are separate objects built from different strings, each
     * needing its own entry in the resource file.
     */
    public static final MsgKey INVALID_DACS_LOCK_BAD_LENGTH =
        new SSLMessageKey("INVALID_DACS_LOCK_BAD_LENGTH");
    public static final MsgKey INVALID_DACS_LOCK_WRONG_VERSION =
        new SSLMessageKey("INVALID_DACS_LOCK_WRONG_VERSION");
    public static final MsgKey INVALID_DACS_LOCK_NO_TERM =
        new SSLMessageKey("INVALID_DACS_LOCK_NO_TERM");
    public static final MsgKey INVALID_DACS_LOCK_WRONG_FORMAT =
        new SSLMessageKey("INVALID_DACS_LOCK_WRONG_FORMAT");
    public static final MsgKey INVALID_DACS_LOCK_NOT_SUPPORTED =
        new SSLMessageKey("INVALID_DACS_LOCK_NOT_SUPPORTED");
    public static final MsgKey INVALID_DACS_LOCK_LARGE_PE =
        new SSLMessageKey("INVALID_DACS_LOCK_LARGE_PE");
    public static final MsgKey INVALID_SSLJ_VERSION =
        new SSLMessageKey("INVALID_SSLJ_VERSION");
        
    /**
     * Returns the resource bundle holding the messages for these keys.
     */
    public ResourceBundle getBundle()
    {
        // Returns the static bundle instead of loading it again, so every key and every call share
        // the one instance created at class initialization.
        return Bundle;
    }
}
