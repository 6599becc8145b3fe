package com.selnono.rfa.internal.rwf;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs RwfPrimitiveCacheTest, which stands among the main sources, with the tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ RwfPrimitiveCacheTest.class })
public class RwfPrimitiveCacheSuiteTest
{
}
