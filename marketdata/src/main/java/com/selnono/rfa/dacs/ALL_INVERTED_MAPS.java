package com.selnono.rfa.dacs;

/**
 * Held by DacsClientInfo; nothing in the library reads it yet.
 */
class ALL_INVERTED_MAPS
{
}
