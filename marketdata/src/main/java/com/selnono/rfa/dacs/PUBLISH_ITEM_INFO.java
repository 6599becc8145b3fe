/*
 * Holds a maximum element count and a raw Vector of bases.
 */
package com.selnono.rfa.dacs;

import java.util.Vector;

class PUBLISH_ITEM_INFO 
{
	int maxPublishItemElements;
	Vector pPublishitemBases;	// Vector of PUBLISH_ITEM_BASE
}
