/*
 * Builds one fid definition either from given values or by tokenizing a single definition line.
 * The line holds a number, a quoted long name, a mnemonic, two-letter codes for action, display
 * style and value type, and a Y flag for unit adjustment. The parse helpers must run in that order
 * because each takes the next token from one shared StreamTokenizer. Codes that match nothing fall
 * back to UNKNOWN, NON_GRAPHABLE or DEFAULT instead of failing.
 */
package com.selnono.ts1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * 
 *  Contains the definition components for a fact or calculation.
 */
public class TS1Def {

	protected TS1Def(short fid, String name, String longName, int action, int valueType,
			int displayStyle, boolean unitAdjust) {
		super();
		this._fid = fid;
		this._name = name;
		this._longName = longName;
		this._action = action;
		this._valueType = valueType;
		this._displayStyle = displayStyle;
		this._unitAdjust = unitAdjust;
	}
	
	protected TS1Def(byte[] data, int offset, int length) throws IOException {
		parseTS1FidLine(data, offset, length);
	}
	
	public static class Type {
		public static final int PRICE = 0;
		public static final int YIELD = 1;
		public static final int NUMBER = 2;
		public static final int VOLUME = 3;
		public static final int OPEN_INTEREST = 4;
		public static final int COMMODITY_STOCK_LEVELS = 5;
		public static final int NETBACK = 6;
		public static final int FREIGHT_RATE = 7;
		public static final int PY = 8;
		public static final int CONTRIBUTOR_ID = 9;
		public static final int UNKNOWN = 10;
	}
	
	public static class DisplayStyle {
		public static final int LINE = 0;
		public static final int POINT = 1;
		public static final int FOREST = 2;
		public static final int LINKED_FOREST = 3;
		public static final int NON_GRAPHABLE = 4;
	}
    public static class Action {
	    public static final int NONE = 0;
	    public static final int HIGH = 1;
	    public static final int LOW = 2;
	    public static final int CLOSE = 3;
	    public static final int OPEN = 4;
	    public static final int SUM = 5;
	    public static final int AVERAGE = 6;
	    public static final int TICK = 7;
	    public static final int LI = 8;
	    public static final int DEFAULT = 9;
	}
	
