package com.dortevan.rfa.valueadd.util;

import java.util.ArrayList;

/**
 * The list a value-add component hands to the application, e.g. the entries of a cache.
 */
public class ValueAddListManager<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;
}
