package com.selnono.rfa.omm;

/**
 * OMMVectorEntry represents and handles OMMVectorEntry data.
 * <p>
 * <b>Hints:</b><br>
 * <ul>
 * <li>To get the OMM entry data, use {@link #decode}. For example,
 * <pre>
 * OMMFieldEntry fieldEntry = null;
 *		while ((fieldEntry = (OMMFieldEntry)iter.next()) != null)
 * {
 * 	ReusableOMMFieldEntry reusableFieldEntry = ...acquire...;
 * 	if ((fieldEntry.decode(reusableFieldEntry, dictionary) >= OMMTypes.NO_DATA))
 * 	{
 *		... 
 *	}
 *	...
 * }
 * </pre>
 * </li>
 * </ul>
 * <p>
 * <b>Mutable:</b><br>
 * This is not a mutable class.<br>
 * </p>
 *  
 */
public interface OMMVectorEntry extends OMMEntry
{
	/**
	 * Entry actions run from 1 to 5. No action has the value 0.
	 */
	public final static class Action
	{
		public final static byte UPDATE = (byte)0x01;
		public final static byte SET = (byte)0x02;
		public final static byte CLEAR = (byte)0x03;
		public final static byte INSERT = (byte)0x04;
		public final static byte DELETE = (byte)0x05;
		
		public static String vectorActionString(byte act)
		{
			// Case labels need compile-time constants, so the Action fields must stay static final
			// with constant initializers. Unlisted values, e.g. 0, give "Invalid Action: 0".
			switch (act)
			{
				case UPDATE: return "Action.UPDATE";
				case SET: return "Action.SET";
				case CLEAR: return "Action.CLEAR";
				case INSERT: return "Action.INSERT";
				case DELETE: return "Action.DELETE";
				default: return ("Invalid Action: "+act);
			}
		}
	}
	
	/** 
	 *  Flag to indicate there is permission data.
	 */
	public final static int HAS_PERMISSION_DATA = 0x1;	// = 1

	/**
	 * Gets position.
	 */
	public int getPosition();

	/**
	 * Gets action.
	 * {@link com.selnono.rfa.omm.OMMVectorEntry.Action}
	 */
	public byte getAction();

	/**
	 * Gets permission data.
	 */
	public byte[] getPermissionData();

	/**
	 * Determines to check if vector contains entry flag.
	 */
	public boolean has(int flag);
}
