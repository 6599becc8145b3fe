package com.selnono.rfa.internal.session;

/**
 * A publishing client session on a provider connection, as held by a ClientSessionHandle.
 */
public interface PubClient
{
}
