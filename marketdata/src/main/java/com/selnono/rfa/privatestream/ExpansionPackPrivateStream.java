package com.selnono.rfa.privatestream;

/**
 * The ExpansionPackPrivateStream is an interface for defining constant fields
 * that are specific to Expansion Pack PrivateStream functionality.
 * <dl>
 * <dt>Indication</dt>
 * <dd>The ExpansionPackPrivateStream Indication type.</dd>
 * </dl>
 */
public interface ExpansionPackPrivateStream
{
    /**
     * The ExpansionPackPrivateStream Indication class.
     */
    static final class Indication
    {	
    	/**
    	 * Only bit 7 is set, so this value can be tested or combined with other flags as a mask.
    	 */
    	public static final int PRIVATE_STREAM				= 0x0080;
    }

}
