package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.util.IntHashMap;

import java.lang.reflect.Field;

/**
 * Class that initializes a hash table to be used to convert <code>Event</code>,
 * <code>InterestSpec</code>, <code>Message</code> types into strings.
 */
public final class EnumToString {

	static IntHashMap EventStrings = new IntHashMap();
	static IntHashMap MessageStrings = new IntHashMap();
	static IntHashMap InterestSpecStrings = new IntHashMap();

	/*
	 * Set each string corresponding to int value in hashtable
	 */
	static {
		initIntHashMap(EventStrings, Event.class);
		initIntHashMap(MessageStrings, Message.class);
		initIntHashMap(InterestSpecStrings,
				InterestSpec.class);
	}

	/**
	 * Maps each int field's value to its name. Every int field of cls must be static: getInt(null)
	 * throws NullPointerException for an instance field, and only IllegalAccessException is
	 * caught.
	 */
	private static void initIntHashMap(IntHashMap map, Class<?> cls) {

		Field[] fields = cls.getDeclaredFields();

		/*
		 * puts each string corresponding to int value in each field
		 */
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			try {
				if (f.getType() == Integer.TYPE) {
					map.put(f.getInt(null), f.getName());
				}

			} catch (IllegalAccessException ex) {
				/* ignore inaccessible fields */
			}
		}
	}

	/*
	 * Return string from int pair
	 */
	public static String eventType2String(int val) {
		// The number is always appended, even when the value has a name.
		return EventStrings.get(val) + ": " + val;
	}

	/*
	 * Return string from class type
	 */
	public static String toString(Event event) {
		String name = (String) EventStrings.get(event.getType());
		if (name != null)
			return name;

		// Unknown types fall back to the name registered for 0 plus the raw value. For example,
		// type 99 gives "<name of 0>: 99".
		return EventStrings.get(0) + ": " + event.getType();
	}

	public static String toString(Message msg) {
		String name = (String) MessageStrings.get(msg.getMessageType());
		if (name != null)
			return name;

		return EventStrings.get(0) + ": " + msg.getMessageType();
	}

	public static String toString(InterestSpec is) {
		String name = (String) InterestSpecStrings.get(is
				.getInterestSpecType());
		if (name != null)
			return name;

		return EventStrings.get(0) + ": " + is.getInterestSpecType();
	}

}
