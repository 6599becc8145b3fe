/*
 * Holds a raw LinkedList together with an int maximum hash node length.
 */
package com.selnono.rfa.dacs;

import java.util.LinkedList;

class PUBLISH_ITEM_BASE
{
	int maxHashNodeLen;
	LinkedList pPublishItemNodes;	
}
