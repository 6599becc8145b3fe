package com.selnono.rfa.session;

/**
 * A MarketDataUnmanagedPub is a publication of a MarketDataUnmanagedPublisher.
 * 
 * @see MarketDataUnmanagedItemPub
 * @see MarketDataUnmanagedPublisher#publish
 */
public interface MarketDataUnmanagedPub extends Publication
{
}