	public int getAction() {
		return _action;
	}
	public int getDisplayStyle() {
		return _displayStyle;
	}
	public short getFieldId() {
		return _fid;
	}
	public String getLongName() {
		return _longName;
	}
	public String getName() {
		return _name;
	}
	public boolean getUnitAdjust() {
		return _unitAdjust;
	}
	public int getValueType() {
		return _valueType;
	}
	/**
	 * Double quotes delimit the long name so it may hold spaces, and parseNumbers makes the
	 * leading fid arrive as a numeric token in nval; the bytes are read with the platform default
	 * charset.
	 */
	private StreamTokenizer initTokenizer(byte [] data, int offset, int length) {
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(data, offset, length));
		StreamTokenizer st = new StreamTokenizer(reader);
	    st.quoteChar('\"');
	    st.parseNumbers();
	    return st;
	}
	private void parseValueType(StreamTokenizer st) throws IOException {
		st.nextToken();
		String t = st.sval;
		
		// A numeric or missing token leaves sval null, so equals throws NullPointerException,
		// which parseTS1FidLine catches to parse again; here NO means NUMBER, while in
		// parseActionType it means NONE.
		if (t.equals("PR"))
			_valueType = Type.PRICE;
		else if (t.equals("YD"))
			_valueType = Type.YIELD;
		else if (t.equals("NO"))
			_valueType = Type.NUMBER;
		else if (t.equals("VO"))
			_valueType = Type.VOLUME;
		else if (t.equals("OI"))
			_valueType = Type.OPEN_INTEREST;
		else if (t.equals("ST"))
			_valueType = Type.COMMODITY_STOCK_LEVELS;
		else if (t.equals("NB"))
			_valueType = Type.NETBACK;
		else if (t.equals("FR"))
			_valueType = Type.FREIGHT_RATE;
		else if (t.equals("PY"))
			_valueType = Type.PY;
		else if (t.equals("CI"))
			_valueType = Type.CONTRIBUTOR_ID;
		else
			_valueType = Type.UNKNOWN;
	}
	private void parseDisplayStyle(StreamTokenizer st) throws IOException {
		st.nextToken();
		String t = st.sval;
		
		if (t.equals("LN"))
			_displayStyle = DisplayStyle.LINE;
		else if (t.equals("PT"))
			_displayStyle = DisplayStyle.POINT;
		else if (t.equals("FT"))
			_displayStyle = DisplayStyle.FOREST;
		else if (t.equals("LF"))
			_displayStyle = DisplayStyle.LINKED_FOREST;
		else
			_displayStyle = DisplayStyle.NON_GRAPHABLE;
	}
	private void parseActionType(StreamTokenizer st) throws IOException {
		st.nextToken();
		String t = st.sval;
		
		if (t.equals("LT"))
			_action = Action.CLOSE;
		else if (t.equals("HI"))
			_action = Action.HIGH;
		else if (t.equals("LO"))
			_action = Action.LOW;
		else if (t.equals("OP"))
			_action = Action.OPEN;
		else if (t.equals("SM"))
			_action = Action.SUM;
		else if (t.equals("AV"))
			_action = Action.AVERAGE;
		else if (t.equals("TK"))
			_action = Action.TICK;
		else if (t.equals("NO"))
			_action = Action.NONE;
		else if (t.equals("LI"))
			_action = Action.LI;
		else
			_action = Action.DEFAULT;
	}
	private void parseUnitAdjust(StreamTokenizer st) throws IOException {
		st.nextToken();
		String t = st.sval;
		
		// Only an exact Y sets the flag; y or YES give false.
		if (t.equals("Y"))
			_unitAdjust = true;
		else
			_unitAdjust = false;
	}
	
	private void parseTS1FidLine(byte[] data, int offset, int length)
			throws IOException {
		try {
			StreamTokenizer st = initTokenizer(data, offset, length);
		
			st.nextToken();
			// The double is truncated to a short; a line not starting with a number leaves nval at
			// its initial 0.
			_fid = (short)st.nval;
			// A zero fid ends parsing with both names null and every code 0, and construction
			// still succeeds.
			if (_fid == 0)
				return;
			st.nextToken();
			_longName = st.sval;
			st.nextToken();
			_name = st.sval;
		
			parseActionType(st);
			parseDisplayStyle(st);
			parseValueType(st);
			parseUnitAdjust(st);
		} catch (NullPointerException exc) {

			// parse the definition again; for fid 368, whose name may
			// contain a quote ("), the quote character is made ordinary
			StreamTokenizer st = initTokenizer(data, offset, length);

			// A NullPointerException raised during this second pass is not caught and reaches the
			// caller.
			st.nextToken();
			_fid = (short) st.nval;
			if (_fid == 0)
				return;
			st.nextToken();
			// For fid 368 the quote becomes ordinary only after the long-name token has been read,
			// so any later quote comes as a one-character token; the extra nextToken below then
			// skips one token before the action code.
			if (_fid == 368) {
				st.ordinaryChar('\"');
			}
			_longName = st.sval;
			st.nextToken();
			_name = st.sval;
			if (_fid == 368) {
				st.nextToken();
			}

			parseActionType(st);
			parseDisplayStyle(st);
			parseValueType(st);
			parseUnitAdjust(st);

		}
	}
	
	// Member data
	protected short  _fid;
	protected String _name;      // mnemonic name
	protected String _longName;
	protected int    _action;    // action method for collapse
	protected int    _valueType;
	protected int    _displayStyle;
	protected boolean _unitAdjust;
}
