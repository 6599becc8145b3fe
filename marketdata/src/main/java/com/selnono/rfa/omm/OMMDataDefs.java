package com.selnono.rfa.omm;

/**
 * The data definitions a container carries for its defined data; DataDefDictionary decodes them
 * and OMMEncoder.encodeDataDefs writes them again.
 */
public interface OMMDataDefs
{
}
