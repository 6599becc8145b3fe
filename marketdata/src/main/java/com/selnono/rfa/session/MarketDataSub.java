package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * A MarketDataSub is the interest given to MarketDataSubscriber.subscribe: an
 * item or a dictionary.
 * 
 * @see MarketDataItemSub
 * @see MarketDataDictSub
 * @see MarketDataSubscriber#subscribe
 */
public interface MarketDataSub extends InterestSpec
{
}
