/*
 * Holds the message keys that value-add errors are built from, as constants typed MsgKey. Each
 * constant is a ValueAddMessageKey whose getBundle returns the static Bundle field, so all keys
 * read from one ResourceBundle loaded once for the class. Bundle is declared before the keys, so
 * static initialization assigns it before any key object is built.
 */
package com.dortevan.rfa.valueadd.util;

import com.selnono.util.MsgKey;

import java.util.ResourceBundle;

/**
 * Message keys for value-add errors. Each key takes its text from the ValueAddMessages resource
 * bundle.
 */
public class ValueAddMessageKeys
{
	/**
	 * A dotted base name, the form ResourceBundle.getBundle expects; it resolves to a properties
	 * file or bundle class on the classpath for the default locale.
	 */
	public final static String PROPERTIES_FILE = "com.dortevan.rfa.valueadd.util.ValueAddMessages";
	/**
	 * Loaded when the class is initialized; a missing bundle or key fails class initialization.
	 */
	static ResourceBundle Bundle = ResourceBundle.getBundle (PROPERTIES_FILE);

	/**
	 * The keys are kept in alphabetical order, and each id string is spelled exactly like its
	 * field name; the fields are typed MsgKey, so callers see only the base class.
	 */
	public final static MsgKey CACHE_INVALID__CREATE_ENTRY_FAILED       = new ValueAddMessageKey ("CACHE_INVALID__CREATE_ENTRY_FAILED");
	public final static MsgKey CANNOT_LOAD_DICT_WITH_NEW_KEY            = new ValueAddMessageKey ("CANNOT_LOAD_DICT_WITH_NEW_KEY");
	public final static MsgKey CURSOR_INVALID__FETCH_FAILED             = new ValueAddMessageKey ("CURSOR_INVALID__FETCH_FAILED");
	public final static MsgKey DICTIONARY_NOT_AVAILABLE                 = new ValueAddMessageKey ("DICTIONARY_NOT_AVAILABLE");
	public final static MsgKey ENTRY_INVALID__APPLY_FAILED              = new ValueAddMessageKey ("ENTRY_INVALID__APPLY_FAILED");
	public final static MsgKey ENTRY_INVALID__FETCH_FAILED              = new ValueAddMessageKey ("ENTRY_INVALID__FETCH_FAILED");
	public final static MsgKey INCOMPLETE_DICTIONARY                    = new ValueAddMessageKey ("INCOMPLETE_DICTIONARY");
	public final static MsgKey INVALID_FIELD_DICTIONARY                 = new ValueAddMessageKey ("INVALID_FIELD_DICTIONARY");
	public final static MsgKey MUST_BE_OMM_DICTIONARY                   = new ValueAddMessageKey ("MUST_BE_OMM_DICTIONARY");
	public final static MsgKey NULL_CACHE                               = new ValueAddMessageKey ("NULL_CACHE");
	public final static MsgKey NULL_DICTIONARY_KEY                      = new ValueAddMessageKey ("NULL_DICTIONARY_KEY");
	public final static MsgKey NULL_FIELD_DICTIONARY                    = new ValueAddMessageKey ("NULL_FIELD_DICTIONARY");
	public final static MsgKey NULL_OMM_MSG                             = new ValueAddMessageKey ("NULL_OMM_MSG");
	public final static MsgKey PAYLOAD_NOT_APPLIED                      = new ValueAddMessageKey ("PAYLOAD_NOT_APPLIED");
	public final static MsgKey UNABLE_TO_BIND_DICTIONARY_TO_NULL_CACHE  = new ValueAddMessageKey ("UNABLE_TO_BIND_DICTIONARY_TO_NULL_CACHE");
	public final static MsgKey UNABLE_TO_CREATE_CACHE_BUFFER            = new ValueAddMessageKey ("UNABLE_TO_CREATE_CACHE_BUFFER");
	public final static MsgKey UNABLE_TO_CREATE_DICTIONARY              = new ValueAddMessageKey ("UNABLE_TO_CREATE_DICTIONARY");

	/**
	 * Binds MsgKey lookups to this class's bundle.
	 */
	protected static class ValueAddMessageKey extends MsgKey
	{
		/**
		 * Passes the id to MsgKey unchanged.
		 */
		public ValueAddMessageKey(String id)
		{ super(id); }

		/**
		 * Reads the static field at each call and keeps no copy of its own, so every key shares
		 * one bundle; Bundle is package-visible and not final, so an assignment to it elsewhere in
		 * the package would change the text behind all keys at once.
		 */
		@Override
		protected ResourceBundle getBundle()
		{ return Bundle; }
	}
}
