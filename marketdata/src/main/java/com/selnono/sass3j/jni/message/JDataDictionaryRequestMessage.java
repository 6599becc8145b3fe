/*
 * Carries the dictionary type, a timeout and a flag, which JMessageConverter writes as three ints
 * after the common header, the flag as 1 or 0; fields left unset are written as 0.
 */
package com.selnono.sass3j.jni.message;

/**
 * Requests a data dictionary: type 2 is MFEED, 1 is QFORM.
 */
public class JDataDictionaryRequestMessage extends JMessage {

	protected int _dictionaryType;
	protected int _timeout;
	protected boolean _dictionarySass3;

	public JDataDictionaryRequestMessage() {
		super(DATA_DICTIONARY_REQUEST);
	}

	public void setDictionaryType(int dictionaryType) {
		_dictionaryType = dictionaryType;
	}

	/** In seconds. */
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	public void setDictionarySass3(boolean dictionarySass3) {
		_dictionarySass3 = dictionarySass3;
	}
}
