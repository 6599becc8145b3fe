/*
 * Defines the message keys for dictionary errors and binds them all to one resource bundle. Each
 * key is a DictionaryKey whose getBundle returns the static Bundle, so formatting a key, as
 * setDictId does with DICT_ID_INCOMPATIBLE, looks up its text there.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

public class DictionaryKeys
{
	public final static String PROPERTIES_FILE = "com.selnono.rfa.internal.dictionary.DictionaryMessages";
	/**
	 * Loaded once when the class initializes; if the bundle named by PROPERTIES_FILE cannot be
	 * found, ResourceBundle.getBundle throws MissingResourceException and the class fails to
	 * initialize.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle (PROPERTIES_FILE);
	
	/**
	 * Each key's id string matches its field name and is the lookup key into the bundle.
	 */
	public final static MsgKey FILE_NOT_FOUND			   = new DictionaryKey ("FILE_NOT_FOUND");
	public final static MsgKey FILE_PARSING_FAILURE		   = new DictionaryKey ("FILE_PARSING_FAILURE");
	public final static MsgKey FILE_INCORRECT_FORMAT       = new DictionaryKey ("FILE_INCORRECT_FORMAT");
	public final static MsgKey FILE_INCORRECT_DICT_TYPE    = new DictionaryKey ("FILE_INCORRECT_DICT_TYPE");
	public final static MsgKey DICT_ID_INCOMPATIBLE        = new DictionaryKey ("DICT_ID_INCOMPATIBLE");
	public final static MsgKey TEMPLATE_INCOMPATIBLE   	   = new DictionaryKey ("TEMPLATE_INCOMPATIBLE");
	public final static MsgKey RWF_INVALID_DICT_TYPE 	   = new DictionaryKey ("RWF_INVALID_DICT_TYPE");
	public final static MsgKey ENUM_NO_FID         		   = new DictionaryKey ("ENUM_NO_FID");
	public final static MsgKey RIPPLE_NO_FID              = new DictionaryKey ("RIPPLE_NO_FID");
	public final static MsgKey INVALID_ARG                = new DictionaryKey ("INVALID_ARG");
	public final static MsgKey ENCODE_ENUM_FAIL           = new DictionaryKey ("ENCODE_ENUM_FAIL");
	public final static MsgKey SSL_WRONG_ENUM_VERSION     = new DictionaryKey ("SSL_WRONG_ENUM_VERSION");
	public final static MsgKey SSL_WRONG_APPENDIX_A_VERSION = new DictionaryKey ("SSL_WRONG_APPENDIX_A_VERSION");
	public final static MsgKey SSL_APPENDIX_A_PARSING_FAILURE   		= new DictionaryKey ("SSL_APPENDIX_A_PARSING_FAILURE");
	public final static MsgKey SSL_ENUM_PARSING_FAILURE   			= new DictionaryKey ("SSL_ENUM_PARSING_FAILURE");
	public final static MsgKey INVALID_DATA_DICT_TYPE   				= new DictionaryKey ("INVALID_DATA_DICT_TYPE");
	public final static MsgKey INVALID_DATA_DEF_TYPE   				= new DictionaryKey ("INVALID_DATA_DEF_TYPE");
	public final static MsgKey DATA_DEF_TYPE_MISMATCH   				= new DictionaryKey ("DATA_DEF_TYPE_MISMATCH");
	public final static MsgKey TIB_MFEED_EXTRA_MISSING   			= new DictionaryKey ("TIB_MFEED_EXTRA_MISSING");
	
	/**
	 * Overrides getBundle so every key of this class resolves against the same shared Bundle.
	 */
	protected static class DictionaryKey extends MsgKey
	{
		public DictionaryKey(String id)
		{ super(id); }
		
		@Override
		protected ResourceBundle getBundle()
		{ return Bundle; }		
	}
}
