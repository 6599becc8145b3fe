/*
 * Keeps a connection's capabilities as one bit mask in a long, and each named constant is a single
 * bit made by shifting the lowest bit. A caller seeds the mask through the constructor, sets or
 * clears bits with updateCapability and removeCapability, and queries them through the has
 * methods, each of which masks bits and compares the result with zero.
 */
package com.selnono.rfa.internal.connection;

public class ConnectionCapabilities {
    /**
     * Every capability constant is this bit shifted left by n, giving 2^n, so
     * OMMConsConnCapability at shift 14 equals 0x4000 (16384).
     */
    public static final int FirstConnCapability = 0x00000001;
    
    /**
     * Bits 5 and 10 are not assigned in this list.
     */
    public static final int MarketDataSubStreamConnCapability = FirstConnCapability << 0;
    public static final int MarketDataSubSnapshotConnCapability = FirstConnCapability << 1;
    public static final int MarketDataUnmanagedPubConnCapability = FirstConnCapability << 2;
    public static final int MarketDataManagedPubConnCapability = FirstConnCapability << 3;
    public static final int MarketDataContributorConnCapability = FirstConnCapability << 4;
    public static final int GenericSubConnCapability = FirstConnCapability << 6;
    public static final int LocalEntitlementsConnCapability = FirstConnCapability << 7;
    public static final int DataDictSASS3ConnCapability = FirstConnCapability << 8;
    public static final int DataDictMarketFeedConnCapability = FirstConnCapability << 9;
    public static final int NonBlockingConnCapability = FirstConnCapability << 11;
    public static final int NoExposedThreadsConnCapability = FirstConnCapability << 12;
    public static final int NonPollingConnCapability = FirstConnCapability << 13;
    public static final int OMMConsConnCapability = FirstConnCapability << 14;
    public static final int OMMManagedProvConnCapability = FirstConnCapability << 15;
    public static final int DataDictOMMConnCapability = FirstConnCapability << 16;
    public static final int OMMProvClientConnCapability = FirstConnCapability << 17;
    public static final int OMMConsPostCapability = FirstConnCapability << 18;
    public static final int OMMBatchReqCapability = FirstConnCapability << 19;
    public static final int MarketDataUnmanagedPubContributeCapability = FirstConnCapability << 20;
    
    /**
     * The int constants are widened to long when combined with this mask, and the highest named
     * bit is bit 20 (0x100000).
     */
    protected long _capabilities;

    public ConnectionCapabilities(long capabilities) {
        _capabilities = capabilities;
    }

    /**
     * Sets the given bits with OR and leaves the others as they are, so setting a bit that is
     * already present changes nothing.
     */
    public void updateCapability(int capability) {
        _capabilities |= capability;
    }

    /**
     * Clears the given bits by AND with their complement: a mask of 0x4001 with
     * OMMConsConnCapability (0x4000) removed becomes 0x0001.
     */
    public void removeCapability(int capability) {
        _capabilities &= ~capability;
    }

    /**
     * Each single-bit check masks one constant; since every constant is a positive power of two no
     * greater than 1 << 20, the masked value is either 0 or that positive bit.
     */
    public boolean hasOMMManagedProvConnCapability() {
        return (_capabilities & OMMManagedProvConnCapability) > 0;
    }
    
    public boolean hasOMMConsConnCapability() {
        return (_capabilities & OMMConsConnCapability) > 0;
    }
    
    public boolean hasMarketDataSubStreamCapability() {
        return (_capabilities & MarketDataSubStreamConnCapability) > 0;
    }

    public boolean hasMarketDataSubSnapshotCapability() {
        return (_capabilities & MarketDataSubSnapshotConnCapability) > 0;
    }

    public boolean hasMarketDataUnmanagedPubCapability() {
        return (_capabilities & MarketDataUnmanagedPubConnCapability) > 0;
    }

    public boolean hasMarketDataManagedPubCapability() {
        return (_capabilities & MarketDataManagedPubConnCapability) > 0;
    }

    public boolean hasMarketDataContributorCapability() {
        return (_capabilities & MarketDataContributorConnCapability) > 0;
    }
    
    public boolean hasGenericSubCapability() {
        return (_capabilities & GenericSubConnCapability) > 0;
    }

    public boolean hasMarketDataUnmanagedPubContributeCapability() {
        return (_capabilities & MarketDataUnmanagedPubContributeCapability) > 0;
    }

    public boolean hasLocalEntitlementsCapability() {
        return (_capabilities & LocalEntitlementsConnCapability) > 0;
    }

    public boolean hasDataDictSASS3Capability() {
        return (_capabilities & DataDictSASS3ConnCapability) > 0;
    }

    public boolean hasDataDictOMMConnCapability() {
        return (_capabilities & DataDictOMMConnCapability) > 0;
    }

    public boolean hasDataDictMarketFeedCapability() {
        return (_capabilities & DataDictMarketFeedConnCapability) > 0;
    }    

    public boolean hasNonBlockingCapability() {
        return (_capabilities & NonBlockingConnCapability) > 0;
    }

    public boolean hasNoExposedThreadsCapability() {
        return (_capabilities & NoExposedThreadsConnCapability) > 0;
    }

    public boolean hasNonPollingCapability() {
        return (_capabilities & NonPollingConnCapability) > 0;
    }

    /**
     * True only when bits 11, 12 and 13 are all set: 0x3800 qualifies, while 0x1800, which lacks
     * NonPollingConnCapability, does not.
     */
    public boolean hasMergeWithSessionCapability() {
        return hasNoExposedThreadsCapability() && hasNonBlockingCapability()
                && hasNonPollingCapability();
    }
    
    /**
     * Returns true when at least one bit of the argument is set, so has(0x3) is true for a mask
     * that holds only the snapshot bit.
     */
    public boolean has(long capability) {
        return (_capabilities & capability) != 0 ;
    }
    
    public boolean hasOMMConsPostCapability() {
        return (_capabilities & OMMConsPostCapability) > 0;
    }
    
    public boolean hasOMMBatchReqCapability() {
        return (_capabilities & OMMBatchReqCapability) > 0;
    }
 }
