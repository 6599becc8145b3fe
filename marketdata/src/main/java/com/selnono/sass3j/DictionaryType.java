package com.selnono.sass3j;

/**
 * A class representing the Triarch dictionary names.
 */
public class DictionaryType {
	/** Market feed dictionary */
	public static final DictionaryType MFEED   = new DictionaryType(1);

	/** QFORM dictionary */
	public static final DictionaryType QFORM   = new DictionaryType(2);

	/**
	 * Index 0 is the fallback name; the other indices match the _type values given to the
	 * constants above.
	 */
	protected static final String[] NAMES =
	{ "UNKNOWN", "MFEED", "QFORM" };

	/** The internal type indicator. */
	protected int _type;

	protected DictionaryType(int type) {
		_type = type;
	}

	public String toString() {
		// Any _type outside 1 to NAMES.length - 1, including zero or a negative value, prints as
		// UNKNOWN.
		if (_type <= 0 || _type >= NAMES.length)
			return NAMES[0];
		return NAMES[_type];
	}
}
