/*
 * Holds one item name with its int service id and long handle.
 */
package com.selnono.rfa.dacs;

class PUBLISH_ITEM_NODE
{
	String pItem;
	int serviceId;
	long dacsHandle;
}
